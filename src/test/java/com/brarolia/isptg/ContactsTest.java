package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.SystemSettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The address book: departments with their contacts, a contact's card, and search. */
public class ContactsTest extends PortalTest {

	private MainActivityLoged main;
	private View page;
	private ExpandableListView list;

	/**
	 * Sets the fields that groups() and search() read, so it runs before them. When another main
	 * screen is opened, the fields have to be looked up again, as the settings test does.
	 */
	private void openContacts() throws Exception {
		login("zhangwei", "zw2024");
		main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.contacts).performClick();
		page = page(main, R.id.vPager, 3);
		list = (ExpandableListView) page.findViewById(R.id.listView);
	}

	@Test
	public void departmentsAndContactCard() throws Exception {
		openContacts();
		waitFor(groups(5));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("区委办公室", adapter.getGroup(0));
		assertEquals("城西社区党支部", adapter.getGroup(4));
		assertTrue(list.isGroupExpanded(0));
		// With group 0 expanded and holding three contacts, the header is at flat position 0 and
		// its children are at 1 to 3. The tap below on position 3 therefore reaches the group's
		// third contact.
		assertEquals(3, adapter.getChildrenCount(0));

		// 第一个部门的第三人: 周明
		tap(list, 3);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View card = popup.getContentView();
		assertEquals("周明", ((TextView) card.findViewById(R.id.name_pop)).getText().toString());
		assertEquals("区委办公室", ((TextView) card.findViewById(R.id.department_pop)).getText().toString());
		assertEquals("城西区新华路45号", ((TextView) card.findViewById(R.id.address)).getText().toString());
		card.findViewById(R.id.mobiel_tel_image).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000003", dial.getDataString());
		card.findViewById(R.id.mobiel_tel_message).performClick();
		assertEquals("smsto:13800000003", shadowOf(main).getNextStartedActivity().getDataString());
		card.findViewById(R.id.close_btn).performClick();
		assertFalse(popup.isShowing());
	}

	/** The list and search page 100 contacts at a time; a department cut by the page end is joined on load-more. */
	@Test
	public void searchJoinsDepartmentAcrossPages() throws Exception {
		// Adds 97 contacts to the second department, which already has 4, giving 101. Group 0 has
		// 3 contacts, so a page of 100 ends after 97 of that department's members. Load-more must
		// append the remaining 4 to the same group rather than open a second group with the same
		// name.
		synchronized (server) {
			JSONArray staff = server.data().getJSONArray("addressbook").getJSONObject(1)
					.getJSONArray("contacts");
			for (int i = 0; i < 97; i++) {
				staff.put(new JSONObject().put("id", "x" + i).put("name", "干事" + i)
						.put("cellphone", "139" + (10000000 + i)));
			}
		}
		openContacts();
		waitFor(groups(2));
		main.findViewById(R.id.load_more).performClick();
		waitFor(groups(5));
		assertEquals(101, list.getExpandableListAdapter().getChildrenCount(1));
		// An empty key restarts the list from its first page, so the same page cut is checked on
		// the search path: 97 children first, then 101 after load-more.
		search("");
		waitFor(groups(2));
		assertEquals(97, list.getExpandableListAdapter().getChildrenCount(1));
		main.findViewById(R.id.load_more).performClick();
		waitFor(groups(5));
		assertEquals("区委组织部", list.getExpandableListAdapter().getGroup(1));
		assertEquals(101, list.getExpandableListAdapter().getChildrenCount(1));
		assertEquals("区委宣传部", list.getExpandableListAdapter().getGroup(2));

		search("孙丽");
		waitFor(groups(1));
		assertEquals("区委办公室", list.getExpandableListAdapter().getGroup(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

		// A key that matches nobody leaves zero groups and shows the no_result view.
		search("无此人");
		waitFor(groups(0));
		assertEquals(View.VISIBLE, page.findViewById(R.id.no_result).getVisibility());
	}

	/** A name "null" shows blank; back from settings, the new main screen's address book loads and searches. */
	@Test
	public void blankNameAndContactsAgainAfterSettings() throws Exception {
		// Appends a contact whose name is the literal string "null" to the fifth department,
		// making it the last child of group 4.
		synchronized (server) {
			server.data().getJSONArray("addressbook").getJSONObject(4).getJSONArray("contacts")
					.put(new JSONObject().put("id", "n1").put("name", "null"));
		}
		openContacts();
		waitFor(groups(5));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Passing a null convertView makes the adapter build a fresh row for that child, so it can
		// be checked without scrolling the list.
		View child = adapter.getChildView(4, adapter.getChildrenCount(4) - 1, true, null, list);
		assertEquals("", ((TextView) child.findViewById(R.id.name)).getText().toString());

		main.findViewById(R.id.system_setting_btn).performClick();
		SystemSettingActivity settings = next(main, SystemSettingActivity.class);
		settings.findViewById(R.id.system_setting_back).performClick();
		// Back from settings, a new MainActivityLoged is started. The contacts page and list are
		// therefore looked up again on it, because the old fields still refer to the first
		// screen's views.
		main = next(settings, MainActivityLoged.class);
		main.findViewById(R.id.contacts).performClick();
		page = page(main, R.id.vPager, 3);
		list = (ExpandableListView) page.findViewById(R.id.listView);
		waitFor(groups(5));
		search("孙丽");
		waitFor(groups(1));
	}

	/**
	 * Waits until the progress bar is gone before typing, so a new search does not overlap a
	 * running load. Callers then wait on groups() for the result.
	 */
	private void search(String key) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
		((EditText) page.findViewById(R.id.searchText)).setText(key);
		page.findViewById(R.id.searchBtn).performClick();
	}

	/**
	 * True only once loading has finished and the adapter shows exactly n groups. n of 0 is used
	 * for a search without matches.
	 */
	private Callable<Boolean> groups(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.progressBar).getVisibility() == View.GONE
						&& list.getExpandableListAdapter().getGroupCount() == n;
			}
		};
	}
}
