/*
 * Shows a grid of information types fetched from the server and opens DataListActivity for the one
 * tapped. onActivityCreated builds the list and its adapter, binds them to the grid and starts
 * LoadDataTask. That task runs QueryUtil.queryInformationtyp off the UI thread, appends the result
 * to the list the adapter reads, then shows either the grid or the no-result text. refresh empties
 * that list and starts a fresh load. The host activity must be a MainActivityLoged, because
 * onAttach casts it and the adapter uses it for inflating rows and loading images.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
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
import com.brarolia.isptg.activity.DataListActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Informationtype;

import java.util.ArrayList;

/**
 * 数据下载fragment
 */
public class DataDownloadFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach; used as the context for rows, images, toasts and intents.
	 */
	private MainActivityLoged myActivity = null;// 父activity
	private View view;// mainView
	private GridView gridView;
	private LoadDataTask loadDataTask;// 异步加载数据
	/**
	 * The adapter holds this same list by reference. It is only cleared or appended to, and is
	 * replaced only in onActivityCreated, where a new adapter is built for the new list.
	 */
	private ArrayList<Informationtype> informationTypeList;
	private DataListAdapter dataListAdapter;
	private LoadSearchDataTask loadSearchDataTask;// 异步加载搜索内容
	private ProgressBar progressBar;
	private ImageLoader imageLoader;
	private TextView no_result;

	/**
	 * returns a new instance for this fragment.
	 */
	public static DataDownloadFragment newInstance() {
		final DataDownloadFragment newFragment = new DataDownloadFragment();
		final Bundle bundle = new Bundle();
		// An empty bundle still gives getArguments a non-null value.
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity throws ClassCastException here.
		myActivity = (MainActivityLoged) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached to the container here, because the fragment manager adds it.
		view = inflater.inflate(R.layout.data_download, container, false);
		gridView = (GridView) view.findViewById(R.id.gridView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		no_result = (TextView) view.findViewById(R.id.no_result);
		// Taps on grid items go to onItemClick.
		gridView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// StringUtil.dataRefresh is a process-wide flag; once a load completes it is false, so the
		// data loads once. A new instance of this fragment has no list and loads as well; a view made
		// again for this instance shows the list it has.
		if (StringUtil.dataRefresh || informationTypeList == null) {
			informationTypeList = new ArrayList<Informationtype>();
			dataListAdapter = new DataListAdapter(informationTypeList);
			// The adapter is bound before the task starts, so the rows appended in onPostExecute
			// appear once it calls notifyDataSetChanged.
			gridView.setAdapter(dataListAdapter);
			loadDataTask = new LoadDataTask();
			loadDataTask.execute();
		} else {
			// A new view from onCreateView gets the existing adapter, so the loaded rows show
			// again without a query.
			gridView.setAdapter(dataListAdapter);
		}
	}

	/**
	 * Clears the shared list before reloading so results are not appended twice; the grid is told
	 * at once, and a load still running is cancelled so that it appends nothing.
	 */
	public void refresh() {
		if (informationTypeList != null) {
			informationTypeList.clear();
			dataListAdapter.notifyDataSetChanged();
		}
		if (loadDataTask != null) {
			loadDataTask.cancel(true);
		}
		// A new task is made each time, because an AsyncTask can be executed only once.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {

		}
	}

	// 获取数据忙
	private class LoadDataTask extends

	AsyncTask<String, String, ArrayList<Informationtype>> {
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the progress bar can be shown directly.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Informationtype> doInBackground(String... arg0) {
			// This runs on a background thread. A null return is handled in onPostExecute as a
			// failure.
			return QueryUtil.queryInformationtyp();
		}

		@Override
		protected void onPostExecute(ArrayList<Informationtype> result) {
			progressBar.setVisibility(View.GONE);
			// The comparison with "" is always false for a list, so only a null result reaches the
			// else branch. Only a load that got the list clears the flag, so after a failed one
			// later views load on their own.
			if (result != null && !"".equals(result)) {
				StringUtil.dataRefresh = false;
				no_result.setVisibility(View.GONE);
				// Results are appended to the list rather than replacing it, so the adapter's
				// reference stays valid. For example, 4 results on an empty list give a size of 4,
				// and the grid is shown.
				informationTypeList.addAll(result);
				// A non-null but empty result leaves the size at 0, so the no-result text replaces
				// the grid.
				if (informationTypeList.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					dataListAdapter.notifyDataSetChanged();
				}
			} else {
				no_result.setVisibility(View.VISIBLE);
				// A null result shows the no-result text and a toast, and the flag stays set.
				FunctionUtil.showToast(myActivity);
			}
		}
	}

	/**
	 * Runs the same query and display steps as LoadDataTask, except that it leaves
	 * StringUtil.dataRefresh unchanged.
	 */
	private class LoadSearchDataTask extends

	AsyncTask<String, String, ArrayList<Informationtype>> {
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Informationtype> doInBackground(String... arg0) {
			return QueryUtil.queryInformationtyp();
		}

		@Override
		protected void onPostExecute(ArrayList<Informationtype> result) {
			progressBar.setVisibility(View.GONE);
			if (result != null && !"".equals(result)) {
				no_result.setVisibility(View.GONE);
				informationTypeList.addAll(result);
				if (informationTypeList.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					dataListAdapter.notifyDataSetChanged();
				}
			} else {
				no_result.setVisibility(View.VISIBLE);
				FunctionUtil.showToast(myActivity);
			}
		}
	}

	/**
	 * Reads the list passed to it directly, so appends to informationTypeList show after
	 * notifyDataSetChanged.
	 */
	private class DataListAdapter extends BaseAdapter {

		private ArrayList<Informationtype> list;

		public DataListAdapter(ArrayList<Informationtype> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			final Informationtype objectItem = list.get(position);

			LayoutInflater inflater = LayoutInflater.from(myActivity);
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the tag, which avoids repeating findViewById.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.data_download_item,
						null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(objectItem.getName());
			// The image URL is QueryUtil.IMAGEURL followed by the item's image value.
			imageLoader = ImageLoader.from(myActivity);
			imageLoader.DisplayImage(QueryUtil.IMAGEURL + objectItem.getImage(),
					holder.image);

			return convertView;
		}
	}

	private final class ViewHolder {
		private TextView text;
		private ImageView image;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The position indexes informationTypeList directly, because the adapter reads that same
		// list.
		Informationtype object = informationTypeList.get(position);
		Intent intent = new Intent(myActivity, DataListActivity.class);
		intent.putExtra("id", object.getId());
		intent.putExtra("titleName", object.getName());
		startActivity(intent);
	}

}
