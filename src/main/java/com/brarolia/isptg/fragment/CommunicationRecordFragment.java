/*
 * Shows the address book as department groups with contacts as children; it loads the book in the
 * background, searches it by keyword and opens a detail popup for a tapped contact. `contacts` is
 * the only data store: the adapter reads it directly by group and child index, and both load tasks
 * clear or append to it on the UI thread before notifying the adapter. A full load runs on
 * creation when needed and on refresh. A search or onLoadMore fetches by keyword one page at a
 * time, merging a department split across two pages into one group. Buttons inside the popup
 * report to the same onClick as the search button, which dials, opens messaging or closes the
 * popup using the numbers shown in it.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Addressbook;
import com.brarolia.isptg.vo.Contacts;

import java.util.ArrayList;

public class CommunicationRecordFragment extends Fragment implements View.OnClickListener,ExpandableListView.OnChildClickListener{
	
	/**
	 * Each Addressbook is one department group holding its Contacts; the adapter indexes it first
	 * by group, then by child.
	 */
	private ArrayList<Addressbook> contacts;//列表数据
	private ExpandableListView contactsList;//列表
	private ExpandableAdapter mExpandableAdapter;
	private TextView no_result;
	private ContactsListDataTask contactsListDataTask;//通讯录列表任务
	private ContactsSearchListDataTask contactsSearchListDataTask;//通讯录查询列表任务
	private ProgressBar progressBar;//进度条
	private MainActivityLoged myActivity = null;
	private LayoutInflater mInflater;
	
	private View main_view;//主视图
	/** 查询 **/
	private EditText searchText;
	private ImageView searchBtn;
	private String searchKey;
	/**
	 * False while a search task is outstanding, and true again once its result has been handled.
	 */
	private boolean searchFlag = true;
	
	/**弹出框**/
	private PopupWindow contactPopup = null;
	private LayoutInflater inflater;
	private View popupWindow_view;
	private TextView name_title;
	private ImageButton close_btn;
	private TextView name_pop;
	private TextView department_pop;
	private TextView address;
	private TextView mobile_tel;
	private TextView fixed_tel;
	private ImageView mobiel_tel_image;
	private ImageView mobiel_tel_message;
	private ImageView fixed_tel_image;
	
	private int curPage = 1;
	/**
	 * Pages hold 100 rows; both tasks read curPage and pageSize when they run rather than
	 * receiving them as arguments.
	 */
	private int pageSize = 100;
	
	public static CommunicationRecordFragment newInstance() {
		CommunicationRecordFragment newFragment = new CommunicationRecordFragment();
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
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) { 
        // The adapter inflates rows with this inflater, so it must be set before the adapter
        // draws; it is, because the adapter is only built in onActivityCreated.
        mInflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        main_view = inflater.inflate(R.layout.contacts_main, null, false);
        contactsList = (ExpandableListView) main_view.findViewById(R.id.listView);
        no_result = (TextView) main_view.findViewById(R.id.no_result);
        searchText = (EditText) main_view.findViewById(R.id.searchText);
        progressBar = (ProgressBar) main_view.findViewById(R.id.progressBar);
        
        searchBtn = (ImageView) main_view.findViewById(R.id.searchBtn);
        
        searchBtn.setOnClickListener(this);
        contactsList.setOnChildClickListener(this);
        return main_view;  
    }


	@Override
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);
		// The list and adapter are created and loaded when StringUtil.contactsRefresh is set, and
		// also when this fragment has none yet (its first view after another screen cleared the
		// flag), so the search button always finds them.
		if(StringUtil.contactsRefresh || contacts == null){
			contacts = new ArrayList<Addressbook>();
			mExpandableAdapter = new ExpandableAdapter();
			contactsList.setAdapter(mExpandableAdapter);
			contactsListDataTask = new ContactsListDataTask();
			contactsListDataTask.execute();
		}
    }
	
	//刷新
	public void refresh() {
		// Does not change curPage, so the task's onPreExecute clears the list again only when
		// curPage is 1.
		if(contacts!=null){
			contacts.clear();
		}
		contactsListDataTask = new ContactsListDataTask();
		contactsListDataTask.execute();
	}


	@Override
    public void onDestroy() {
        super.onDestroy();	
    }
	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();  
		switch (v.getId()) {
		/** 搜索按钮 **/
		case R.id.searchBtn:
			// A visible progress bar means a load is running, so a search does not start while
			// such a load is shown.
			if(progressBar.getVisibility()==View.GONE){
				FunctionUtil.inputManager(myActivity,searchText);
				searchKey = searchText.getText().toString().trim();
				searchFlag = false;
				// Clearing and notifying first empties the screen at once, and the search restarts
				// at page 1.
				contacts.clear();
				mExpandableAdapter.notifyDataSetChanged();
				curPage = 1;
				contactsSearchListDataTask = new ContactsSearchListDataTask();
				contactsSearchListDataTask.execute(searchKey);
			}
			break;

		/** 弹出框电话图标 **/
		case R.id.fixed_tel_image:
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// the number is the text of the popup field, so these cases work only after
			// onChildClick has built the popup.
			Uri telUri_1= Uri.parse("tel:"+ fixed_tel.getText().toString());
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(telUri_1);
			startActivity(intent);
			break;
		case R.id.mobiel_tel_image:
			Uri telUri_2= Uri.parse("tel:"+ mobile_tel.getText().toString());
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(telUri_2);
			startActivity(intent);
			break;
		/** 弹出框短信图标 **/
		case R.id.mobiel_tel_message:
			// An smsto: Uri with ACTION_SENDTO opens a messaging app addressed to the mobile
			// number shown in the popup.
			Uri smsToUri = Uri.parse("smsto:"+mobile_tel.getText().toString());
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(smsToUri);
			startActivity(intent);
			break;
		/** 弹出框关闭按钮 **/
		case R.id.close_btn:
			contactPopup.dismiss();
			break;
		default:
			break;
		}
		
	}

	/** 获取通讯录列表信息 **/
	private class ContactsListDataTask extends
			AsyncTask<String, String, ArrayList<Addressbook>> {

		@Override
		protected void onPreExecute() {
			// A page-1 load starts from an empty list even if earlier rows remain.
			if(curPage == 1){
				contacts.clear();
			}
            progressBar.setVisibility(View.VISIBLE);
		}

		// 异步加载数据
		@Override
		protected ArrayList<Addressbook> doInBackground(String... params) {
			// Runs off the UI thread and reads curPage and pageSize from the fragment; the execute
			// arguments are unused.
			return QueryUtil.queryAddressBook(curPage, pageSize);
		}

		// 加载进度
		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		// 加载结果
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(ArrayList<Addressbook> result) {
			// Cleared on any finish, so onActivityCreated skips reloading while this fragment
			// still holds its list.
			StringUtil.contactsRefresh = false;
			progressBar.setVisibility(View.GONE);
			if (result == null || "".equals(result)) {
				no_result.setVisibility(View.VISIBLE);
				FunctionUtil.showToast(myActivity);
			} else {
				contacts.addAll(result);
				if (contacts.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					contactsList.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					contactsList.setVisibility(View.VISIBLE);
					// Only group 0 is expanded here; the other groups keep their current state.
					contactsList.expandGroup(0);
					mExpandableAdapter.notifyDataSetChanged();
				}
			}
			
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**  
     * 加载更多  
     */ 
	public void onLoadMore() {
		
		curPage++;
		// Uses the text now in the box, which may differ from the key used for earlier pages if
		// the user has edited it.
		searchKey = searchText.getText().toString().trim();
		searchFlag = false;
		contactsSearchListDataTask = new ContactsSearchListDataTask();
		contactsSearchListDataTask.execute(searchKey);
	}
	
	/** 通讯录查询列表 **/
	private class ContactsSearchListDataTask extends	AsyncTask<String, String, ArrayList<Addressbook>> {

		@Override
		protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
		}

		// 异步加载数据
		@Override
		protected ArrayList<Addressbook> doInBackground(String... params) {
			// params[0] is the trimmed search key passed to execute.
			return QueryUtil.searchAddressBook(params[0], curPage, pageSize);
		}

		// 加载进度
		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		// 加载结果
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(ArrayList<Addressbook> result) {
			progressBar.setVisibility(View.GONE);
			if (result == null || "".equals(result)) {
				no_result.setVisibility(View.VISIBLE);
				FunctionUtil.showToast(myActivity);
			} else{
				int size = contacts.size();
				// 新一页的第一个部门与已有最后一个部门相同时合并
				if (size > 0 && result.size() > 0) {
					if (contacts.get(size -1).getDepartment().equals(result.get(0).getDepartment())) {
						contacts.get(size -1).getContacts().addAll(result.get(0).getContacts());
						result.remove(0);
					}
				}
				contacts.addAll(result);
				if (contacts.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					contactsList.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					contactsList.setVisibility(View.VISIBLE);
					contactsList.expandGroup(0);
					mExpandableAdapter.notifyDataSetChanged();
				}
			}
			
			searchFlag = true;
		}

		@Override
		protected void onCancelled() {
		}
	}

	
	private class ExpandableAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder = null;  
	        if (convertView==null) {  
	        	childViewHolder = new ChildViewHolder();  
	            convertView = mInflater.inflate(R.layout.contacts_child_item, null);
	            childViewHolder.name =(TextView)convertView.findViewById(R.id.name); 
	            childViewHolder.part =(TextView)convertView.findViewById(R.id.part);
	            convertView.setTag(childViewHolder);
	        }else{  
	        	childViewHolder=(ChildViewHolder)convertView.getTag();
	        } 
	        // Each child row shows the contact's name and cell phone number, read straight from
	        // `contacts` at the group and child index.
	        childViewHolder.name.setText(contacts.get(groupPosition).getContacts().get(childPosition).getName());
	        childViewHolder.part.setText(contacts.get(groupPosition).getContacts().get(childPosition).getCellphone());
	        return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions within a group, so they do not stay the same across reloads; this
			// matches hasStableIds returning false.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return contacts.get(groupPosition).getContacts().size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the contact's id, not the Contacts object.
			return contacts.get(groupPosition).getContacts().get(childPosition).getId();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupViewHolder groupViewHolder = null;  
	        if (convertView==null) {  
	        	groupViewHolder = new GroupViewHolder();  
	            convertView=mInflater.inflate(R.layout.contacts_parent_item, null);
	            groupViewHolder.department=(TextView)convertView.findViewById(R.id.department); 
	            
	            convertView.setTag(groupViewHolder); 
	        }else{  
	        	groupViewHolder=(GroupViewHolder)convertView.getTag(); 
	        } 
	        // getGroup yields the department, so the header text is that value's toString().
	        groupViewHolder.department.setText(getGroup(groupPosition).toString());
	        return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) {  
	        return groupPosition;  
	    }  
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for onChildClick to be delivered.
			return true;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return contacts.get(groupPosition).getDepartment();
		}

		@Override
		public int getGroupCount() {
			return contacts.size();
		}
		
		
	}
	
	 private class GroupViewHolder{
		 TextView department;//部门
	 }
	 
	 private class ChildViewHolder{
		 TextView name;//姓名
		 TextView part;
	 }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// A new popup is built only when none is showing, so a second tap while one is open does
		// nothing.
		if(contactPopup==null||(contactPopup!=null&&contactPopup.isShowing()==false)){
			FunctionUtil.inputManager(myActivity,searchText);
			Contacts contact = contacts.get(groupPosition).getContacts().get(childPosition);
			// The popup view and its fields are rebuilt on every open, replacing the fields that
			// onClick reads the numbers from.
			inflater = LayoutInflater.from(myActivity);
			popupWindow_view = inflater.inflate(R.layout.contacts_detail,
					null, false);
			name_title = (TextView) popupWindow_view.findViewById(R.id.name_title);
			name_pop = (TextView) popupWindow_view.findViewById(R.id.name_pop);
			department_pop = (TextView) popupWindow_view
					.findViewById(R.id.department_pop);
			address = (TextView) popupWindow_view.findViewById(R.id.address);
			mobile_tel = (TextView) popupWindow_view.findViewById(R.id.mobile_tel);
			fixed_tel = (TextView) popupWindow_view.findViewById(R.id.fixed_tel);

			close_btn = (ImageButton) popupWindow_view.findViewById(R.id.close_btn);
			mobiel_tel_image = (ImageView) popupWindow_view
					.findViewById(R.id.mobiel_tel_image);
			mobiel_tel_message = (ImageView) popupWindow_view
					.findViewById(R.id.mobiel_tel_message);
			fixed_tel_image = (ImageView) popupWindow_view
					.findViewById(R.id.fixed_tel_image);
			
			close_btn.setOnClickListener(this);
			mobiel_tel_image.setOnClickListener(this);
			mobiel_tel_message.setOnClickListener(this);
			fixed_tel_image.setOnClickListener(this);
			
			name_title.setText(contact.getName());
			name_pop.setText(contact.getName());
			department_pop.setText(contact.getDepartment());
			address.setText(contact.getHomeaddress());
			mobile_tel.setText(contact.getCellphone());
			fixed_tel.setText(contact.getTelephone());
			// The popup fills the screen, takes focus and is centred over the main view; the
			// ColorDrawable with value 0 gives it a fully transparent background.
			contactPopup = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
			contactPopup.setOutsideTouchable(false);
			contactPopup.setBackgroundDrawable(new ColorDrawable(0));
			contactPopup.update();
			contactPopup.showAtLocation(main_view, Gravity.CENTER, 0, 0);
		}
		// Returning false leaves the click unconsumed by this listener.
		return false;
	}
}
