/*
 * Shows a grid of forum types from the server and opens ForumListActivity for the one tapped.
 * onCreate makes the image loader, the adapter and an empty list. onActivityCreated starts
 * ForumDataTask only while StringUtil.forumRefresh is set, and refresh empties the list and starts
 * the task again. The task hides the grid while it loads. On a non-empty result it replaces the
 * list field, which the adapter reads directly, and binds the adapter to the grid. The host must
 * be a MainActivityLoged.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.ForumListActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Forumtype;

import java.util.ArrayList;

/**
 * 智库fragment
 */
public class ForumFragment extends Fragment implements AdapterView.OnItemClickListener{

	private MainActivityLoged myActivity = null;// 父activity
	private View view;// mainView
	private ForumDataTask forumDataTask;
	private GridView gridview;
	/**
	 * The adapter and onItemClick read this field on every call, so assigning a new list changes
	 * what the grid shows.
	 */
	private ArrayList<Forumtype> forumtypelist;
	private ProgressBar progressBar;
	private ImageAdapter imageAdapter;
	private TextView no_result;
	private ImageLoader imageLoader;

	/**
	 * returns a new instance for this fragment.
	 */
	public static ForumFragment newInstance() {
		return new ForumFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreate depends on this value, and onAttach always runs before it.
		myActivity = (MainActivityLoged) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment, so the adapter's rows share one loader.
		imageLoader = ImageLoader.from(myActivity);
		imageAdapter = new ImageAdapter(myActivity);
		forumtypelist = new ArrayList<Forumtype>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.forum_main, container, false);
		gridview = (GridView) view.findViewById(R.id.gridView);
		no_result = (TextView) view.findViewById(R.id.no_result);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Taps on grid items go to onItemClick.
		gridview.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// StringUtil.forumRefresh is process-wide; once a load has finished, it does not load again.
		// MainActivityLoged keeps every page alive, so this view stays filled.
		if (StringUtil.forumRefresh) {
			forumDataTask = new ForumDataTask();
			forumDataTask.execute();
		}
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		if (forumtypelist != null) {
			forumtypelist.clear();
			// Notifying right away empties the grid before the new load starts.
			imageAdapter.notifyDataSetChanged();
		}
		// A new task each time, because an AsyncTask can be executed only once.
		forumDataTask = new ForumDataTask();
		forumDataTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 获取服务器数据
	 * 
	 *
	 */
	private class ForumDataTask extends
			AsyncTask<String, String, ArrayList<Forumtype>> {
		@Override
		protected void onPreExecute() {
			// The grid stays hidden until onPostExecute shows it again.
			gridview.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Forumtype> doInBackground(String... arg0) {
			// The list the adapter reads is replaced on the UI thread, and only by a result.
			return QueryUtil.queryForumtypes();
		}

		@Override
		protected void onPostExecute(ArrayList<Forumtype> result) {
			gridview.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The flag is cleared even on failure, so onActivityCreated won't retry a failed load.
			// Only refresh loads again.
			StringUtil.forumRefresh = false;
			// An empty list shows the no-result message, as a failed query does.
			if (result != null && !"".equals(result) && result.size() > 0) {
				// The field now points at the result. For example, 5 types give getCount 5 once
				// the adapter is bound.
				forumtypelist = result;
				no_result.setVisibility(View.GONE);
				// Binding the adapter makes the grid ask it for counts and views again.
				gridview.setAdapter(imageAdapter);
			} else {
				no_result.setVisibility(View.VISIBLE);
				FunctionUtil.showToast(myActivity);
			}
		}
	}

	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return forumtypelist.size();
		}

		public Object getItem(int position) {
			// getItem and getItemId return no real data. onItemClick looks items up by position in
			// forumtypelist instead.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Forumtype forumtype = forumtypelist.get(position);
			// A recycled row keeps its ViewHolder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.forum_main_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView);
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image URL is QueryUtil.IMAGEURL followed by the type's image value.
			imageLoader.DisplayImage(QueryUtil.IMAGEURL+forumtype.getImage(), holder.image);
			holder.title.setText(forumtype.getName());
			return convertView;
		}

		private final class ViewHolder {
			private TextView title;
			private ImageView image;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		final Intent intent = new Intent();
		intent.setClass(myActivity,
				ForumListActivity.class);
		// The tapped type's name and id go under the keys "name" and "id".
		intent.putExtra("name", forumtypelist.get(position).getName());
		intent.putExtra("id", forumtypelist.get(position).getId());

		startActivity(intent);
	}
}
