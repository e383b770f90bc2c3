/*
 * Lists the category names from Consts.CATEGORIES and colours the row at the index given at
 * construction white, and every other row blue. Rows are recycled through a holder kept in the
 * view tag.
 */
package com.vallezo.auvergnetrip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.widget.FontTextView;

public class ListOfFiltersAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mFilters;
	private LayoutInflater mInflater;
	private int mItemSelected;

	public ListOfFiltersAdapter(Context context, int itemSelected) {
		mContext = context;
		// Holds the shared array itself, so positions index Consts.CATEGORIES directly.
		mFilters = Consts.CATEGORIES;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemSelected = itemSelected;
	}

	@Override
	public int getCount() {
		return mFilters.length;
	}

	@Override
	public String getItem(int position) {
		return mFilters[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_filters, null);

			holder = new ViewHolder();
			holder.textViewTitle = (FontTextView) convertView.findViewById(R.id.textViewListFilterTitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set a colour because a recycled view keeps the colour from its previous
		// position.
		if (position == mItemSelected)
			holder.textViewTitle.setTextColor(Color.WHITE);
		else
			holder.textViewTitle.setTextColor(Color.parseColor("#478dc5"));

		holder.textViewTitle.setText(mFilters[position]);

		return convertView;
	}

	private class ViewHolder {
		public FontTextView textViewTitle;
	}
}
