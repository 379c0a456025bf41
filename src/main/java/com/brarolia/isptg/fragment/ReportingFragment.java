/*
 * Composes and publishes a report made of a title, a body that can hold inline expression images,
 * and pictures taken from the gallery or the camera. onStart loads the expression list, splits it
 * into three pages shown in a ViewPager, and taps on those pages either append an image span to
 * the body or delete one character. Gallery and camera results come back in onActivityResult,
 * which decodes each file into bitmapList and stores the file in files at the same index. The
 * thumbnail grid reads bitmapList directly, and a tap on a thumbnail removes that index from both
 * lists. Publishing runs PublishTask behind a non-cancelable progress dialog and clears the form
 * when the upload succeeds.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.GalleryActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.adapter.SimpleImageAdapter;
import com.brarolia.isptg.imageUtil.ResourceUtil;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.DeleteDialog;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.vo.ExpressionBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportingFragment extends Fragment implements View.OnClickListener,android.widget.AdapterView.OnItemClickListener{
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera result from a gallery result.
	 */
	private final int TAKE_PHOTO = 1;
	private final int PICTURE=2;
	
	/**
	 * Filled by takePhoto; imageName must survive until onActivityResult, because the photo is
	 * read back from that path and not from the returned intent.
	 */
	private SimpleDateFormat sdf;
	private Date date;
	private String imageName;
	
	/**
	 * The full expression list, and three pages of at most 18 entries each, rebuilt on every
	 * onStart.
	 */
	private  List<ExpressionBean> expressionBeanList;
	private  List<ExpressionBean> expressionBeanList1;
	private  List<ExpressionBean> expressionBeanList2;
	private  List<ExpressionBean> expressionBeanList3;
	private  ResourceUtil resourceUtil;
	
	/**
	 * Synthetic delete-key press sent to the body when the delete cell of an expression page is
	 * tapped.
	 */
	private final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
			KeyEvent.KEYCODE_DEL);
	
	
	private ImageView expression,picture,photo;
	private FrameLayout fv;
	private EditText content,title;

	private GridView gridView ;
	private LinearLayout linearLayout_gridView;
	private ProgressBar progressBar;
	private ImageViewAdapter imageViewAdapter;
	
	private Bitmap bitmap;//图片
	/**
	 * bitmapList and files are kept index-aligned: entry i of one list belongs to entry i of the
	 * other, so every add and remove must touch both.
	 */
	private  ArrayList<Bitmap> bitmapList;//图片集合
	/**
	 * Paths returned by the gallery under the "result" extra.
	 */
	private  ArrayList<String> resultList;
	private  ArrayList<File> files ;
	
	private SimpleImageAdapter simpleImageAdapter1, simpleImageAdapter2,
	simpleImageAdapter3;
	private ArrayList<GridView> grids;
    private ViewPager viewPager;
    private ImageView po,publish;
    private boolean isPost;
    private View view;
    /**
     * Reused by each camera or gallery result to hold the file that was last appended.
     */
    private File file = null;
    private PublishTask publishTask;
    private ProgressBarDialog progressDialog;
    private TextView mMessage;
    private String titleString;
    private String contentString;
    
    /**
     * Set in onAttach and used as the Context throughout; the cast throws ClassCastException if
     * the host activity is of another type.
     */
    private MainActivityLoged myActivity = null;
    
    
    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static ReportingFragment newInstance() {  
        
    	ReportingFragment newFragment = new ReportingFragment();  
    	
        Bundle bundle = new Bundle();  
        newFragment.setArguments(bundle);     
        return newFragment; 
    }   
    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		myActivity = (MainActivityLoged) activity;
	}
   
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
        
        // Created in onCreate instead of onCreateView, so attached pictures outlive a recreation
        // of the view for as long as this fragment instance lives.
        bitmapList = new ArrayList<Bitmap>();
        resultList = new ArrayList<String>();
        files = new ArrayList<File>();
        

    }  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    view = inflater.inflate(R.layout.report_main, container, false);
	    	    
	    picture = (ImageView)view.findViewById(R.id.picture);
		photo = (ImageView)view.findViewById(R.id.photo);
		expression = (ImageView)view.findViewById(R.id.expression);
		publish = (ImageView)view.findViewById(R.id.publish);		
		fv = (FrameLayout)view.findViewById(R.id.fv);
		content = (EditText)view.findViewById(R.id.content);
		title = (EditText)view.findViewById(R.id.title);
		po = (ImageView) view.findViewById(R.id.po);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		gridView = (GridView) view.findViewById(R.id.gridView);
		linearLayout_gridView = (LinearLayout) view.findViewById(R.id.linearLayout_gridView);
		
		// The dialog is built once per view; mMessage comes from its layout, and PublishTask
		// writes its status text there before showing it.
		progressDialog = new ProgressBarDialog(myActivity, R.layout.layout_dialog, R.style.Theme_dialog);
		progressDialog.setCancelable(false);
		
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		
		// The expression, picture and camera buttons start disabled with their pressed images; the
		// touch listener on the body enables them.
		expression.setEnabled(false);
		expression.setImageResource(R.drawable.expression_press);
		picture.setEnabled(false);
		picture.setImageResource(R.drawable.picture_press);
		photo.setEnabled(false);
		photo.setImageResource(R.drawable.photo_press);
	
		expression.setOnClickListener(this);
		picture.setOnClickListener(this);
		photo.setOnClickListener(this);
		publish.setOnClickListener(this);
		// gridView is the thumbnail grid of attached pictures; a tap on a thumbnail opens the
		// delete confirmation through onItemClick.
		gridView.setOnItemClickListener(this);
		
		
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		}

	@Override
	public void onStart() {
		super.onStart();
		
		resourceUtil = ResourceUtil.initResource(45,
				R.drawable.sc_exclamation_mark, "f_static_");
		expressionBeanList1 = new ArrayList<ExpressionBean>();
		expressionBeanList2 = new ArrayList<ExpressionBean>();
		expressionBeanList3 = new ArrayList<ExpressionBean>();
		expressionBeanList = resourceUtil.getExpressionList();

		// i / 18 picks the page: for example, i = 20 gives 1, so it goes to the second page, and i
		// = 40 gives 2, the third; indexes from 54 upward match no case and are left out.
		for (int i = 0; i < expressionBeanList.size(); i++) {
			switch (i / 18) {
			case 0:
				expressionBeanList1.add(expressionBeanList.get(i));
				break;
			case 1:
				expressionBeanList2.add(expressionBeanList.get(i));
				break;
			case 2:
				expressionBeanList3.add(expressionBeanList.get(i));
				break;
			}
		}
		simpleImageAdapter1 = new SimpleImageAdapter(myActivity,
				expressionBeanList1);
		simpleImageAdapter2 = new SimpleImageAdapter(myActivity,
				expressionBeanList2);
		simpleImageAdapter3 = new SimpleImageAdapter(myActivity,
				expressionBeanList3);
	    // Draws the initial page indicator: three dots with the first one highlighted.
	    po.setImageBitmap(drawPoint(3,0,myActivity,R.drawable.dot_unselected,R.drawable.dot_selected,25));	
	    
	    LayoutInflater inflater=LayoutInflater.from(myActivity);
	    grids = new ArrayList<GridView>();
		// Each page is a separate GridView inflated without a parent; the ViewPager adds and
		// removes them itself.
		GridView gView1 =(GridView)inflater.inflate(R.layout.grid_layout, null);        
		gView1.setAdapter(simpleImageAdapter1);
		
		GridView gridView2 = (GridView)inflater.inflate(R.layout.grid_layout, null);
		gridView2.setAdapter(simpleImageAdapter2);
		
		GridView gridView3 = (GridView)inflater.inflate(R.layout.grid_layout, null);
		gridView3.setAdapter(simpleImageAdapter3);
		gView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is relative to the tapped page, so each listener passes its own page
				// list.
				onExpressionClick(position, expressionBeanList1);
			}
		});

		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onExpressionClick(position, expressionBeanList2);
			}
		});

		gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onExpressionClick(position, expressionBeanList3);
			}
		});
					
	   content.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the body closes the expression pager and hides the keyboard. It also
				// enables the expression, picture and camera buttons, since expressions and
				// attachments are offered only while the body is being edited.
				if(event.getAction() == MotionEvent.ACTION_DOWN ){
					if(viewPager.getVisibility()==View.VISIBLE){
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(viewPager.getWindowToken(),0);
					}	
				}
				picture.setEnabled(true);
				picture.setImageResource(R.drawable.picture);
				photo.setEnabled(true);
				photo.setImageResource(R.drawable.photo);
				expression.setEnabled(true);
				expression.setImageResource(R.drawable.expression);
					return false;
			}
		});
	   
	   // Touching the title disables picture and camera only; the expression button keeps the
	   // state it already had.
	   title.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN ){
					if(viewPager.getVisibility()==View.VISIBLE){
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(viewPager.getWindowToken(),0);
					}	
				}
					picture.setEnabled(false);
					picture.setImageResource(R.drawable.picture_press);
					photo.setEnabled(false);
					photo.setImageResource(R.drawable.photo_press);	
					return false;
			}
		});
	   
	   content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(content.isInEditMode()){
					  if(viewPager.getVisibility()==View.VISIBLE){
							viewPager.setVisibility(View.GONE);
							fv.setVisibility(View.GONE);
						}	
				  }
				// Leaving the body, for example when the expression button clears its focus,
				// disables picture and camera again.
				if(!hasFocus){
					picture.setEnabled(false);
					picture.setImageResource(R.drawable.picture_press);
					photo.setEnabled(false);
					photo.setImageResource(R.drawable.photo_press);
				}
			}
		});
	   
	   title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(content.isInEditMode()){
					  if(viewPager.getVisibility()==View.VISIBLE){
							viewPager.setVisibility(View.GONE);
							fv.setVisibility(View.GONE);
						}	
				  }
			}
		});
				
		grids.add(gView1);
		grids.add(gridView2);
		grids.add(gridView3);

		// The page views are the grids themselves, so a page's key object is its GridView and
		// isViewFromObject compares identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			// Removes and adds the same GridView instances from grids; no page is ever re-created.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));

				return grids.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
		// Each page change redraws the dot indicator with the new page highlighted.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing cancels a publish still running, through the dialog's dismiss listener.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Click dispatch compares the view against the stored button references.
		if(v == picture){//选择图片打开图库			
			if(FunctionUtil.hasSDCard()){
				
				 // The gallery is not opened once six pictures are attached.
				 if(bitmapList != null && bitmapList.size()>=6){					
						Toast.makeText(myActivity, R.string.image_selects, Toast.LENGTH_SHORT).show();
					}else{
						Intent gallery = new Intent(myActivity,GalleryActivity.class);
						gallery.putExtra("isSelect", "ReportingFragment");
						// The number already attached is passed to the gallery along with the
						// caller tag.
						gallery.putExtra("count", bitmapList.size());
						startActivityForResult(gallery,PICTURE);
					}	
			}else{
				Toast.makeText(myActivity, R.string.no_sdcard,Toast.LENGTH_SHORT).show();
			}						
		}else if(v == photo){//拍照
			// The camera writes to a path inside ispPhoto, so the directory is created before the
			// capture intent is sent.
			if(FunctionUtil.hasSDCard()){ //判断是否有SD卡		 
				/**
				 *建立目录储存图片
				 *ispPhoto 目录名称  
				 *目录不存在时创建
				 */
				File file = new File(StringUtil.SDCARD_PATH+"/ispPhoto/");
				if(!file.exists()){
					file.mkdirs();
				}	
				if(bitmapList != null && bitmapList.size()>=6){				
					Toast.makeText(myActivity, R.string.image_selects, Toast.LENGTH_SHORT).show();
				}else{
					takePhoto();
				}	
			}else{
				Toast.makeText(myActivity, R.string.no_sdcard,Toast.LENGTH_SHORT).show();
			}			  				
		}else if(v == expression){//默认表情
			// Toggles the expression panel; opening it hides the keyboard and clears the body's
			// focus, which triggers the focus listener and disables picture and camera.
			if(viewPager.getVisibility()!=View.VISIBLE){
				viewPager.setVisibility(View.VISIBLE);
				fv.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(),0);
				content.clearFocus();	
			}else{
				viewPager.setVisibility(View.GONE);
				fv.setVisibility(View.GONE);
			}	
				
		}else if(v == publish){//发表
			// Both fields are trimmed, and whitespace-only input counts as empty; the values are
			// kept in fields for doInBackground to read.
			titleString = title.getText().toString().trim();
			contentString = content.getText().toString().trim();
			
			if("".equals(titleString) || "".equals(contentString)){
				Toast.makeText(myActivity, R.string.content_null, Toast.LENGTH_SHORT).show();
			}else{
				// With pictures attached, the upload starts only after the user confirms in a
				// dialog; without them it starts at once.
				if(bitmapList != null && bitmapList.size() >0){
					dialog_image(myActivity);
				}else{
					publishTask = new PublishTask();
					publishTask.execute();
				}								
			}	
		}
	}	
	
	/**
	 * 上传图片确认对话框
	 * @param context
	 */
	private void dialog_image(Context context) {
		 DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
	        
	        builder.setMessage(R.string.post_img);
	        builder.setTitle(R.string.post_pr);
	        
	        builder.setPositiveButton(R.string.post_yes, new android.content.DialogInterface.OnClickListener() {    
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();	            	
	            	publishTask = new PublishTask();
					publishTask.execute();
	            } 
	        });  
	        
	        builder.setNegativeButton(R.string.post_no, new android.content.DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {    
	                dialog.dismiss();    
	            }    
	        });    
	        
	        builder.create().show();		
	}
	
	/**
	 * 照相片
	 */
	private void takePhoto(){
		// The file name is a timestamp accurate to the second with a .jpg suffix; it is stored in
		// imageName for onActivityResult.
		sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		date = new Date(System.currentTimeMillis());
		imageName = sdf.format(date) + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this path; the result intent is
		// not read for the photo.
		Uri imageUri = Uri.fromFile(new File(StringUtil.SDCARD_PATH+"/ispPhoto/",imageName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Log.e("imageUri", imageUri.toString());
		startActivityForResult(intent, TAKE_PHOTO);								
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if((TAKE_PHOTO == requestCode) && resultCode==Activity.RESULT_OK){
			
			// inJustDecodeBounds is set back to false before any decode, so the decode returns
			// real pixels; BitmapFactory rounds inSampleSize 15 down to 8, so a 4000x3000 photo
			// decodes to 500x375.
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 15;
			
			options.inJustDecodeBounds = false;
			
            file=new File(StringUtil.SDCARD_PATH+"/ispPhoto/"+ imageName);   
			bitmap=BitmapFactory.decodeFile(file.getPath(),options);
			 // The file and the bitmap are appended together to keep the two lists aligned; a
			 // photo that does not decode (no file written) is skipped for both.
			 if (bitmap != null) {
				 files.add(file); 
				 bitmapList.add(bitmap);	
			 }
		
			// The adapter is created on the first result; after that, a data change notification
			// is enough because the adapter reads bitmapList directly.
			if (imageViewAdapter == null) {
				imageViewAdapter = new ImageViewAdapter(myActivity);
				gridView.setAdapter(imageViewAdapter);
			} else {
				imageViewAdapter.notifyDataSetChanged();
			}	
			
		}
		if((PICTURE == requestCode) && resultCode==Activity.RESULT_OK && data!=null){
			
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 15;
			
			options.inJustDecodeBounds = false;
			
			// The gallery returns its chosen file paths as an ArrayList under "result".
			resultList = (ArrayList<String>)data.getExtras().get("result");
				
			 // Each path is decoded on its own; a path that cannot be decoded is skipped and does
			 // not stop the rest.
			 if(resultList != null && resultList.size()>0){
				 for(int i=0 ;i<resultList.size();i++){
					 bitmap=BitmapFactory.decodeFile(resultList.get(i),options);
					 if(bitmap!=null){
							 bitmapList.add(bitmap);
							 file = new File(resultList.get(i));
							 files.add(file);
					 }					
				 }		
				 if (imageViewAdapter == null) {
						imageViewAdapter = new ImageViewAdapter(myActivity);
						gridView.setAdapter(imageViewAdapter);
					} else {
						imageViewAdapter.notifyDataSetChanged();
					}	
			 }
		}
		
		// Runs after any result, including a cancelled one, so the thumbnail strip is visible
		// exactly when at least one picture is attached.
		if(bitmapList!=null && bitmapList.size()>0){
			linearLayout_gridView.setVisibility(View.VISIBLE);
		}else{
			linearLayout_gridView.setVisibility(View.GONE);
		}	
	}
	
	private void onExpressionClick(int position,List<ExpressionBean> myExpressionBeanList){
		// Position 17, the last cell of an 18-cell page, acts as delete; cells named "transparent"
		// do nothing; any other cell appends its expression.
		if (position != 17 && !"transparent".equals(myExpressionBeanList.get(position).getName())) {
			Drawable drawable = getResources().getDrawable(myExpressionBeanList.get(position).getId());
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
			// The span covers the expression's name, so the body text keeps the name while showing
			// the image; a five-character name is spanned over 0 to 5.
			SpannableString spannableString = new SpannableString(myExpressionBeanList.get(position).getName());
			spannableString.setSpan(imageSpan, 0,myExpressionBeanList.get(position).getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			content.append(spannableString);
			
		} else if(position == 17){
			// Sends a delete-key press to the body, which removes the character before the cursor.
			content.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
		}	
	}
	//绘制页码指示点
		public Bitmap drawPoint(int totalNum,int position,Context mContext,int nor,int sel,int space){

			//加载未选中点
	    	Bitmap normal = ((BitmapDrawable) mContext.getResources().getDrawable(nor)).getBitmap();
			//加载高亮点
	    	Bitmap select = ((BitmapDrawable) mContext.getResources().getDrawable(sel)).getBitmap();
		       
			// The bitmap is space * totalNum wide and as tall as the selected dot; with 3 dots and
			// space 25, it is 75 px wide, with dots drawn at x = 0, 25 and 50.
			Bitmap bitmap = Bitmap.createBitmap(space*totalNum,select.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			int x=0;
			for(int i=0;i<totalNum;i++){
			   if(i == position){
				   canvas.drawBitmap(select, x, 0, null);
			   }else{	
				   canvas.drawBitmap(normal, x, 0, null);
			   }
			      x=x+space; 
			}	
			return bitmap;
		}
		
		
	 /**
	  * Only onPageSelected acts: it redraws the indicator for the newly selected page.
	  */
	 class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageSelected(int arg0) { // 当前位置
				po.setImageBitmap(drawPoint(3,arg0,myActivity,R.drawable.dot_unselected,R.drawable.dot_selected,25));
			}

		}	
		

		/**
		 * Requests garbage collection and then recycles the given bitmap; null is ignored, and a
		 * recycled bitmap can no longer be drawn.
		 */
		private void removeBitmap(Bitmap bitmaps){
			if (bitmaps!=null) { 
			System.gc(); 
			bitmaps.recycle(); 
			} 

		}
	
		/**
		 * On confirmation, the same index is removed from bitmapList and from files to keep them
		 * aligned; the removed bitmap is not recycled here.
		 */
		private void dialog_del(Context context,int postion) {
			 DeleteDialog.Builder builder = new DeleteDialog.Builder(myActivity);
		        
		        builder.setMessage(R.string.post_del);
		        builder.setTitle(R.string.post_pr);
		        
		        builder.setPositiveButton(R.string.post_yes, new android.content.DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            	bitmapList.remove(postion);
						files.remove(postion);
						imageViewAdapter.notifyDataSetChanged();
						// Hides the thumbnail strip once the last picture has been removed.
						if(bitmapList==null || (bitmapList!=null && bitmapList.size()==0)){
							linearLayout_gridView.setVisibility(View.GONE);
						}
		            } 
		        });  
		        
		        builder.setNegativeButton(R.string.post_no, new android.content.DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {    
		                dialog.dismiss();    
		            }    
		        });    
		        
		        builder.create().show();		
		}
	
	/**
	 * Caches the thumbnail ImageView in the row's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView image;
	}
	
	
	/**
	 * Backs the thumbnail grid with bitmapList, so the grid shows whatever the list holds at the
	 * next layout pass.
	 */
	private class ImageViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageViewAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return bitmapList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used; clicks work on the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			final Bitmap btMap = bitmapList.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.post_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageBitmap(btMap);
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is the index into bitmapList and files that the delete dialog removes.
		dialog_del(myActivity, position);
	}
	
	/**
	 * Runs the upload off the main thread; the progress dialog and the publish button show and
	 * block the operation while it runs.
	 */
	private class PublishTask extends AsyncTask<String, String,Boolean> {    	 
		   
		    @Override
		    protected void onPreExecute() {
		    	
		    	mMessage.setText(getString(R.string.start_reporting));
		    	
		    	// Dismissing the dialog cancels this task; onPostExecute also dismisses it, but by
		    	// then the task has finished, so the cancel has no effect.
		    	progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						publishTask.cancel(true);
					}
				});
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
				// Publish stays unclickable until onPostExecute or onCancelled restores it, which
				// stops a second upload from starting.
				publish.setClickable(false);
		    }
		     
		    @Override
		    protected Boolean doInBackground(String... params) {
		    	// Reads titleString, contentString and files as they were set when publish was
		    	// clicked, and adds the current time formatted by timeFormat2.
		    	isPost = QueryUtil.newreport(titleString, contentString,FunctionUtil.timeFormat2(System.currentTimeMillis())
						,files);
				return isPost;
		    }
		    
		    @Override
		    protected void onPostExecute(Boolean result) { 
		    	
		    	// Runs only if the dialog is still showing; a task cancelled through the dialog
		    	// gets onCancelled instead of this method.
		    	if(progressDialog != null && progressDialog.isShowing()){
		    		progressDialog.dismiss();
					publish.setClickable(true);
					
					// On success the form is reset: both fields are cleared, every bitmap is
					// recycled before the list is emptied, and files is cleared so that neither
					// list outlives the other.
					if(result){
						Toast.makeText(myActivity, R.string.post_success, Toast.LENGTH_SHORT).show();
						content.setText("");
						title.setText("");
						
						if(bitmapList != null && bitmapList.size() >0){
							for(int i=0 ;i<bitmapList.size();i++){
								bitmapList.get(i).recycle();
								}
							linearLayout_gridView.setVisibility(View.GONE);
							System.gc();
							bitmapList.clear();	
						}
						
						files.clear();
					}else{
						// On failure the title, body and pictures are kept, so the user can
						// publish again.
						Toast.makeText(myActivity, R.string.post_failure, Toast.LENGTH_SHORT).show();
					}		    		
		    	}
		    	
		    	
		    }
		    
		    @Override
		    protected void onCancelled() {
		    	// Re-enables publish after the dialog has cancelled the upload.
		    	publish.setClickable(true);
		    }
				
	}   

}
