// Stand-in for the PinnedHeaderListView library's adapter, written for this project: each section is one header row followed by its item rows.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/** Returns {section, position in section}; the position is -1 for the section's header row. */
	private int[] locate(int position) {
		int sections = getSectionCount();
		for (int s = 0; s < sections; s++) {
			int rows = getCountForSection(s) + 1;
			if (position < rows) {
				return new int[] { s, position - 1 };
			}
			position -= rows;
		}
		throw new IndexOutOfBoundsException("position " + position + " past the last section");
	}

	public final int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	public final int getPositionInSectionForPosition(int position) {
		return locate(position)[1];
	}

	public final boolean isSectionHeader(int position) {
		return locate(position)[1] < 0;
	}

	@Override
	public final int getCount() {
		int count = 0;
		for (int s = getSectionCount() - 1; s >= 0; s--) {
			count += getCountForSection(s) + 1;
		}
		return count;
	}

	@Override
	public final Object getItem(int position) {
		int[] p = locate(position);
		return p[1] < 0 ? null : getItem(p[0], p[1]);
	}

	@Override
	public final long getItemId(int position) {
		int[] p = locate(position);
		return p[1] < 0 ? -1 : getItemId(p[0], p[1]);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int[] p = locate(position);
		return p[1] < 0 ? getSectionHeaderView(p[0], convertView, parent)
				: getItemView(p[0], p[1], convertView, parent);
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}
}
