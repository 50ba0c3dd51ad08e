/*
 * Builds a help screen by parsing the cheat_sheet XML resource into titled groups of
 * CheatSheetItem once in onCreate, then shows them through SeparatedAdapter in an AmazingListView.
 * A search intent arriving in onNewIntent filters items by name into mListOfSearch and swaps in a
 * new adapter. While results are shown, Up or Back restores the full list instead of leaving the
 * screen. mListOfPairs keeps the full data for the activity's lifetime, and search results are
 * rebuilt for each query.
 */
package com.server.auditor.ssh.client.help;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.foound.widget.AmazingListView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Activity contain cheat sheet(help) information. */
public class SshCheatSheatActivity extends SshBaseFragmentActivity {

	/**
	 * Compared with the first character of the release string; below it a pinned header view is
	 * installed.
	 */
	public static final int MAX_VERSION = 4;
	public static final String GROUP = "group";
	public static final String GROUP_NAME = "groupName";
	public static final String ITEM = "item";
	public static final String ITEM_NAME = "itemName";
	public static final String ITEM_DESCRIPTION = "itemDescription";
	public static final String ITEM_DRAWABLE = "itemDrawable";
	/**
	 * Substring bounds that take the first character of the release string.
	 */
	public static final int START_SUBSTRING = 0;
	public static final int END_SUBSTRING = 1;
	public static final String ACTION_CHOOSE = "choose";

