/*
 * Binds points of interest to list rows showing a thumbnail, title, town, distance and an optional
 * delete button. Rows are recycled through a ViewHolder stored in the view tag. The delete button
 * asks for confirmation and then sends a favorite edit to the web client. When that call ends, the
 * entry is removed from the backing list, the list is refreshed and the progress dialog is
 * dismissed. The list passed to the constructor is kept by reference, so these removals also
 * change the caller's list.
 */
package com.vallezo.auvergnetrip.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient.OnFinishClientListener;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The caller's list itself, not a copy; null is replaced by an empty list so getCount returns
	 * 0.
	 */
	private ArrayList<OI> mFavorites;
	private LayoutInflater inflater;
	/**
	 * Fixed at construction; decides on every bind whether the delete icon is visible.
	 */
	private boolean mDisplayDelButton;

	public ListAdapter(Context context, ArrayList<OI> favorites,
			boolean displayDelButton) {
		mContext = context;
		mFavorites = favorites;
		mDisplayDelButton = displayDelButton;

		if (mFavorites == null)
			mFavorites = new ArrayList<OI>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return mFavorites.size();
	}

	@Override
	public OI getItem(int position) {
		return mFavorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Only new rows are inflated and sized; recycled rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list, null);

			holder = new ViewHolder();
			holder.imageViewThumb = (ImageView) convertView
					.findViewById(R.id.imageViewListThumb);
			holder.textViewTitle = (FontTextView) convertView
					.findViewById(R.id.textViewListTitle);
			holder.textViewCity = (FontTextView) convertView
					.findViewById(R.id.textViewListCity);
			holder.textViewLocation = (FontTextView) convertView
					.findViewById(R.id.textViewListLocation);
			holder.imageViewDelFavorite = (ImageView) convertView
					.findViewById(R.id.imageViewItemListDelFavorite);
			holder.layoutTextsViews = (LinearLayout) convertView
					.findViewById(R.id.layoutListTexts);

			// Once the thumbnail is measured, make it and the text block as tall as it is wide
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					// Runs only for newly inflated rows. If the thumbnail has not been laid out
					// within 50 ms, getWidth returns 0 and both heights become 0.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageViewThumb
							.getLayoutParams();
					params.height = holder.imageViewThumb.getWidth();
					holder.imageViewThumb.setLayoutParams(params);

					LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) holder.layoutTextsViews
							.getLayoutParams();
					textParams.height = holder.imageViewThumb.getWidth();
					holder.layoutTextsViews.setLayoutParams(textParams);
				}
			}, 50);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OI favorite = mFavorites.get(position);

		if (mDisplayDelButton)
			holder.imageViewDelFavorite.setVisibility(View.VISIBLE);
		else
			holder.imageViewDelFavorite.setVisibility(View.GONE);

		// An empty URL shows the bundled default image. Any other value is handed to ImageLoader,
		// which fills the view asynchronously.
		if (favorite.getThumb().equals(""))
			holder.imageViewThumb.setImageResource(R.drawable.fav_liste_img_default);
		else {
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(favorite.getThumb(), holder.imageViewThumb);
		}
		holder.textViewTitle.setText(favorite.getTitle());

		holder.textViewCity.setText(favorite.getCommune());

		// A distance of exactly 0 hides the label, and any other value shows the formatted text.
		// Both branches set the visibility because a recycled row may carry the other state.
		if (favorite.getDistance() == 0) {
			holder.textViewLocation.setVisibility(View.GONE);
		} else {
			holder.textViewLocation.setVisibility(View.VISIBLE);
			holder.textViewLocation.setText(favorite.getDistanceFormated());
		}

		// The listener is replaced on every bind, so it always captures the position of the
		// current binding.
		holder.imageViewDelFavorite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						QuickAlertButton buttonYes = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Oui",
										new OnQuickAlertButtonSelected() {
											@Override
											public void buttonSelected() {
												// Blocks the screen with a progress dialog until the
												// favorites call reports back.
												final ProgressDialog dialog = ProgressDialog.show(mContext, mContext.getString(R.string.veuillez_patienter), mContext.getString(R.string.synchro_favoris));
												AuvergneTripClient.getInstance().editFavorite(mContext, new OnFinishClientListener() {
																	@Override
																	public void onFinishClient(boolean response) {
																		// Removes the entry at the bound position and
																		// refreshes the list, whatever the boolean response
																		// is.
																		mFavorites.remove(position);
																		notifyDataSetChanged();
																		if (dialog != null)
																			dialog.dismiss();
																	}
																},
																new ActionFavorite(
																		mFavorites.get(position).getId(),
																		true));
											}
										});
						// Only Yes carries a callback; No just closes the alert.
						QuickAlert alert = new QuickAlert(mContext);
						alert.createMessage("Attention", "Voulez-vous vraiment supprimer ce favori ?",
								buttonYes, new QuickAlertButton("Non"));
					}
				});

		return convertView;
	}

	private class ViewHolder {
		public ImageView imageViewThumb;
		public LinearLayout layoutTextsViews;
		public FontTextView textViewTitle;
		public FontTextView textViewCity;
		public FontTextView textViewLocation;
		public ImageView imageViewDelFavorite;
	}
}
