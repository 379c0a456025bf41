/*
 * Lets a user write a forum post with a title, body text, emoticon images and attached photos,
 * then sends it in the background. onCreate binds the views and starts the attach and emoticon
 * buttons disabled. onStart builds the three-page emoticon pager and the touch handlers that turn
 * those buttons on or off. Photos come back through onActivityResult, from the camera or from
 * GalleryActivity. They are kept as paired entries in bitmapList and files, which the thumbnail
 * grid, the delete dialog and the upload all read. Publishing checks both fields, asks for
 * confirmation when pictures are attached, then runs PublishTask.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * 发帖
 *
 */
public class ForumPostActivity extends Activity implements OnClickListener, OnItemClickListener {
	/** 选择图片按钮 */
	private ImageView picture;
	/** 拍照按钮 */
	private ImageView photo;
	/** 表情按钮 */
	private ImageView expression;
	/** 提交按钮 */
	private ImageView publish;
	/**
	 * Finishes the activity when clicked.
	 */
	private ImageView back;
	
	/**
	 * Pages the three emoticon grids; its visibility is always changed together with fv, so the
	 * two show and hide as one panel.
	 */
	private ViewPager viewPager;
	/**
	 * Container shown and hidden in step with viewPager.
	 */
	private FrameLayout fv;
	/** 当前列表id */
	private String id;
	/** 话题名字 */
	private String titleName;
	/** 主题内容 */
	private EditText content;
	/** 主题标题 */
	private EditText title;
	/** 显示图片的GridView */
	private GridView gridView;
	/** 点的容器 */
	private ImageView po;

	/**
	 * Message text inside progressDialog, looked up from the dialog's own layout; PublishTask sets
	 * it before showing the dialog.
	 */
	private TextView mMessage;
	/** ImageView页面适配器 */
	private ImageViewAdapter imageViewAdapter;
	private ProgressBar progressBar;
	/** 表情的适配器 */
	private SimpleImageAdapter simpleImageAdapter1;
	/**
	 * Adapters for the second and third emoticon pages.
	 */
	private SimpleImageAdapter simpleImageAdapter2;
	private SimpleImageAdapter simpleImageAdapter3;
	/** 发帖是否成功 */
	private boolean isPost;
	
