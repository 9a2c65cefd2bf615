/*
 * Joins several adapters into one list, with each section preceded by a header row showing its
 * title, in the order the titles were first added. Every position query walks the sections and
 * subtracts each section's count plus one for its header, until the position falls inside a
 * section. It then hands that section's adapter the position minus one. One shared observer
 * forwards any section's change as a change of this adapter.
 */
package com.melvivik.musicpromotion;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import java.util.LinkedHashMap;
import java.util.Map;

// A list made of titled sections: a header row, then the rows of that section's adapter.
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Headers use view type 0, and section row types are shifted up from 1, so they never collide
	 * with it.
	 */
	static final int TYPE_SECTION_HEADER = 0;

	final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final LayoutInflater inflater;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public SeparatedListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	// a section added again under the same title takes the place of the old one
	public void addSection(String section, Adapter adapter) {
		// A put on an existing key leaves the title's place in the LinkedHashMap unchanged.
		// Unregistering the old adapter stops its changes from refreshing this list.
		Adapter old = sections.put(section, adapter);
		if (old != null)
			old.unregisterDataSetObserver(observer);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			// With section A of 2 rows and B of 3, positions run 0 for A's header, 1 and 2 for A's
			// rows, 3 for B's header and 4 to 6 for B's rows. Position 5 is reduced by A's size 3
			// to 2, and returns B's item 1.
			int size = section.getValue().getCount() + 1;
			if (position == 0)
				return section.getKey();
			if (position < size)
				return section.getValue().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// This starts at 1 for the header type, then adds the type count of every section.
		int total = 1;
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			int size = section.getValue().getCount() + 1;
			if (position == 0) {
				// A convertView offered at a header position is reused as a header. This relies on
				// the list recycling views only within the same view type.
				View header = convertView != null ? convertView : inflater.inflate(R.layout.list_header, parent, false);
				((TextView) header.findViewById(R.id.list_header_title)).setText(section.getKey());
				return header;
			}
			if (position < size)
				return section.getValue().getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
