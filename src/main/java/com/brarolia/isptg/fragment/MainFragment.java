/*
 * Home screen fragment that shows a focus news carousel with dot indicators and title above a list
 * of news columns. When StringUtil.mainRefresh is set, MainDataTask fetches both lists in the
 * background, stores them in fields and clears the flag. Otherwise the fields already held are
 * shown again, so a rebuilt view reuses earlier data. Tapping a carousel page opens the news
 * detail screen, and tapping a column opens the mailbox or that column's news list.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.MailBoxActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.NewsMainActivity;
import com.brarolia.isptg.activity.NewsMainDetailActivity;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.CustomerViewPager;
import com.brarolia.isptg.vo.FocusNew;
import com.brarolia.isptg.vo.Informationtype;

import java.util.ArrayList;

/**
 * 首页fragment：焦点新闻图片轮播 + 新闻栏目列表
 */
public class MainFragment extends Fragment implements AdapterView.OnItemClickListener {

	private MainActivityLoged myActivity = null;// 父activity
	private View view;// mainView
	private CustomerViewPager viewPager;// 焦点新闻图片
	private LinearLayout viewGroup;// 圆点
	private TextView viewpage_title;// 焦点新闻标题
	private ListView list_news;// 新闻栏目
	private MainDataTask mainDataTask;
	private ImageLoader imageLoader;
	private ArrayList<FocusNew> focusNews;
	private ArrayList<Informationtype> newsTypes;
	/** 焦点新闻条数 */
	private int focusSize = 5;

	/**
	 * returns a new instance for this fragment.
	 */
	public static MainFragment newInstance() {
		final MainFragment newFragment = new MainFragment();
		newFragment.setArguments(new Bundle());
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivityLoged, and every later use of myActivity
		// depends on this having run.
		myActivity = (MainActivityLoged) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach runs before onCreate, so myActivity is already set here.
		imageLoader = ImageLoader.from(myActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_main, container, false);
		viewPager = (CustomerViewPager) view.findViewById(R.id.viewPager);
		viewGroup = (LinearLayout) view.findViewById(R.id.viewGroup);
		viewpage_title = (TextView) view.findViewById(R.id.viewpage_title);
		list_news = (ListView) view.findViewById(R.id.list_news);
		list_news.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// UpdateApk.notUpdate sets the flag before starting the main screen; onPostExecute clears
		// it, so later view rebuilds show what the fields hold.
		if (StringUtil.mainRefresh) {
			mainDataTask = new MainDataTask();
			mainDataTask.execute();
		} else {
			// 页面重建时显示已取到的数据
			showFocusNews();
			// If this fragment instance never fetched, both fields are null and both show methods
			// do nothing.
			showNewsTypes();
		}
	}

	/**
	 * 获取焦点新闻和新闻栏目
	 */
	private class MainDataTask extends AsyncTask<String, String, ArrayList<Informationtype>> {

		private ArrayList<FocusNew> focusResult;

		@Override
		protected ArrayList<Informationtype> doInBackground(String... params) {
			// Both queries run in sequence on one background thread, and either may come back null
			// without affecting the other.
			focusResult = QueryUtil.queryIndexList(1, focusSize);
			return QueryUtil.queryNewsTypes();
		}

		@Override
		protected void onPostExecute(ArrayList<Informationtype> result) {
			// The flag is cleared even when a query failed, so a rebuilt view does not retry.
			StringUtil.mainRefresh = false;
			if (focusResult != null) {
				focusNews = focusResult;
				showFocusNews();
			}
			if (result != null) {
				newsTypes = result;
				showNewsTypes();
			}
			// One toast covers the failure of either query or both.
			if (focusResult == null || result == null) {
				FunctionUtil.showToast(myActivity);
			}
		}
	}

	/**
	 * 焦点新闻轮播：每条一张图片，一个圆点
	 */
	private void showFocusNews() {
		if (focusNews == null) {
			return;
		}
		final ArrayList<ImageView> pages = new ArrayList<ImageView>();
		final ArrayList<ImageView> dots = new ArrayList<ImageView>();
		// Old dots are removed first, so calling this again does not duplicate the indicators.
		viewGroup.removeAllViews();
		for (int i = 0; i < focusNews.size(); i++) {
			final FocusNew focusNew = focusNews.get(i);
			ImageView imageView = new ImageView(myActivity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Image URLs are QueryUtil.IMAGEURL plus the item's image path.
			imageLoader.DisplayImage(QueryUtil.IMAGEURL + focusNew.getImage(), imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 焦点新闻详情，关闭后进入焦点新闻列表
					Intent intent = new Intent(myActivity, NewsMainDetailActivity.class);
					// isIndex and the title tell the detail screen it was opened from the focus
					// carousel.
					intent.putExtra("id", focusNew.getId());
					intent.putExtra("titleName", "焦点新闻");
					intent.putExtra("isIndex", true);
					startActivity(intent);
				}
			});
			pages.add(imageView);

			ImageView dot = new ImageView(myActivity);
			dot.setPadding(4, 0, 4, 0);
			// The first dot starts selected to match the first page shown.
			dot.setImageResource(i == 0 ? R.drawable.dot_selected : R.drawable.dot_unselected);
			dots.add(dot);
			viewGroup.addView(dot);
		}
		// An empty list gives a blank title and no pages.
		viewpage_title.setText(focusNews.isEmpty() ? "" : focusNews.get(0).getTittle());

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page object is its own ImageView, so identity comparison is enough.
				return arg0 == arg1;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each position has one fixed ImageView, which is added on instantiate and removed
				// on destroy.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// pages, dots and focusNews are built in the same loop, so one position indexes
				// all three.
				viewpage_title.setText(focusNews.get(position).getTittle());
				for (int i = 0; i < dots.size(); i++) {
					dots.get(i).setImageResource(i == position ? R.drawable.dot_selected
							: R.drawable.dot_unselected);
				}
			}
		});
	}

	private void showNewsTypes() {
		if (newsTypes != null) {
			// The adapter reads the newsTypes field directly instead of taking a copy.
			list_news.setAdapter(new NewsTypeAdapter(myActivity));
		}
	}

	private class NewsTypeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public NewsTypeAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return newsTypes.size();
		}

		public Object getItem(int position) {
			return newsTypes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the ViewHolder tag, so findViewById runs only for newly
			// inflated rows.
			Informationtype type = newsTypes.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.news_list_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.news_image);
				holder.text = (TextView) convertView.findViewById(R.id.news_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(type.getName());
			// DisplayImage tags the view with the URL, so a recycled row does not show the
			// previous row's late image.
			imageLoader.DisplayImage(QueryUtil.IMAGEURL + type.getImage(), holder.image);
			return convertView;
		}

		private final class ViewHolder {
			private ImageView image;
			private TextView text;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The list has no header, so the click position indexes newsTypes directly.
		Informationtype type = newsTypes.get(position);
		Intent intent = new Intent();
		// 书记信箱条目进入信箱，其余进入新闻列表
		if (StringUtil.SECIRITY_EMAIL.equals(type.getName())) {
			intent.setClass(myActivity, MailBoxActivity.class);
		} else {
			intent.setClass(myActivity, NewsMainActivity.class);
			// Only the news list gets the column id and name; the mailbox screen needs neither.
			intent.putExtra("id", type.getId());
			intent.putExtra("name", type.getName());
		}
		startActivity(intent);
	}
}
