/*
 * Shows a paged list of announcements loaded in the background, and opens a detail screen when a
 * row is tapped. The list object `announcement` is shared by reference with the adapter, so tasks
 * and refresh handlers change it in place and then notify the adapter. Each
 * AnnouncementListDataTask reads curPage when it runs, so callers set curPage before calling
 * execute. Its result either appends a page or shows the empty text, turns the footer on or off by
 * page size, and stops both pull indicators. The static flag StringUtil.announcementRefresh is set
 * before a detail screen opens and cleared after each load; it decides whether onResume rebuilds
 * and reloads the list.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.AnnouncementDetailActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Announcement;

import java.util.ArrayList;

public class AnnouncementFragment extends Fragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	
	private ArrayList<Announcement> announcement;//列表数据
	/**
	 * Pages are numbered from 1; onRefresh and onResume reset this to 1, and onLoadMore adds one.
	 */
	private int curPage=1;//当前页
	private int pageSize=10;//每页展示10条
    private View view;
	private XListView announcementList;//列表
	private TextView no_result;

	private AnnouncementListDataTask announcementListDataTask;
	private AnnouncementMainListAdapter announcementMainList;
	private ProgressBar progressBar;//进度条
	private MainActivityLoged myActivity=null;
 
	/**
	 * The arguments are an empty Bundle, and nothing in this class reads them.
	 */
	public static AnnouncementFragment newInstance() {
		AnnouncementFragment newFragment = new AnnouncementFragment();
		Bundle bundle = new Bundle();
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
    @Override  
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  
        // The cast throws ClassCastException if the host activity is not a MainActivityLoged; this
        // reference is the Context used for the adapter, the toast and the detail Intent.
        myActivity=(MainActivityLoged)activity;
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
    					Bundle savedInstanceState) {  
    	view=inflater.inflate(R.layout.announcement, container, false);
    	announcementList=(XListView) view.findViewById(R.id.listView);
		no_result=(TextView) view.findViewById(R.id.no_result);
		progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
		// Pull-to-load is enabled up front; after each result, onPostExecute turns it off or on
		// again depending on whether a full page arrived.
		announcementList.setPullLoadEnable(true);
		announcementList.setXListViewListener(this);
		announcementList.setOnItemClickListener(this);
    	return view;  
    }
    
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
    }  
	
	@Override  
    public void onResume() {  
        super.onResume(); 
        // A fresh list and adapter are built, and page 1 requested, only when the shared flag is
        // set; otherwise resuming keeps the rows already shown.
        if(StringUtil.announcementRefresh){
			announcement=new ArrayList<Announcement>();
			announcementMainList=new AnnouncementMainListAdapter(announcement,myActivity);
			announcementList.setAdapter(announcementMainList);
		    announcementListDataTask=new AnnouncementListDataTask();
		    curPage=1;
		    announcementListDataTask.execute("",String.valueOf(curPage),String.valueOf(pageSize));
        }
    }  
    
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}
	//刷新列表
	@Override
	public void onRefresh() {
		// Paging restarts at page 1 and the shared list is emptied in place, so the adapter, which
		// holds the same list, shows empty until results arrive; a load-more still pending is
		// cancelled, or it would append its page too.
		curPage=1;
		if(announcementListDataTask!=null){
			announcementListDataTask.cancel(true);
		}
		if(announcement!=null){
			announcement.clear();
		}
		if(announcementMainList!=null){
			announcementMainList.notifyDataSetChanged();
		}
	    announcementListDataTask=new AnnouncementListDataTask();
	    announcementListDataTask.execute("",String.valueOf(curPage),String.valueOf(pageSize));
	}
	//加载更多
	@Override
	public void onLoadMore() {
		// The page number advances before the task starts because doInBackground reads curPage,
		// not the execute arguments; e.g. from page 2 this requests page 3.
		curPage++;
		announcementListDataTask=new AnnouncementListDataTask();
		announcementListDataTask.execute("",String.valueOf(curPage),String.valueOf(pageSize));
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Set before leaving so that onResume reloads page 1 when the user comes back from the
		// detail screen.
		StringUtil.announcementRefresh=true;
		// Click positions run one ahead of list indices here: position 1 maps to announcement
		// index 0.
		Announcement announcementObject=announcement.get(position-1);
		Intent intent = new Intent();
		intent.setClass(myActivity, AnnouncementDetailActivity.class);
		intent.putExtra("antId", announcementObject.getId());
		intent.putExtra("antTitle", announcementObject.getTittle());
		startActivity(intent);
	}
	
 	  /**  
     * 获取公告信息 
     */
    private class AnnouncementListDataTask extends AsyncTask<String,String,ArrayList<Announcement>>{
           	
			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			//异步加载数据
			@Override
			protected ArrayList<Announcement> doInBackground(String... params) {
				// The execute arguments are not read: the search text is empty and the page comes
				// from the fields, so curPage must already hold the wanted page when the task
				// runs.
				return QueryUtil.queryAnnouncements("",curPage,pageSize);
			}
			
			//加载进度
			@Override
			protected void onProgressUpdate(String... progresses) {
				announcementList.setAdapter(announcementMainList);
			}
			
			//加载结果
			@Override
			protected void onPostExecute(ArrayList<Announcement> result) {
				// Cleared on every finish, success or not, so later onResume calls keep the
				// current rows until a detail screen sets the flag again.
				StringUtil.announcementRefresh=false;
				progressBar.setVisibility(View.GONE);
				if(result!=null&&!"".equals(result)){
					// A short page means there is no more data: with pageSize 10, a result of 7
					// rows hides the footer and stops load-more, while exactly 10 rows keep it on.
					if(result.size()<pageSize){
						announcementList.hideFootView();
						announcementList.setIsLoad(false);
					}else{
						announcementList.showFootView();
						announcementList.setIsLoad(true);
					}
					// Appending rather than replacing is what lets load-more grow the list;
					// refresh and onResume empty the list before asking for page 1.
					announcement.addAll(result);
					// Checked after appending, so an empty later page still leaves the earlier
					// rows visible.
					if(announcement.size()==0){
						no_result.setVisibility(View.VISIBLE);
						announcementList.setVisibility(View.GONE);
					}else{
						no_result.setVisibility(View.GONE);
						announcementList.setVisibility(View.VISIBLE);
						announcementMainList.notifyDataSetChanged();
					}
				}else{
					// A null result shows the empty text and a toast, but any rows already loaded
					// stay in the list.
					no_result.setVisibility(View.VISIBLE);
					announcementList.hideFootView();
					FunctionUtil.showToast(myActivity);
				}
				// Runs on every path, so the pull header or load footer stops spinning whichever
				// gesture started the task.
				onLoad();
			}	
			
			@Override
			protected void onCancelled() {
			}
		}
    	
    
    private class AnnouncementMainListAdapter extends BaseAdapter{
   	 private ArrayList<Announcement> list;
   	 private LayoutInflater mInflater;
   	 public AnnouncementMainListAdapter(ArrayList<Announcement> list,Context context) { 
   		  // Keeps the caller's list object rather than a copy, so changes the fragment makes
   		  // appear after notifyDataSetChanged.
   		  this.list=list;
          this.mInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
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
   		 ViewHolder holder=null; 
   		 Announcement object=list.get(position);
   		 if (convertView==null) { 
             holder=new ViewHolder(); 
             // Rows are inflated once and then reused; the ViewHolder kept in the tag saves
             // repeated findViewById calls on recycled views.
             convertView=mInflater.inflate(R.layout.announcement_item, null);
             holder.thumbnail=(TextView)convertView.findViewById(R.id.thumbnail); 
             holder.num=(TextView)convertView.findViewById(R.id.num); 
             holder.time=(TextView)convertView.findViewById(R.id.time); 
            
             convertView.setTag(holder); 

         }else{ 
        	 holder=(ViewHolder)convertView.getTag(); 
         } 
   		 holder.thumbnail.setText(object.getTittle());
		 // creatime is parsed with Long.parseLong, which throws NumberFormatException for a
		 // non-numeric or null string.
		 holder.time.setText(FunctionUtil.timeFormat1(Long.parseLong(object.getCreatime())));
		 holder.num.setText(object.getPostnumber());
         return convertView; 
   	 } 
   	}

     private final class ViewHolder{ 
    	 private TextView thumbnail;//标题
         private TextView time;//时间
         private TextView num;
     } 
     
     private void onLoad() {
		announcementList.stopRefresh();
		announcementList.stopLoadMore();		
	}
	
		
}