	/**
	 * The three emoticon GridViews in page order; the pager adapter adds and removes these same
	 * instances and takes its page count from this list.
	 */
	private ArrayList<GridView> grids;
	/** 资源对象 */
	private ResourceUtil resourceUtil;
	/** 解码得到的图片 */
	private Bitmap bitmap;
	/** 保存上传的图片资源的集合 */
	private ArrayList<Bitmap> bitmapList;
	/** 其中间接的一个集合 */
	private ArrayList<String> resultList;
	/** 存上传的图片文件 */
	private ArrayList<File> files;
	/** 显示已选图片的容器 */
	private LinearLayout linearLayout_gridView;
	/** 进度条的dialog */
	private ProgressBarDialog progressDialog;
	/** 获取系统时间的 */
	private SimpleDateFormat sdf;
	/**
	 * Capture time used to build imageName.
	 */
	private Date date;
	/** 拍照生成的图片名字 */
	private String imageName;
	/** 显示表情的集合 */
	private List<ExpressionBean> expressionBeanList;
	/**
	 * Page lists of up to 18 emoticons each, filled in onStart from expressionBeanList.
	 */
	private List<ExpressionBean> expressionBeanList1;
	private List<ExpressionBean> expressionBeanList2;
	private List<ExpressionBean> expressionBeanList3;
	/** 主题标题名称 */
	private String titleString;
	/** 主题内容 */
	private String contentString;
	/** 提交处理 */
	private PublishTask publishTask;
	/** 拍照常量 */
	private final int TAKE_PHOTO = 1;
	/** 选择图片常量 */
	private final int PICTURE = 5;
	/**
	 * A delete-key press sent to the body field to erase one character when the backspace emoticon
	 * cell is tapped.
	 */
	private final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
			KeyEvent.KEYCODE_DEL);
	/** 定义图片文件 */
	private File file = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forumlist_post);

		picture = (ImageView) findViewById(R.id.picture);
		photo = (ImageView) findViewById(R.id.photo);
		expression = (ImageView) findViewById(R.id.expression);
		publish = (ImageView) findViewById(R.id.publish);
		fv = (FrameLayout) findViewById(R.id.fv);
		content = (EditText) findViewById(R.id.content);
		title = (EditText) findViewById(R.id.title);
		po = (ImageView) findViewById(R.id.po);
		back= (ImageView) findViewById(R.id.back);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		gridView = (GridView) findViewById(R.id.gridView);
		linearLayout_gridView = (LinearLayout) findViewById(R.id.linearLayout_gridView);
		// Built once here, and mMessage can only be looked up after it exists; it is not
		// cancelable, so the back key cannot close it while a post is being sent.
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		progressDialog.setCancelable(false);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);

		bitmapList = new ArrayList<Bitmap>();
		resultList = new ArrayList<String>();
		files = new ArrayList<File>();

		// name and id come from the caller and are passed unchanged to the post request in
		// PublishTask.
		Intent intent = getIntent();
		titleName = intent.getStringExtra("name");
		id = intent.getStringExtra("id");

		// The attach and emoticon buttons start disabled with their pressed-look images; touching
		// the body field enables them and touching the title field disables them again.
		expression.setEnabled(false);
		expression.setImageResource(R.drawable.expression_press);
		picture.setEnabled(false);
		picture.setImageResource(R.drawable.picture_press);
		photo.setEnabled(false);
		photo.setImageResource(R.drawable.photo_press);

		picture.setOnClickListener(this);
		photo.setOnClickListener(this);
		expression.setOnClickListener(this);
		publish.setOnClickListener(this);
		back.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on every onStart, so the lists, adapters and pager are replaced each time the
		// activity becomes visible again; the list it returns is split into pages below.
		resourceUtil = ResourceUtil.initResource(45, R.drawable.sc_exclamation_mark, "f_static_");
		expressionBeanList1 = new ArrayList<ExpressionBean>();
		expressionBeanList2 = new ArrayList<ExpressionBean>();
		expressionBeanList3 = new ArrayList<ExpressionBean>();
		expressionBeanList = resourceUtil.getExpressionList();
		// Expressions are split into pages of 18 by index: 0–17, 18–35 and 36–53. Any past 53
		// are dropped because only three pages exist.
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
			default:
				break;
			}
		}

		simpleImageAdapter1 = new SimpleImageAdapter(this, expressionBeanList1);
		simpleImageAdapter2 = new SimpleImageAdapter(this, expressionBeanList2);
		simpleImageAdapter3 = new SimpleImageAdapter(this, expressionBeanList3);

		// Draws the page indicator as three dots with the first one selected, matching the pager's
		// starting page.
		po.setImageBitmap(drawPoint(3, 0, this, R.drawable.dot_unselected,
				R.drawable.dot_selected, 25));

		LayoutInflater inflater = LayoutInflater.from(this);
		
		grids = new ArrayList<GridView>();
		// Each page is a separate inflation of the same grid layout with its own adapter and click
		// listener, so a click position indexes only that page's list.
		GridView gView1 = (GridView)inflater.inflate(R.layout.grid_layout, null);
		gView1.setAdapter(simpleImageAdapter1);
		
		GridView gridView2 =  (GridView)inflater.inflate(R.layout.grid_layout, null);
		gridView2.setAdapter(simpleImageAdapter2);
		
		GridView gridView3 =  (GridView)inflater.inflate(R.layout.grid_layout, null);
		gridView3.setAdapter(simpleImageAdapter3);
		
		gView1.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onExpressionClick(position, expressionBeanList1);
			}});
		gridView2.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onExpressionClick(position, expressionBeanList2);
			}});
		gridView3.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onExpressionClick(position, expressionBeanList3);
			}});
		// Returns false so the EditText still handles the touch itself, such as focus and cursor
		// placement; a touch-down while the emoticon panel is open closes the panel first.
		content.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								viewPager.getWindowToken(), 0); //强制隐藏键盘
					}
				}
				// Runs for every touch action, not only touch-down, and enables the attach and
				// emoticon buttons while the user works in the body.
				expression.setEnabled(true);
				expression.setImageResource(R.drawable.expression_btn);
				picture.setEnabled(true);
				picture.setImageResource(R.drawable.picture_btn);
				photo.setEnabled(true);
				photo.setImageResource(R.drawable.photo_btn);
				return false;
			}
		});
		title.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								viewPager.getWindowToken(), 0); //强制隐藏键盘
					}
				}
				// The title takes no pictures or emoticons, so touching it disables those buttons.
				expression.setEnabled(false);
				expression.setImageResource(R.drawable.expression_press);
				picture.setEnabled(false);
				picture.setImageResource(R.drawable.picture_press);
				photo.setEnabled(false);
				photo.setImageResource(R.drawable.photo_press);
				return false;
			}
		});
		content.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (content.isInEditMode()) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
					}
				}
			}
		});
		title.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (content.isInEditMode()) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
					}
				}
			}
		});
		grids.add(gView1);
		grids.add(gridView2);
		grids.add(gridView3);
		
		// The pages are the prebuilt grids themselves: instantiateItem adds the grid at that
		// position to the pager and returns it as the page key, and isViewFromObject matches the
		// view to the key by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			// Removes the same grid instance that instantiateItem added for this position.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}

			/**
			 * 这个方法用来实例化页卡
			 */
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
		// Keeps the dot indicator in step with the current page.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Finds the action by comparing the clicked view with each button field.
	 */
	@Override
	public void onClick(View v) {
		if (v == picture) {
			if (FunctionUtil.hasSDCard()) {
				// The gallery opens only while fewer than six pictures are attached; count tells
				// GalleryActivity how many are already taken.
				if (bitmapList == null || (bitmapList != null && bitmapList.size() < 6)) {
					Intent intent = new Intent(ForumPostActivity.this,
							GalleryActivity.class);
					intent.putExtra("isSelect", "ForumPostActivity");
					intent.putExtra("count", bitmapList.size()); // 本地相册里面选择图片
					startActivityForResult(intent, PICTURE);
				} else {
					Toast.makeText(ForumPostActivity.this, R.string.image_selects,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ForumPostActivity.this, R.string.no_sdcard,
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == photo) {
			if (FunctionUtil.hasSDCard()) {
				// Creates the folder that takePhoto writes its capture into, before the camera is
				// launched.
				File file1 = new File(StringUtil.SDCARD_PATH + "/ispPhoto/");
				if (!file1.exists()) {
					file1.mkdirs();
				}
				if (bitmapList == null || (bitmapList != null && bitmapList.size() < 6)) {
					takePhoto();
				} else {
					Toast.makeText(ForumPostActivity.this, R.string.image_select,
							Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(ForumPostActivity.this, R.string.no_sdcard,
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == expression) {
			// Toggles the emoticon panel; opening it hides the soft keyboard and clears the body's
			// focus so the keyboard and the panel are not shown together.
			if (viewPager.getVisibility() != View.VISIBLE) {
				viewPager.setVisibility(View.VISIBLE);
				fv.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0); // 强制隐藏键盘
				content.clearFocus();
			} else {
				viewPager.setVisibility(View.GONE);
				fv.setVisibility(View.GONE);
			}
		} else if (v == publish) {
			// Both fields are trimmed, so text made only of spaces counts as empty, and the
			// trimmed strings are what PublishTask sends.
			titleString = title.getText().toString().trim();
			contentString = content.getText().toString().trim();
			if ("".equals(titleString)) {
				Toast.makeText(ForumPostActivity.this, R.string.title_null, Toast.LENGTH_SHORT).show();
			} else if ("".equals(contentString)) {
				Toast.makeText(ForumPostActivity.this, R.string.contents_null, Toast.LENGTH_SHORT).show();
			} else {
				// With pictures attached, a confirmation dialog comes first and PublishTask starts
				// only from its positive button.
				if (bitmapList != null && bitmapList.size() > 0) {
					dialog_image(this);
				} else {
					publishTask = new PublishTask();
					publishTask.execute();
				}
			}
		} else if (v == back) {
			finish();
		}
	}

	// 处理拍照的方法
	private void takePhoto() {
		// Names the capture by the current time in yyyyMMdd_HHmmss form plus .jpg and keeps it in
		// imageName, because onActivityResult rebuilds the same path from it; two captures within
		// the same second get the same name.
		sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		date = new Date(System.currentTimeMillis());
		imageName = sdf.format(date) + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(StringUtil.SDCARD_PATH
				+ "/ispPhoto/", imageName));
		// EXTRA_OUTPUT makes the camera write the full image to that file instead of returning it
		// in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Log.e("imageUri", imageUri.toString());
		startActivityForResult(intent, TAKE_PHOTO);
	}

	// 回调方法
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理返回的图片文件
		if (TAKE_PHOTO == requestCode && resultCode == Activity.RESULT_OK) { // 如果是拍照
			// Only a downsampled copy is held in memory for the thumbnail grid, while the upload
			// uses the original file; the decoder may round a sample size of 15 down to a power of
			// two, so a 4000-pixel side comes out at 500.
			Options options = new Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 15;
			options.inJustDecodeBounds = false;
			
			file = new File(StringUtil.SDCARD_PATH + "/ispPhoto/" + imageName); // 生成外部图片文件
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			// files and bitmapList are kept index-aligned: entry i of one belongs to entry i of
			// the other, and deletion and upload rely on that pairing. A photo that does not
			// decode is not added.
			if (bitmap != null) {
				files.add(file);
				bitmapList.add(bitmap);
			}
			// The grid adapter is created on the first result and later only notified, since it
			// reads bitmapList directly.
			if (imageViewAdapter == null) {
				imageViewAdapter = new ImageViewAdapter(this);
				gridView.setAdapter(imageViewAdapter);
			} else {
				imageViewAdapter.notifyDataSetChanged();
			}
		}
		if (PICTURE == requestCode && resultCode == Activity.RESULT_OK) { // 如果是选择本地图片
			if (data != null) {
				Options options = new Options();
				options.inJustDecodeBounds = true;
				options.inSampleSize = 15;
				options.inJustDecodeBounds = false;
				
				// result holds the file paths chosen in GalleryActivity; each path is decoded, and
				// only if that succeeds is it added to bitmapList and files, keeping both lists in
				// the same order.
				resultList = (ArrayList<String>) data.getExtras().get("result");
				if (resultList != null) {
					if (resultList.size() > 0) {
						for (int i = 0; i < resultList.size(); i++) {
							bitmap = BitmapFactory.decodeFile(resultList.get(i), options);
							if (bitmap != null) {
								bitmapList.add(bitmap);
								file = new File(resultList.get(i));
								files.add(file);
							}
						}
						if (imageViewAdapter == null) {
							imageViewAdapter = new ImageViewAdapter(this);
							gridView.setAdapter(imageViewAdapter);
						} else {
							imageViewAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		// Runs after any result, a cancelled one included, so the thumbnail strip is shown only
		// while at least one picture is attached.
		if (bitmapList != null && bitmapList.size() > 0) {
			linearLayout_gridView.setVisibility(View.VISIBLE);
		} else {
			linearLayout_gridView.setVisibility(View.GONE);
		}
	}

	/**
	 * Position 17 is the last cell of an 18-item page and acts as backspace, and a cell named
	 * transparent does nothing. Any other cell appends its name as text covered by an ImageSpan,
	 * so the body shows the picture while getText still returns the name, which is what gets
	 * posted.
	 */
	private void onExpressionClick(int position, List<ExpressionBean> myExpressionBeanList){
		// 退格
		if (position == 17 || "transparent".equals(myExpressionBeanList.get(position).getName())) {
			if (position == 17) {
				content.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
			}
		} else {
			// 设置表情
			Drawable d = getResources().getDrawable(myExpressionBeanList.get(position).getId());
			// An ImageSpan draws nothing sensible without bounds on its drawable; here the bounds
			// are the drawable's own size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
			SpannableString spannableString = new SpannableString(myExpressionBeanList.get(position).getName());
			// EXCLUSIVE_EXCLUSIVE keeps text typed next to the emoticon out of the span.
			spannableString.setSpan(imageSpan, 0, myExpressionBeanList.get(position).getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.append(spannableString);
		}
	}

	/**
	 * Builds a strip of count dots spaced split_width pixels apart, drawing resId1 at index t and
	 * resId0 everywhere else; the height comes from the resId1 image. For count 3 and a width of
	 * 25 the bitmap is 75 pixels wide with dots at x 0, 25 and 50, so t of 1 highlights the middle
	 * dot. Both resources must be bitmap drawables for the casts to work.
	 */
	public Bitmap drawPoint(int count, int t, Context context, int resId0,
			int resId1, int split_width) {

		Bitmap bmp_0 = ((BitmapDrawable) (context.getResources()
				.getDrawable(resId0))).getBitmap();
		Bitmap bmp_1 = ((BitmapDrawable) (context.getResources()
				.getDrawable(resId1))).getBitmap();

		int width = count * split_width;

		Bitmap result = Bitmap.createBitmap(width, bmp_1.getHeight(),
				Config.ARGB_8888);

		Canvas canvas = new Canvas(result);

		int left = 0;
		for (int i = 0; i < count; i++) {

			if (i == t) {
				canvas.drawBitmap(bmp_1, left, 0, null);
			} else {
				canvas.drawBitmap(bmp_0, left, 0, null);
			}

			left += split_width;
		}
		return result;
	}

	// 处理滑动的事件
	class GuidePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			po.setImageBitmap(drawPoint(3, position, ForumPostActivity.this,
					R.drawable.dot_unselected, R.drawable.dot_selected, 25));
		}
	}

	/**
	 * 关于发表图片内容的数据适配器
	 *
	 */
	private class ImageViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageViewAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reads bitmapList directly, so every change to that list must be followed by
		 * notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			return bitmapList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag and only swaps in the bitmap at this
		 * position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Bitmap btMap = bitmapList.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.post_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.image.setImageBitmap(btMap);
			return convertView;
		}
	}

	/**
	 * Caches the row's ImageView so getView skips findViewById on reused rows.
	 */
	private final class ViewHolder {
		private ImageView image;
	}

	/**
	 * 实现异步发表微论坛例表
	 *
	 */
	private class PublishTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Runs on the UI thread before the request: it shows the blocking dialog and makes the
		 * publish button unclickable so a second post cannot start, and dismissing the dialog
		 * cancels the current publishTask.
		 */
		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.post_prompt));
			progressDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					publishTask.cancel(true);
				}
			});
			if(!progressDialog.isShowing())
				progressDialog.show();
			publish.setClickable(false);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Runs off the UI thread; it sends the list id, the topic name, the trimmed title and
			// body, the current time formatted, and the attached files, and also stores the
			// outcome in isPost.
			isPost = QueryUtil.creatPost(id, titleName, titleString,
					contentString, FunctionUtil.timeFormat3(System.currentTimeMillis()), files);
			return isPost;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is acted on only while the dialog is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				publish.setClickable(true);
				if (result) {
					Toast.makeText(ForumPostActivity.this,
							R.string.postlist_success1, Toast.LENGTH_SHORT).show();
					content.setText("");
					title.setText("");
					// On success the form is reset, and each bitmap is recycled before the lists
					// are cleared, so files and bitmapList are emptied together.
					if (bitmapList != null && bitmapList.size() > 0) {
						for (int i = 0; i < bitmapList.size(); i++) {
							bitmapList.get(i).recycle();
						}
						linearLayout_gridView.setVisibility(View.GONE);
						bitmapList.clear();
						System.gc();
						files.clear();
					}
				} else {
					Toast.makeText(ForumPostActivity.this,
							R.string.postlist_failure1, Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		protected void onCancelled() {
			publish.setClickable(true);
		}
	}

	/**
	 * Back first closes an open emoticon panel and consumes the key; only when the panel is hidden
	 * does back reach the default handling that leaves the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(viewPager.getVisibility()==View.VISIBLE){
				viewPager.setVisibility(View.GONE);
				fv.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0); //强制隐藏键盘
			} else { 
				b = super.onKeyDown(keyCode, event);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * Asks before removing an attached picture. On confirmation the entry at postion is removed
	 * from both bitmapList and files, keeping the pair aligned; the grid is then refreshed and
	 * hidden once it is empty.
	 */
	private void dialog_del(Context context, final int postion) {
		DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
		builder.setMessage(R.string.post_del);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						bitmapList.remove(postion);
						files.remove(postion);
						imageViewAdapter.notifyDataSetChanged();
						if (bitmapList == null
								|| (bitmapList != null && bitmapList.size() == 0)) {
							linearLayout_gridView.setVisibility(View.GONE);
						}
					}
				});
		builder.setNegativeButton(R.string.post_no,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Confirmation step before posting with pictures; only the positive button starts a new
	 * PublishTask, and the negative one leaves the form as it is.
	 */
	private void dialog_image(Context context) {
		DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
		builder.setMessage(R.string.post_img);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						publishTask = new PublishTask();
						publishTask.execute();
					}
				});
		builder.setNegativeButton(R.string.post_no,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Tapping a thumbnail in the attached-picture grid offers to delete it; the grid position is
	 * the index into both bitmapList and files.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dialog_del(this, position);
	}

	/**
	 * Frees the decoded thumbnails when the activity is destroyed; files holds only File paths, so
	 * it has nothing to release.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmapList != null && bitmapList.size() > 0) {
			for (int i = 0; i < bitmapList.size(); i++) {
				bitmapList.get(i).recycle();
			}
			System.gc();
		}
	}
}
