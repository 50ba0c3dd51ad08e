/*
 * Presents cheat-sheet groups to AmazingListView as one flat list with sections: each pair is a
 * section title and its items, and flat positions run through the sections in order. getItem,
 * getSectionForPosition and getPositionForSection each walk the sections and add up their sizes to
 * convert between a flat position and a section. Every row reports itself disabled, so items
 * cannot be selected, and page requests are ignored.
 */
package com.server.auditor.ssh.client.help;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.server.auditor.ssh.client.R;

import java.util.LinkedList;
import java.util.List;

/**
 *	Class which contain all data of cheat sheet. Also this class contain
 *	method of the indexed list view
 */
public class SeparatedAdapter extends AmazingAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Replaced by the list passed to the constructor, which is kept by reference and not copied.
	 */
	private List<Pair<String, List<CheatSheetItem>>> mListOfCheatSheetPairs = new LinkedList<Pair<String, List<CheatSheetItem>>>();

	public SeparatedAdapter(Context context,
			List<Pair<String, List<CheatSheetItem>>> listOfCheatSheetPairs) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mListOfCheatSheetPairs = listOfCheatSheetPairs;
	}

	@Override
	public int getCount() {
		// The sum of all section sizes; empty sections add nothing.
		int res = 0;
		for (Pair<String, List<CheatSheetItem>> section : mListOfCheatSheetPairs)
			res += section.second.size();
		return res;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public CheatSheetItem getItem(int position) {
		// c is the flat position where section i starts. With sections of sizes 3 and 2, position
		// 4 fails [0,3), c becomes 3, falls in [3,5) and returns item 1 of the second section; an
		// out-of-range position returns null.
		int c = 0;
		CheatSheetItem item = null;
		for (int i = 0; i < mListOfCheatSheetPairs.size(); i++) {
			if (position >= c
					&& position < c + mListOfCheatSheetPairs.get(i).second.size()) {
				item = mListOfCheatSheetPairs.get(i).second
						.get(position - c);
				break;
			} else {
				c += mListOfCheatSheetPairs.get(i).second.size();
			}
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// The base adapter decides whether this row starts a section; the title comes from
		// getSections at this row's section index.
		if (displaySectionHeader) {
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
			lSectionTitle.setText(getSections()[getSectionForPosition(position)]
					.toString());
		} else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		if (res == null) {
			// A recycled view is reused; a new one is inflated only when none is given.
			res = mInflater.inflate(R.layout.cheat_sheet_item, null);
		}
		TextView lTitle = (TextView) res.findViewById(R.id.title);
		TextView lDescription = (TextView) res.findViewById(R.id.description);
		ImageView image = (ImageView) res.findViewById(R.id.image_cheat_sheet);
		CheatSheetItem item = getItem(position);
		// Builds "package:drawable/name" from the item's drawable name; getIdentifier returns 0
		// when no such drawable exists.
		int resId = mContext.getResources().getIdentifier(
				mContext.getPackageName() + ":drawable/" + item.getItemDrawable(), null,
				null);
		lTitle.setText(item.getItemName());
		lDescription.setText(item.getItemDescription());
		image.setBackgroundResource(resId);
		return res;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;
		// A position outside every section gives index -1, the exception is caught, and the header
		// keeps its previous text.
		try {
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]
				.toString());
		} catch (ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}

	}

	@Override
	public int getPositionForSection(int section) {
		// Clamps the section into range. With sizes 3 and 2, section 5 becomes 1 and returns 3;
		// with no sections it becomes -1, the loop never matches, and 0 is returned.
		if (section < 0)
			section = 0;
		if (section >= mListOfCheatSheetPairs.size())
			section = mListOfCheatSheetPairs.size() - 1;

		int c = 0;
		for (int i = 0; i < mListOfCheatSheetPairs.size(); i++) {
			if (section == i) {
				return c;
			}
			c += mListOfCheatSheetPairs.get(i).second.size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int c = 0;
		for (int i = 0; i < mListOfCheatSheetPairs.size(); i++) {
			if (position >= c
					&& position < c +  mListOfCheatSheetPairs.get(i).second.size()) {
				return i;
			}
			c +=  mListOfCheatSheetPairs.get(i).second.size();
		}
		// Positions beyond the last section give -1.
		return -1;
	}

	@Override
	public Object[] getSections() {
		// Titles are in section order, so index i matches the section numbers used above.
		String[] res = new String[mListOfCheatSheetPairs.size()];
		for (int i = 0; i < mListOfCheatSheetPairs.size(); i++)
			res[i] = mListOfCheatSheetPairs.get(i).first;
		return res;
	}

}