	/**
	 * The group being filled while parsing; a fresh list replaces it at each group start tag.
	 */
	private List<CheatSheetItem> mListOfCheatSheet = new LinkedList<CheatSheetItem>();
	private List<Pair<String, List<CheatSheetItem>>> mListOfPairs = new LinkedList<Pair<String, List<CheatSheetItem>>>();
	private List<Pair<String, List<CheatSheetItem>>> mListOfSearch = new LinkedList<Pair<String, List<CheatSheetItem>>>();
	private String mVersionRelease;
	/**
	 * Taken from the first attribute of the current group tag.
	 */
	private String groupName;
	private AmazingListView mAmazingListView;
	private SeparatedAdapter mSeparatedAdapter;
	private String action;
	/**
	 * True while search results are shown; it changes what Up and Back do.
	 */
	private boolean isSearchAction;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.cheat_sheet_list_view);
		final ActionBar bar = getSupportActionBar();
		bar.setTitle("Help");
		bar.setDisplayHomeAsUpEnabled(true);

		mVersionRelease = Build.VERSION.RELEASE;
		// Release "2.3.3" yields "2", so ver is 2 and the pinned header is installed.
		// Integer.parseInt throws NumberFormatException if that first character is not a digit.
		int ver = Integer.parseInt(mVersionRelease.substring(START_SUBSTRING,
				END_SUBSTRING));
		//init activity
		Intent intent = getIntent();
		action = intent.getAction();
		// A missing action is stored as an empty string so the field is never null.
		if (action == null)
			action = "";
		isSearchAction = false;

		// Must run before the adapter is built, because the adapter keeps a reference to
		// mListOfPairs.
		parseXML();
		mSeparatedAdapter = new SeparatedAdapter(this, mListOfPairs);

		mAmazingListView = (AmazingListView) findViewById(R.id.lsCheatSheet);

		if (ver < MAX_VERSION) {
			mAmazingListView.setPinnedHeaderView(LayoutInflater.from(this)
					.inflate(R.layout.cheat_sheet_header, mAmazingListView,
							false));
		}

		mAmazingListView.setAdapter(mSeparatedAdapter);

		// Together with the adapter's disabled rows, the list acts as read-only reference text.
		mAmazingListView.setClickable(false);
		mAmazingListView.setFocusable(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.cheat_sheet_menu, menu);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up while searching only clears the search; otherwise the activity finishes with
			// RESULT_CANCELED.
			if (isSearchAction) {
				discardSearchKey();
				break;
			}
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
			break;
		case R.id.search_cheat_sheet:
			onSearchRequested();
			// falls through to the default handling
		default:
			ret = super.onOptionsItemSelected(item);
			break;
        }
		
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so getIntent returns the latest search.
		setIntent(intent);
		handleIntent(intent);
	}
	/** the method invoke when we want search element in the cheat sheet
	 * 
	 * @param intent - intent(action) contain query of searching
	 * */
	private void handleIntent(Intent intent) {
		if (isSearchAction(intent)) {
			// The query arrives under the "query" extra, the key SearchManager.QUERY uses.
			String query = intent.getStringExtra("query");
			searchCheatSheet(query);
		}
	}

	/** the method set search adapter for output list. of searching items
	 * 
	 * @param query - contain string of searching query
	 * */
	private void searchCheatSheet(String query) {

		// Matches item names only, as a case-insensitive substring, so "LS" matches "ls". Group
		// order is kept, and groups with no match are left out.
		mListOfSearch.clear();
		for (Pair<String, List<CheatSheetItem>> pair : mListOfPairs) {
			List<CheatSheetItem> list = new LinkedList<CheatSheetItem>();
			for (CheatSheetItem item : pair.second) {
				if (item.getItemName().toLowerCase()
						.contains(query.toLowerCase())) {
					list.add(item);
				}
			}
			if (list.size() > 0) {
				Pair<String, List<CheatSheetItem>> pairNew = new Pair<String, List<CheatSheetItem>>(
						pair.first, list);
				mListOfSearch.add(pairNew);
			}

		}

		// A new adapter is built on each search because SeparatedAdapter holds whichever list it
		// was given.
		mSeparatedAdapter = new SeparatedAdapter(this, mListOfSearch);
		mAmazingListView.setAdapter(mSeparatedAdapter);
		isSearchAction = true;
		getSupportActionBar().setTitle(getResources().getString(R.string.search));
	}
	
	/** the method drop search key. */
	private void discardSearchKey() {
		
		// Clears the results and puts back the full list and the help title.
		mListOfSearch.clear();
		isSearchAction = false;
		mSeparatedAdapter = new SeparatedAdapter(this, mListOfPairs);
		mAmazingListView.setAdapter(mSeparatedAdapter);
		getSupportActionBar().setTitle(getResources().getString(R.string.help_title));
	}
	
	/** the method check action of searching.
	 * @param intent  - contain action
	 * @return true if the intent is a search intent
	 * */
	private boolean isSearchAction(Intent intent) {
		return Intent.ACTION_SEARCH.equals(intent.getAction());
	}

	/** the method invoke parsing all elements XML cheat sheet base. */
	private void parseXML() {

		// Groups are added at their end tag, so an unclosed group is dropped, and items before any
		// group tag go into the initial list, which is never added. A parse or IO exception stops
		// the loop and keeps the groups already completed.
		XmlPullParser xmlPullParser = getResources().getXml(
				R.xml.cheat_sheet);
		try {
			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xmlPullParser.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xmlPullParser.getName().equals(GROUP)) {
						mListOfCheatSheet = new LinkedList<CheatSheetItem>();
						// The first attribute is taken whatever its name; the GROUP_NAME constant
						// is not checked here.
						groupName = xmlPullParser.getAttributeValue(0);
					} else if (xmlPullParser.getName().equals(ITEM)) {
						CheatSheetItem item = CheatSheetItem
								.fromXml(xmlPullParser);
						mListOfCheatSheet.add(item);
					}
					break;
				case XmlPullParser.END_TAG:
					// Item end tags need no work; the item was stored at its start tag.
					if (xmlPullParser.getName().equals(ITEM)) {
					} else if (xmlPullParser.getName().equals(GROUP)) {
						Pair<String, List<CheatSheetItem>> groupPair = new Pair<String, List<CheatSheetItem>>(
								groupName, mListOfCheatSheet);
						mListOfPairs.add(groupPair);
					}
					break;
				}
				// Advances the parser so the next getEventType call reads the following event.
				xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of Back is intercepted, and only while searching: the search is cleared
		// and the event is consumed. All other events go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (isSearchAction) {
				discardSearchKey();
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
}
