/*
 * Shows a forum thread's replies in a pull-to-refresh list and lets the user post a new reply with
 * text, emoji and at most one batch of attached images. Replies load page by page through
 * ForumPostDataTask, which appends each page to forumAll, and the list adapter reads that same
 * list. Images from the gallery or camera are decoded into bitmapList, and their files go into
 * files at the same index; the two lists are added to, removed from and cleared together.
 * PublishTask sends the text and files, and on success it clears the draft and reloads from page
 * 1. Emoji are split into three pages shown in a ViewPager, and a dot strip marks the current
 * page.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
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
import com.brarolia.isptg.activity.GalleryActivity;
import com.brarolia.isptg.adapter.SimpleImageAdapter;
import com.brarolia.isptg.imageUtil.ResourceUtil;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.DeleteDialog;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.view.XListView.IXListViewListener;
import com.brarolia.isptg.vo.ExpressionBean;
import com.brarolia.isptg.vo.Forumpost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 论坛详情的回复列表类;
 */
@SuppressWarnings("deprecation")
public class ForumPostFragment extends Fragment implements IXListViewListener, View.OnClickListener, OnItemClickListener {
	/**
	 * 上下文对象;
	 */
	private Context mContext;
	/**
	 * 回帖列表的View;
	 */
	private XListView			forumPost;
	/**
	 * 回帖列表的数据;
	 */
	private ArrayList<Forumpost> forumAll;
	/**
	 * 服务器数据为空时的提示;
	 */
	private TextView			no_result;
	/**
	 * 回帖列表的适配器;
	 */
	private ForumMainPostAdapter	forumMainPost;
	/**
	 * 当前页;
	 */
	private int curPage			= 1;
	/**
	 * 每页显示的条数;
	 */
	private int pageSize		= 10;
	/**
	 * 顶部提示栏;
	 */
	private TextView mMessage, mMessagePu;
	/**
	 * 进度条;
	 */
	private ProgressBarDialog progressDialog, progressDialogPu;
	/**
	 * 添加图片的按钮;
	 */
	private ImageView picture;
	/**
	 * 添加拍照的按钮;
	 */
	private ImageView photo;
	/**
	 * 添加表情的按钮;
	 */
	private ImageView expression; 
	/**
	 * 发布按钮;
	 */
	private ImageView publish;
	/**
	 * ProgressBar对象;
	 */
	private ProgressBar progressBar;
	/**
	 * 存放图片的GridView;
	 */
	private GridView gridView; 
	/**
	 * 表情承载的FrameLayout;
	 */
	private FrameLayout fv;
	/**
	 * 负责添加图片的GridView的适配器;
	 */
	private ImageViewAdapter imageViewAdapter;
	/**
	 * 回帖内容的输入框;
	 */
	private EditText content;
	/**
	 * 表情的页码;
	 */
	private ImageView po; 
	/**
	 * 滑动显示表情的类;
	 */
	private ViewPager viewPager;
	/**
	 * 表情分页的GridView集合;
	 */
	private ArrayList<GridView> grids;                
	/**
	 * 添加图片的LinearLayout;
	 */
	private LinearLayout linearLayout_imageView; 
	/**
	 * 存放添加图片的BitmapList集合;
	 */
	private ArrayList<Bitmap> bitmapList;	
	/**
	 * 存放表情的集合，所有的表情都在此集合中;
	 */
	private List<ExpressionBean> expressionBeanList;              
	/**
	 * 获取表情资源的类;
	 */
	private ResourceUtil resourceUtil;	
	/**
	 * 第1-18个表情;
	 */
	private List<ExpressionBean> expressionBeanList1;     
	/**
	 * 第19-36个表情;
	 */
	private List<ExpressionBean> expressionBeanList2;     
	/**
	 * 第37-45个表情;
	 */
	private List<ExpressionBean> expressionBeanList3;     
	/**
	 * 回帖时获取的标题;
	 */
	private String titles;
	/**
	 * 回帖时获取的帖子id;
	 */
	private String ids;
	/**
	 * 主线程的Handler;
	 */
	private Handler handler;
	/**
	 * 获取表情图片第1-18个的适配器;
	 */
	private SimpleImageAdapter simpleImageAdapter1;
	/**
	 * 获取表情图片第19-36个的适配器;
	 */
	private SimpleImageAdapter simpleImageAdapter2;
	/**
	 * 获取表情图片第37-45个的适配器;
	 */
	private SimpleImageAdapter simpleImageAdapter3; 
	/**
	 * 发布回帖的异步任务类;
	 */
	private PublishTask publishTask;
	/**
	 * 存放拍照的图片名称;
	 */
	private String imageName; 
	/**
	 * 获取系统时间;
	 */
	private Date date; 
	/**
	 * 时间格式化输出;
	 */
	private SimpleDateFormat sdf; 
	/**
	 * 获取回帖的异步任务类;
	 */
	private ForumPostDataTask forumPostDataTask;  
	/**
	 * @Fields TAKE_PHOTO : 拍照码值;
	 */
	private final int           TAKE_PHOTO     = 1;
	/**
	 * @Fields PICTURE : 本地图库码值;
	 */
	private final int           PICTURE        = 4;
	/**
	 * A single DEL key-down event that is reused each time; passing it to content.onKeyDown
	 * removes one character, or one emoji span, before the cursor.
	 */
	private final KeyEvent      keyEventDown   = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
	/**
	 * 存放回复的图片文件;
	 */
	private File                file           = null;
	/**
	 * 回复是否成功;
	 */
	private boolean             isPost;
	/**
	 * 集合类，存放发回帖的图片;
	 */
	private ArrayList<File>     files;
	/**
	 * Image paths that the gallery screen returns under the "result" extra; it is replaced on each
	 * gallery result.
	 */
	private ArrayList<String> resultList;
	
