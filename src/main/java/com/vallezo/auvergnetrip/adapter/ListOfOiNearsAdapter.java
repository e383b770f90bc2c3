/*
 * Binds nearby points of interest to rows showing a category icon, a title and a formatted
 * distance. The adapter holds its own list. setData replaces that list, and filter rebuilds it
 * from DataManager's full list by case-insensitive title match. Each change calls
 * notifyDataSetChanged.
 */
package com.vallezo.auvergnetrip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.widget.FontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class ListOfOiNearsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<OINear> mOiNears;
	private LayoutInflater inflater;

	public ListOfOiNearsAdapter(Context context, ArrayList<OINear> oiNears) {
		mContext = context;
		// A private copy, so the clear calls in filter and setData never empty the caller's list.
		mOiNears = new ArrayList<OINear>();
		mOiNears.addAll(oiNears);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return mOiNears.size();
	}

	@Override
	public OINear getItem(int position) {
		return mOiNears.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_oi_near, null);

			holder = new ViewHolder();
			holder.imageViewThumb = (ImageView) convertView
					.findViewById(R.id.imageViewListThumb);
			holder.textViewTitle = (FontTextView) convertView
					.findViewById(R.id.textViewListTitle);
			holder.textViewDistance = (FontTextView) convertView
					.findViewById(R.id.textViewListDistance);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OINear oINear = mOiNears.get(position);

		// Category 0 always uses the fixed icon. Any other id indexes OI_ICON_NAMES, and that name
		// is resolved to a drawable id at runtime; getIdentifier returns 0 when no drawable has
		// that name.
		if(oINear.getIdCategory() == 0)
			holder.imageViewThumb.setImageResource(R.drawable.oi_icon_manger);
		else
			holder.imageViewThumb.setImageResource(mContext.getResources()
					.getIdentifier(Consts.OI_ICON_NAMES[oINear.getIdCategory()], "drawable", mContext.getPackageName()));
		holder.textViewTitle.setText(oINear.getTitle());
		holder.textViewDistance.setText(oINear.getDistanceFormated());

		return convertView;
	}

	public void filter(String charText) {
		// Both sides are lower-cased with the default locale, so a query of "PUY" matches a title
		// "Le Puy".
		charText = charText.toLowerCase(Locale.getDefault());
		mOiNears.clear();
		// An empty query restores every item from DataManager; the search always starts from that
		// source, never from the current filtered list.
		if (charText.length() == 0) {
			mOiNears.addAll(DataManager.getInstance(mContext).getOiNear());
		} else {
			for (OINear oINear : DataManager.getInstance(mContext).getOiNear()) {
				if (oINear.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
					mOiNears.add(oINear);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents with the given list, which need not come from DataManager; a later
	 * filter call still draws from DataManager.
	 */
	public void setData(ArrayList<OINear> oiNear) {
		mOiNears.clear();
		mOiNears.addAll(oiNear);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public ImageView imageViewThumb;
		public FontTextView textViewTitle;
		public FontTextView textViewDistance;
	}
}
