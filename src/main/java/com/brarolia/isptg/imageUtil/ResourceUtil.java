/*
 * Builds one shared list of drawable ids for an expression grid that is paged in blocks of 18.
 * Each block holds 17 images or transparent fillers and ends with a delete key. initResource
 * builds the list on its first call only; later calls return that instance and ignore their
 * arguments.
 */
package com.brarolia.isptg.imageUtil;

import com.brarolia.isptg.R;
import com.brarolia.isptg.vo.ExpressionBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ResourceUtil {
	
	private List<ExpressionBean>  expressionBeanList = new ArrayList<ExpressionBean>();
	
	private static ResourceUtil resourceUtil;

	private ResourceUtil(int length, int delResId, String imageName){
		// Example: length 40 gives row 2 and allLength 51, so slots 40 to 50 hold the transparent
		// filler.
		int row = length / 17;	// 总表情数除以17(每页最多显示17个表情)
		int allLength = (row+1)*17;	//补齐为17的整数倍后的总长度
		for (int i = 0; i < allLength; i++) {
			ExpressionBean expressionBean = new ExpressionBean();
			int resId = 0;
			String resName = "image";
			try {
				if(i<length){
					Field field;
					// Names are imageName plus an index padded to three digits, e.g. index 5 gives
					// suffix 005 and index 42 gives 042.
					if(i<10){
						field = R.drawable.class.getDeclaredField(imageName+"00" + i);
						resName = imageName+"00" + i;
					}else if(i<100){
						field = R.drawable.class.getDeclaredField(imageName+"0" + i);
						resName = imageName+"0" + i;
					}else{
						field = R.drawable.class.getDeclaredField(imageName + i);
						resName = imageName + i;
					}
					resId = Integer.parseInt(field.get(null).toString());
				}else{//在最后面填充透明背景的空图片
					resName = "transparent";
					Field field = R.drawable.class.getDeclaredField("transparent");
					resId = Integer.parseInt(field.get(null).toString());
				}
				
			} catch (Exception e) {
				// On failure the slot keeps id 0, and it keeps the name "image" if the field
				// lookup itself failed.
				e.printStackTrace();
			}
			expressionBean.setId(resId);
			expressionBean.setName(resName);
			expressionBeanList.add(expressionBean);
		}
		
		//把表情里面每17个插入一个删除键
		for(int i=1;i<=row+1;i++){
			ExpressionBean expressionBean = new ExpressionBean();
			expressionBean.setId(delResId);
			expressionBean.setName("delete");
			// Insertion indexes 17, 35, 53 place a delete key at the end of each 18-slot page,
			// because every earlier insert shifts the rest; for 51 slots this gives 54 entries.
			expressionBeanList.add(i*18-1, expressionBean);
		}
	}
	
	public static ResourceUtil initResource(int length, int delResId, String imageName){
		if(resourceUtil==null) {
			resourceUtil = new ResourceUtil(length, delResId, imageName);
			return resourceUtil;
		}else {
			return resourceUtil;
		}
	}

    public List<ExpressionBean> getExpressionList() {
        // Returns the live internal list, so callers that change it change the list held by the
        // shared instance.
        return expressionBeanList;
    }

}