	/**
	 * Header fields that are filled from StringUtil constants after each page load, not from the
	 * reply data.
	 */
	private TextView						source, title, time;
	private View							view;
	/**
	 * Holds the settings of whichever reply WebView getView bound most recently; it is overwritten
	 * on every row.
	 */
	private WebSettings						webFunctionSettings;
	/**
	 * 当前绘制的回帖数据;
	 */
	private Forumpost						object;
	/**
	 * A holder shared by all rows and reassigned on each getView call, so it is only meaningful
	 * during that call.
	 */
	private ViewHolder						holder						= null;
	
	/**
	 * 获取ForumPostFragment的实例;
	 * @param c
	 * @param id
	 * @param title
	 * @return
	 */
	public static ForumPostFragment newInstance(Context c, String id, String title) {
		ForumPostFragment newFragment = new ForumPostFragment();
		// The id and title go into the arguments bundle so onCreate can read them back, even after
		// the system recreates the fragment.
		Bundle bundle = new Bundle();
		bundle.putString("id", id);	// 帖子id和标题放在参数里, 重建后仍在;
		bundle.putString("title", title);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();	// 所在的activity, 重建后是新的;
		// getArguments() is dereferenced without a check, so the fragment must be created through
		// newInstance or another path that sets arguments.
		ids = getArguments().getString("id");
		titles = getArguments().getString("title");
		// There are two separate dialogs: one for loading the list and one for publishing. Each
		// has its own message view and its own dismiss listener, so cancelling one task does not
		// affect the other.
		progressDialog = new ProgressBarDialog(mContext, R.layout.layout_dialog, R.style.Theme_dialog);
		// 顶部提示栏;
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		progressDialogPu = new ProgressBarDialog(mContext, R.layout.layout_dialog, R.style.Theme_dialog);
		// 顶部提示栏;
		mMessagePu = (TextView) progressDialogPu.findViewById(R.id.message);
		
		// These lists are created once per fragment instance, not per view. Loaded replies and
		// chosen images therefore outlive a recreated view.
		forumAll = new ArrayList<Forumpost>();
		bitmapList = new ArrayList<Bitmap>();	// 负责添加图片的集合;
		files = new ArrayList<File>();	// 集合类，存放发回帖的图片;
		resultList = new ArrayList<String>();
		// Page numbering starts at 1; onRefresh and a successful publish also reset it to 1.
		curPage = 1;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to the container, because the fragment
		// manager adds the returned view itself.
		view = inflater.inflate(R.layout.forum_post_new, container, false);
		forumPost = (XListView) view.findViewById(R.id.forumPostView);
		no_result = (TextView) view.findViewById(R.id.no_result);
		picture = (ImageView) view.findViewById(R.id.picture);
		photo = (ImageView) view.findViewById(R.id.photo);
		expression = (ImageView) view.findViewById(R.id.expression);
		publish = (ImageView) view.findViewById(R.id.publish);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		gridView = (GridView) view.findViewById(R.id.gridView);
		fv = (FrameLayout) view.findViewById(R.id.fv);
		content = (EditText) view.findViewById(R.id.comment_content);
		po = (ImageView) view.findViewById(R.id.po);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		linearLayout_imageView = (LinearLayout) view.findViewById(R.id.linearLayout_imageView);
		source = (TextView) view.findViewById(R.id.source);
		time = (TextView) view.findViewById(R.id.time);
		title = (TextView) view.findViewById(R.id.title);
		
		// This turns on pull-up loading. XListView then calls this fragment's onRefresh and
		// onLoadMore.
		forumPost.setPullLoadEnable(true);
		forumPost.setXListViewListener(this);
		picture.setOnClickListener(this);
		photo.setOnClickListener(this);
		expression.setOnClickListener(this);
		publish.setOnClickListener(this);
		gridView.setOnItemClickListener(this);		// 添加图片的列表的点击事件;

		return view;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps forumAll itself rather than a copy. Any addAll or clear on forumAll
		// followed by notifyDataSetChanged updates the list.
		forumMainPost = new ForumMainPostAdapter(forumAll);
		forumPost.setAdapter(forumMainPost);
		forumPostDataTask = new ForumPostDataTask();
		// The three strings are passed, but doInBackground reads ids, curPage and pageSize from
		// the fields instead of from params.
		forumPostDataTask.execute(new String[] { ids, String.valueOf(curPage), String.valueOf(pageSize) });	
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		//0-44总共45个表情;此集合负责添加表情;
		resourceUtil = ResourceUtil.initResource(45, R.drawable.sc_exclamation_mark, "f_static_");
		expressionBeanList1 = new ArrayList<ExpressionBean>();
		expressionBeanList2 = new ArrayList<ExpressionBean>();
		expressionBeanList3 = new ArrayList<ExpressionBean>();
		// Every expression comes back from ResourceUtil in one list; the loop below splits it into
		// pages of 18.
		expressionBeanList = resourceUtil.getExpressionList();
		// expressionBeanList集合中存放是所有表情的信息;在此做分类;
		for (int i = 0; i < expressionBeanList.size(); i++) {
			// Integer division picks the page. For example, index 5 gives 0 (page one), index 20
			// gives 1 (page two) and index 40 gives 2 (page three). Indexes 54 and above fall to
			// default and are dropped.
			int tmp = i / 18;
			switch (tmp) {                    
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
		// 适配器;
		simpleImageAdapter1 = new SimpleImageAdapter(mContext, expressionBeanList1);
		simpleImageAdapter2 = new SimpleImageAdapter(mContext, expressionBeanList2);
		simpleImageAdapter3 = new SimpleImageAdapter(mContext, expressionBeanList3);
		// R.drawable.dot_unselected 默认时的图片;R.drawable.dot_selected 跟随滑动的图片;25 两个图片直接的间隙;
		po.setImageBitmap(drawPoint(3, 0, mContext, R.drawable.dot_unselected, R.drawable.dot_selected, 25));
		LayoutInflater inflater = LayoutInflater.from(mContext);
		grids = new ArrayList<GridView>();
		// Each emoji page is its own GridView inflated from the same layout. The ViewPager adapter
		// below adds and removes these three instances.
		GridView gView1 = (GridView) inflater.inflate(R.layout.grid_layout, null);
		gView1.setAdapter(simpleImageAdapter1);

		GridView gridView2 = (GridView) inflater.inflate(R.layout.grid_layout, null);
		gridView2.setAdapter(simpleImageAdapter2);

		GridView gridView3 = (GridView) inflater.inflate(R.layout.grid_layout, null);
		gridView3.setAdapter(simpleImageAdapter3);

		// Positions reported by a page are relative to that page, so each listener passes its own
		// sublist to onExpressionClick.
		gView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onExpressionClick(position, expressionBeanList1);
			}
		});

		gridView2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onExpressionClick(position, expressionBeanList2);
			}
		});

		gridView3.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onExpressionClick(position, expressionBeanList3);
			}
		});

		// Touching the input while the emoji panel is open closes the panel, so the keyboard can
		// take its place.
		content.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (viewPager.getVisibility() == View.VISIBLE) {
						viewPager.setVisibility(View.GONE);
						fv.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
					}
				}
				expression.setEnabled(true);
				// Returning false leaves the touch unconsumed, so the EditText still moves the
				// cursor and opens the keyboard as usual.
				return false;
			}
		});

		content.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On a device isInEditMode() returns false, so each focus change takes the else
				// branch and hides the soft keyboard.
				if (content.isInEditMode() && viewPager.getVisibility() == View.VISIBLE) {
					viewPager.setVisibility(View.GONE);
					fv.setVisibility(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				}
			}
		});

		grids.add(gView1);
		grids.add(gridView2);
		grids.add(gridView3);
		// The pager reuses the three fixed GridViews. instantiateItem adds the stored view and
		// returns that same object, which is why isViewFromObject can compare by identity.
		final PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public int getCount() {
				return grids.size();
			}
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
		// 对ViewPager添加适配器;
		viewPager.setAdapter(mPagerAdapter);

		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Buttons are told apart by reference; picture, photo, expression and publish each have
		// their own branch.
		if (v == picture) { // 添加图片按钮;
			if (FunctionUtil.hasSDCard()) {
				// New images can only be added while nothing is attached yet. Once bitmapList has
				// any entry, both picture and photo only show a toast until the images are removed
				// or a reply is sent.
				if (bitmapList == null || (bitmapList != null && bitmapList.size() == 0)) { // 如果还没有添加图片，直接进入添加图片的界面;
					Intent intent = new Intent(mContext, GalleryActivity.class);
					intent.putExtra("isSelect", "ForumPostFragment");	// 添加ForumPostFragment的标识;
					startActivityForResult(intent, PICTURE);
				} else {
					Toast.makeText(mContext, R.string.image_select, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			}
		} else if (v == photo) {
			if (FunctionUtil.hasSDCard()) {
				// 检查照片要存放的目录根路径是否存在。
				File file1 = new File(StringUtil.SDCARD_PATH + "/ispPhoto/");
				if (!file1.exists()) {
					file1.mkdirs(); // 创建该目录。
				}
				if (bitmapList == null || (bitmapList != null && bitmapList.size() == 0)) {	// 如果还没有添加图片，直接进行拍照;
					takePhoto();
				} else {
					Toast.makeText(mContext, R.string.image_select, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			}
		} else if (v == expression) {   // 表情按钮，显示或隐藏表情面板;
			// This toggles the emoji panel. Opening it hides the keyboard and clears focus so the
			// panel replaces the keyboard rather than sitting under it.
			if (viewPager.getVisibility() != View.VISIBLE) {
				viewPager.setVisibility(View.VISIBLE);
				fv.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				content.clearFocus();
			} else {// 点表情按钮时的隐藏操作;
				viewPager.setVisibility(View.GONE);
				fv.setVisibility(View.GONE);
			}
		} else if (v == publish) {	// 回帖按钮;
			// The text is trimmed only for this check. A reply made only of spaces is refused, but
			// the untrimmed text is what PublishTask sends.
			if (!"".equals(content.getText().toString().trim())) { // 回帖内容 不能为空;
				inputManager(mContext, content);
				// 如果回帖的图片集合有数据，则需要显示“温馨提示弹出框”确认是否继续回帖;
				if (bitmapList != null && bitmapList.size() > 0) {
					dialog_image(mContext);
				} else {
					// 如果没有上传的图片，则直接进行发送;
					publishTask = new PublishTask();
					publishTask.execute(new String[] {});
				}
			} else {
				Toast.makeText(mContext, R.string.content_nulls, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 有上传图片时，系统默认提示框;
	 * @param context
	 */
	private void dialog_image(Context context) {
		// Only the positive button starts PublishTask; the negative button just closes the dialog
		// and keeps the draft and images.
		DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
		builder.setMessage(R.string.post_img);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				publishTask = new PublishTask();
				publishTask.execute(new String[] {});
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
	 * 软键盘收缩
	 * 
	 * @param context
	 *            上下文
	 * @param content
	 *            输入框
	 */
	public void inputManager(Context context, EditText content) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active. HIDE_NOT_ALWAYS leaves a
		// keyboard that the user opened explicitly.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public void onRefresh() {
		// Refresh starts over: the page goes back to 1 and old rows are cleared and shown as empty
		// before the new first page arrives.
		curPage = 1;
		forumAll.clear();
		forumMainPost.notifyDataSetChanged();
		forumPostDataTask = new ForumPostDataTask();
		forumPostDataTask.execute(new String[] { ids, String.valueOf(curPage), String.valueOf(pageSize) });
	}
	@Override
	public void onLoadMore() {
		// The page is raised before the task starts, because the task reads curPage. If the task
		// is cancelled, onCancelled steps it back.
		curPage++;
		forumPostDataTask = new ForumPostDataTask();
		forumPostDataTask.execute(new String[] { ids, String.valueOf(curPage), String.valueOf(pageSize) });
	}
	/**
	 * 滚动条隐藏;
	 */
	private void onLoad() {
		// Both indicators are stopped no matter which one started the load.
		forumPost.stopRefresh();
		forumPost.stopLoadMore();
	}
	
	/**
	 * 获取回复的帖子数据
	 */
	private class ForumPostDataTask extends AsyncTask<String, String, ArrayList<Forumpost>> {
		@Override
		protected void onPreExecute() {
			// On page 1 the footer stays hidden during loading; later pages show it while the next
			// page is fetched.
			if (curPage == 1) {
				forumPost.hideFootView();
			} else {
				forumPost.showFootView();
			}
			mMessage.setText(getString(R.string.xlistview_header_hint_loading)); // 提示;
			// Dismissing the loading dialog, for example with back, cancels the current task. The
			// dialog thus acts as the cancel control for each load.
			progressDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					forumPostDataTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {	// 是否显示progressDialog进度条;
				progressDialog.show();
			}
		}
		@Override
		protected ArrayList<Forumpost> doInBackground(String... params) {
			// The query uses the field values at run time. A later change to curPage before this
			// runs would change which page is fetched.
			return QueryUtil.queryForumpostlist(ids, curPage, pageSize);
		}
		@Override
		protected void onPostExecute(ArrayList<Forumpost> result) {
			// The header labels are refreshed after every load, whether or not rows came back.
			source.setText(StringUtil.SOURCE);       
			title.setText(StringUtil.TITLE);
			time.setText(StringUtil.TIME);
			// Results are applied only while the loading dialog is still showing. A result that
			// arrives after the user dismissed the dialog is dropped.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();                      // 该回复列表得数据;
				if (result != null && !"".equals(result)) {
					// A short page means there is nothing more to load. For example, 7 rows with
					// pageSize 10 hide the footer and turn loading off, while exactly 10 rows keep
					// it on.
					if (result.size() < pageSize) { // 数量不够于pageSize时，取消footView;
						forumPost.hideFootView();
						forumPost.setIsLoad(false);           		// 已经加载;
					} else {
						forumPost.showFootView();
						forumPost.setIsLoad(true);            		// 正在加载;
					}
					forumAll.addAll(result);
					// The emptiness check runs on the accumulated list, so an empty later page
					// still keeps earlier rows visible.
					if (forumAll.size() == 0) {
						no_result.setVisibility(View.VISIBLE);
						forumPost.setVisibility(View.GONE);
					} else {
						no_result.setVisibility(View.GONE);
						forumPost.setVisibility(View.VISIBLE);
						forumMainPost.notifyDataSetChanged();
					}
				} else {
					// 服务器没返回数据时给出的提示;
					no_result.setVisibility(View.VISIBLE);
					// When the query returns null, the list keeps any earlier rows, but the
					// empty-result hint is also shown and FunctionUtil shows its toast.
					forumPost.hideFootView();
					FunctionUtil.showToast(mContext);
				}
				onLoad();
			}
		}
		@Override
		protected void onCancelled() {
			if (curPage > 1) {	// 取消的加载更多不算翻页;
				curPage--;
			}
			onLoad();
		}
	}
	
	/**
	 * 进入手机照相程序，拍摄图片，并保存在自定义的目录下。
	 */
	private void takePhoto() {
		// 照片名称以当前时间命名。
		sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		date = new Date(System.currentTimeMillis());
		imageName = sdf.format(date) + ".jpg";
		// The photo name is kept in imageName so onActivityResult can rebuild the same path; the
		// result does not rely on the returned Intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定存放拍摄照片的位置。
		Uri imageUri = Uri.fromFile(new File(StringUtil.SDCARD_PATH + "/ispPhoto/", imageName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Log.e("imageUri", imageUri.toString());
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 拍照后的回调;
		 */
		if (TAKE_PHOTO == requestCode && resultCode == Activity.RESULT_OK) {
			// Both decodes use inSampleSize so thumbnails take a fraction of full-size memory.
			// inJustDecodeBounds ends up false, so a real bitmap is decoded.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 15;
			options.inJustDecodeBounds = false;
			
			// The path is rebuilt from the directory and the imageName set in takePhoto, so it
			// matches the EXTRA_OUTPUT file.
			file = new File(StringUtil.SDCARD_PATH + "/ispPhoto/" + imageName);
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (bitmap == null) {	// 没有拍到照片时不添加;
				return;
			}
			// files and bitmapList grow together at the same index; dialog_del later removes one
			// index from both.
			files.add(file); // 图片文件的地址;
			bitmapList.add(bitmap);// 放置图片的集合;
			// The adapter is created on the first image and then reused. It reads bitmapList
			// directly, so notifyDataSetChanged is enough for later additions.
			if (imageViewAdapter == null) {// 添加图片的GridView的适配器;
				imageViewAdapter = new ImageViewAdapter(mContext);
				gridView.setAdapter(imageViewAdapter);
			} else {// 添加图片的GridView的适配器;
				imageViewAdapter.notifyDataSetChanged();
			}
			linearLayout_imageView.setVisibility(View.VISIBLE);// 显示此布局;
		}
		/**
		 * 点击图库后的回调;
		 */
		if (PICTURE == requestCode && resultCode == Activity.RESULT_OK && data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 15;
			options.inJustDecodeBounds = false;
			
			// This expects an ArrayList<String> of file paths under "result". A gallery result
			// without extras would fail at getExtras().
			resultList = (ArrayList<String>) data.getExtras().get("result");
			if (resultList != null && resultList.size() > 0) {
				for (int i = 0; i < resultList.size(); i++) {
					// Paths that do not decode to a bitmap are skipped, so the lists may end up
					// shorter than resultList.
					bitmap = BitmapFactory.decodeFile(resultList.get(i), options);
					if (bitmap != null) {
						bitmapList.add(bitmap);	// 放置图片的集合;
						file = new File(resultList.get(i));
						files.add(file);		// 图片文件的地址;
					}
				}
			} else {
				// An empty selection hides the image strip and stops, leaving any adapter
				// untouched.
				linearLayout_imageView.setVisibility(View.GONE);
				return;
			}
			if (imageViewAdapter == null) {
				imageViewAdapter = new ImageViewAdapter(mContext);
				gridView.setAdapter(imageViewAdapter);
			} else {
				imageViewAdapter.notifyDataSetChanged();
			}
			linearLayout_imageView.setVisibility(View.VISIBLE);	// 显示此布局;
		}
	}
	
	/**
	 * 表情点击事件;
	 * 
	 * @param position
	 * @param myExpressionBeanList
	 */
	private void onExpressionClick(int position, List<ExpressionBean> myExpressionBeanList) {
		// Position 17, the 18th cell on a page, acts as delete and sends a DEL key. Any other cell
		// whose name is not "transparent" appends its name text with an ImageSpan over it, so the
		// text sent is the name while the user sees the icon.
		if (position != 17 && !"transparent".equals(myExpressionBeanList.get(position).getName())) {
			Drawable d = getResources().getDrawable(myExpressionBeanList.get(position).getId());
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			SpannableString spannableString = new SpannableString(myExpressionBeanList.get(position).getName());
			spannableString.setSpan(imageSpan, 0, myExpressionBeanList.get(position).getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.append(spannableString);
		} else if (position == 17) {
			// 第18个位置为删除键;
			content.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
		}
	}
	
	/**
	 * 根据总数和当前的位置画出图片
	 * @param totalNum
	 *            总数
	 * @param index
	 *            当前
	 * @param context
	 *            上下文
	 * @param drawableSrc
	 *            底图
	 * @param drawablePoint
	 *            点图
	 * @param divider
	 *            间隔
	 * @return
	 */
	public Bitmap drawPoint(int totalNum, int index, Context context, int drawableSrc, int drawablePoint, int divider) {
		// Both resources must be bitmap drawables, or the casts throw ClassCastException.
		Bitmap src = ((BitmapDrawable) context.getResources().getDrawable(drawableSrc)).getBitmap();
		Bitmap point = ((BitmapDrawable) context.getResources().getDrawable(drawablePoint)).getBitmap();
		// 间隔
		int div = divider;
		// The strip is totalNum*divider wide and as tall as the selected dot. With 3 and 25 it is
		// 75 px wide.
		Bitmap bmp = Bitmap.createBitmap(totalNum * div, point.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		int x = 0;
		int y = 0;
		// Dot i is drawn at x = i*divider, with the selected image only at index. For example,
		// index 1 puts the selected dot at x=25 and plain dots at 0 and 50.
		for (int i = 0; i < totalNum; i++) {
			x = i * div;
			if (i == index) {
				cv.drawBitmap(point, x, y, null);
			} else {
				cv.drawBitmap(src, x, y, null);
			}
		}
		return bmp;
	}
	
	public class ForumMainPostAdapter extends BaseAdapter {
		private ArrayList<Forumpost> list;

		public ForumMainPostAdapter(ArrayList<Forumpost> list) {
			this.list = list;
			// The handler is bound to the thread that builds the adapter; onActivityCreated builds
			// it on the main thread.
			handler = new Handler();
		}
		
		public int getCount() {
			return list.size();
		}

		public int getViewTypeCount() {
			return 1;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The current row is stored in the shared field object, which is then read for every
			// value bound below.
			object = list.get(position);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// This is the standard holder reuse: the views are looked up once per inflated row and
			// fetched from the tag afterwards.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.forum_post_item, null);
				holder.content = (WebView) convertView.findViewById(R.id.content);
				holder.creatime = (TextView) convertView.findViewById(R.id.creatime);
				holder.username = (TextView) convertView.findViewById(R.id.username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 设置WebView属性
			webFunctionSettings = holder.content.getSettings();
			webFunctionSettings.setAllowFileAccess(false);	// 禁止访问文件;
			webFunctionSettings.setBuiltInZoomControls(false); // 用于放大缩小网页;
			webFunctionSettings.setUseWideViewPort(false); // 设置为使用webview推荐的窗口
			webFunctionSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
			holder.username.setText(object.getUsername());	// 回复某条回帖人的名字;
			// getCreatime() must be a decimal epoch-millisecond string; otherwise Long.parseLong
			// throws NumberFormatException.
			holder.creatime.setText(FunctionUtil.timeFormat3(Long.parseLong(object.getCreatime())));// 时间;
			// The reply body goes through FunctionUtil.showExpression and is loaded as UTF-8 HTML
			// with no base URL.
			holder.content.loadDataWithBaseURL(null, FunctionUtil.showExpression(object.getContent()), "text/html", "utf-8", null);// 回复某条回帖的内容;
			return convertView;
		}
	}
	/**
	 * 重写ViewPager的状态监听事件;
	 */
	class GuidePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int position) {
			// On each page change the whole dot strip is redrawn with the new page selected, using
			// the same sizes as the first draw in onStart.
			po.setImageBitmap(drawPoint(3, position, mContext, R.drawable.dot_unselected, R.drawable.dot_selected, 25));
		}
	}
	
	/**
	 * 回复自定义的图片BaseAdapter;
	 */
	private class ImageViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ImageViewAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			// Counts come straight from the fragment's bitmapList, so the grid always reflects the
			// current attachments.
			return bitmapList.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell shows the bitmap at its position; the holder avoids repeating findViewById
			// on recycled cells.
			Bitmap btMap = bitmapList.get(position);
			ViewHolders holder = null;
			if (convertView == null) {
				holder = new ViewHolders();
				convertView = mInflater.inflate(R.layout.post_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolders) convertView.getTag();
			}
			holder.image.setImageBitmap(btMap);
			return convertView;
		}
	}
	
	/**
	 * 发布回复的异步任务类;
	 */
	private class PublishTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			// The button stays unclickable until the task ends or is cancelled, so one reply
			// cannot be sent twice at once.
			publish.setClickable(false);
			mMessagePu.setText(getString(R.string.post_prompt)); // 提示;
			progressDialogPu.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the publishing dialog cancels the send; onCancelled then restores
					// the button.
					publishTask.cancel(true);
				}
			});
			if (!progressDialogPu.isShowing()) {
				progressDialogPu.show();
			}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// The files list is sent as it is, so only images still attached at send time go with
			// the reply. isPost records the last outcome.
			isPost = QueryUtil.replyPost(ids, titles, content.getText().toString(), FunctionUtil.timeFormat3(System.currentTimeMillis()), files);
			return isPost;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			publish.setClickable(true);
			if (progressDialogPu != null && progressDialogPu.isShowing()) {
				progressDialogPu.dismiss();
				// On success the draft is cleared. Each attached bitmap is recycled before both
				// lists are emptied, which keeps bitmapList and files in step.
				if (result) {
					content.setText("");
					if (bitmapList != null && bitmapList.size() > 0) {
						for (int i = 0; i < bitmapList.size(); i++) {
							bitmapList.get(i).recycle();
						}
						linearLayout_imageView.setVisibility(View.GONE);
						System.gc();
						bitmapList.clear();
						files.clear();
					}
					// After a successful reply the list reloads from page 1, the same way
					// onRefresh does.
					curPage = 1;
					forumAll.clear();
					forumMainPost.notifyDataSetChanged();
					forumPostDataTask = new ForumPostDataTask();
					forumPostDataTask.execute(new String[] { ids, String.valueOf(curPage), String.valueOf(pageSize) });
					// 弹出温馨提示;
					Toast.makeText(mContext, R.string.postlist_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.postlist_failure, Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		protected void onCancelled() {
			// Only the button is restored here; the draft and the images remain for another
			// attempt.
			publish.setClickable(true);
		}
	}	
	
	/**
	 * Holds the three views of one reply row, so getView can rebind a recycled row without another
	 * lookup.
	 */
	private final class ViewHolder {
		private TextView	creatime;
		private WebView		content;
		private TextView	username;
	}
	
	private final class ViewHolders {
		private ImageView	image;
	}
	
	/**
	 * The most recently decoded image, which both image branches of onActivityResult overwrite.
	 * Each bitmap is also kept in bitmapList.
	 */
	private Bitmap	bitmap;

	private void removeBitmap() {
		// The bitmap is recycled and the field cleared only if one is held, so repeated calls do
		// nothing.
		if (bitmap != null) {
			System.gc();
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * 删除已添加图片的确认框;
	 */
	private void dialog_del(Context context, final int postion) {
		DeleteDialog.Builder builder = new DeleteDialog.Builder(mContext);
		builder.setMessage(R.string.post_del);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The same index is removed from both parallel lists so each bitmap stays paired
				// with its file.
				bitmapList.remove(postion);
				files.remove(postion);
				imageViewAdapter.notifyDataSetChanged(); 
				// When the last image is removed, the strip is hidden and the picture and photo
				// buttons can add images again.
				if (bitmapList == null || (bitmapList != null && bitmapList.size() == 0)) {
					linearLayout_imageView.setVisibility(View.GONE);	// 隐藏此布局;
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
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The fragment listens only to the attached-image grid; the emoji pages have their own
		// listeners. A tap there asks whether to remove that image.
		dialog_del(mContext, position);
	}
}
