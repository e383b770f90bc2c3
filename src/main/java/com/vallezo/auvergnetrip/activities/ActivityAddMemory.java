/*
 * Lets the user create a memory for a nearby place or edit an existing one, with a title, a
 * description, up to three themes, photos, friends-or-public visibility and an optional Facebook
 * share. onCreate reads the place or memory from the intent extras and builds the form. On
 * validation it assembles a Memory, stores it as DataManager's current memory, re-encodes unsaved
 * photos to JPEG and hands the memory to the web client. After the server confirms, the user goes
 * to Facebook login and publishing, to a one-time share screen, or straight to the memories list.
 * The visibility and Facebook choices persist in default shared preferences, and the camera file
 * name survives recreation through the saved instance state.
 */
package com.vallezo.auvergnetrip.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.model.Photo;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.widget.FontEditText;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.QuickAlertButton.OnQuickAlertButtonSelected;
import com.elletor.utils.QuickAlertButton.TypeButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Callers pass either ARGUMENT_MEMORY to edit a memory or ARGUMENT_OINEAR to create one. In
 * creation mode the place is required, because its title fills the header and its fields fill the
 * new memory.
 */
public class ActivityAddMemory extends SherlockFragmentActivity {

	private ImageView mIVAddPhoto, mIVPictoAmis, mIVPictoPublic;
	private LinearLayout mLayoutVisibiliteAmis, mLayoutVisibilitePublic,
			mLayoutPhotos, mLayoutThemes;
	private FontTextView mTVNameOI, mTVVisibiliteAuvergne,
			mTVPartageFacebook, mTVValid;
	private Switch mSwitchFacebook;
	private FontEditText mETTitle, mETDescription;
	/**
	 * These hold the form state and are written to the keys key_facebook_on and
	 * key_friend_selected when the user validates. Both read as true the first time, when the keys
	 * are absent.
	 */
	private boolean isFacebookOn, isFriendsSelected;
	/**
	 * True only when a Memory came in the extras. It drives the prefilled fields, the preselected
	 * themes, which ids are copied into the rebuilt Memory, and whether removed server photos are
	 * tracked.
	 */
	boolean isInEditMode;
	private Context mContext;
	/**
	 * Holds the theme icons that are currently on, in the order they were picked. Each ImageView's
	 * tag is its 1-based theme index, and the click handler keeps the list at three or fewer.
	 */
	private ArrayList<ImageView> mThemesSelected;
	private OINear mOInear;
	private Memory mMemory;
	/**
	 * File name of the pending camera capture. It is set just before the camera is launched and
	 * restored from the instance state, so the result handler can rebuild the same path even if
	 * the activity was recreated meanwhile.
	 */
	private String mNameOfImage;
	/**
	 * The request codes must differ from each other, because onActivityResult picks its branch by
	 * request code as well as by result code.
	 */
	private static final int ACTION_REQUEST_GALLERY = 100,
			ACTION_REQUEST_PHOTO = 200;
	/**
	 * Request code for the share screen; a RESULT_OK reply ends this screen through
	 * goToMyMemories.
	 */
	public static final int ACTION_REQUEST_CLOSE = 300;
	private UiLifecycleHelper uiHelper;
	/**
	 * Open request for publish_actions, used by launchFacebook. PERMISSIONS is declared further
	 * down, but as a static field it is initialized before any instance field, so it is already
	 * set here.
	 */
	Session.OpenRequest request = new Session.OpenRequest(this)
			.setPermissions(PERMISSIONS);
	/**
	 * mPhotos is the displayed list and mixes server photos (registered, with a path relative to
	 * Consts.BASE_URL) and local files. mPhotosRemoved collects the registered photos deleted in
	 * edit mode, so the update request can report them.
	 */
	private ArrayList<Photo> mPhotos, mPhotosRemoved;

	public static final String ARGUMENT_OINEAR = "argument_oinear";
	public static final String ARGUMENT_MEMORY = "argument_memory";

	private SharedPreferences mPrefs;

	/**
	 * Flag shared by onActivityResult, performPublish and postMemory so that the share prompt
	 * appears once per permission round trip. postMemory clears it, and answering the prompt or a
	 * skipped attempt sets it back.
	 */
	private boolean canPublish = true;

	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_memory);

		mContext = this;

		// The helper needs every lifecycle call forwarded from this activity: onResume, onPause,
		// onActivityResult, onSaveInstanceState and onDestroy. The callback field is initialized
		// during construction, before onCreate runs, so it is not null here; it routes session
		// changes to onSessionStateChange.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		// Restores the pending camera file name when the activity was recreated while the camera
		// app was in front.
		if (savedInstanceState != null)
			mNameOfImage = savedInstanceState.getString("name_of_image");

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Both choices reuse what the user picked last time; in edit mode the visibility is
		// overwritten below from the memory itself.
		isFriendsSelected = mPrefs.getBoolean("key_friend_selected", true);
		isFacebookOn = mPrefs.getBoolean("key_facebook_on", true);

		// Replaces the standard action bar with the custom navbar layout, whose back icon simply
		// finishes this screen.
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ImageView buttonBack = (ImageView) v
				.findViewById(R.id.imageViewNavBarIcon);
		FontTextView tvTitle = (FontTextView) v
				.findViewById(R.id.textViewNavbarTitle);
		tvTitle.setText("Mon souvenir");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPhotos = new ArrayList<Photo>();
		mPhotosRemoved = new ArrayList<Photo>();

		// Extras may hold a place, a memory or both. Without extras both stay null, and the screen
		// runs in creation mode.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mOInear = (OINear) bundle.get(ARGUMENT_OINEAR);
			mMemory = (Memory) bundle.get(ARGUMENT_MEMORY);
		}

		isInEditMode = true;
		if (mMemory == null)
			isInEditMode = false;

		mLayoutPhotos = (LinearLayout) findViewById(R.id.layoutAddMemoryAddPhotos);
		mLayoutThemes = (LinearLayout) findViewById(R.id.layoutAddMemoryThematiques);
		mLayoutVisibiliteAmis = (LinearLayout) findViewById(R.id.layoutAddMemoryVisibiliteAmis);
		mLayoutVisibilitePublic = (LinearLayout) findViewById(R.id.layoutAddMemoryVisibilitePublic);
		mIVAddPhoto = (ImageView) findViewById(R.id.imageViewAddMemoryAddPhoto);
		mIVPictoAmis = (ImageView) findViewById(R.id.imageViewAddMemoryPictoAmis);
		mIVPictoPublic = (ImageView) findViewById(R.id.imageViewAddMemoryPictoPublic);
		mTVNameOI = (FontTextView) findViewById(R.id.textViewAddMemoryNameOi);
		mTVVisibiliteAuvergne = (FontTextView) findViewById(R.id.textViewAddMemoryVisibiliteAuvergne);
		mTVPartageFacebook = (FontTextView) findViewById(R.id.textViewAddMemoryShareFacebook);
		mTVValid = (FontTextView) findViewById(R.id.textViewAddMemory);
		mETTitle = (FontEditText) findViewById(R.id.editTextAddMemoryTitle);
		mETDescription = (FontEditText) findViewById(R.id.editTextAddMemoryDescription);
		mSwitchFacebook = (Switch) findViewById(R.id.switchAddMemoryFacebook);

		mTVVisibiliteAuvergne.setText(Html
				.fromHtml("Visibilité sur <font color='#488dc6'>memo</font>voyage<font color='#488dc6'>.example</font>"));
		mTVPartageFacebook.setText(Html
				.fromHtml("Partager sur <font color='#488dc6'>Facebook</font>"));

		if (isInEditMode) {
			mTVNameOI.setText(mMemory.getNamePlace());
			mETTitle.setText(mMemory.getTitle());
			mETDescription.setText(mMemory.getDescription());
			mPhotos.addAll(mMemory.getPhotos());

			// Any visibility other than amis, outdoor included, shows as public. The outdoor
			// status is carried separately when the memory is saved.
			if (mMemory.getVisibility().equals("amis"))
				isFriendsSelected = true;
			else
				isFriendsSelected = false;

			// The thumbnail row is built after 100 ms, giving the first layout pass time to run.
			// updateLayoutPictures copies the add-photo button's height, which reads 0 before
			// layout.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateLayoutPictures();
				}
			}, 100);

		} else
			mTVNameOI.setText(mOInear.getTitle());

		// The pictos are only switched here for the public case; in the friends case they keep the
		// images the layout defines.
		if (!isFriendsSelected) {
			mIVPictoAmis.setImageResource(R.drawable.picto_souvenir_visible_ami_off);
			mIVPictoPublic.setImageResource(R.drawable.picto_souvenir_visible_public_on);
		}

		mSwitchFacebook.setChecked(isFacebookOn);

		populateTheme(mLayoutThemes);

		mLayoutVisibiliteAmis.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isFriendsSelected = true;
				mIVPictoAmis
						.setImageResource(R.drawable.picto_souvenir_visible_ami_on);
				mIVPictoPublic
						.setImageResource(R.drawable.picto_souvenir_visible_public_off);
			}
		});

		mLayoutVisibilitePublic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isFriendsSelected = false;
				mIVPictoAmis.setImageResource(R.drawable.picto_souvenir_visible_ami_off);
				mIVPictoPublic
						.setImageResource(R.drawable.picto_souvenir_visible_public_on);
			}
		});

		mSwitchFacebook.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isFacebookOn = isChecked;
			}
		});

		// The two preferences are saved first, so they persist even when validation then stops on
		// an empty title or description.
		mTVValid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPrefs.edit()
						.putBoolean("key_friend_selected", isFriendsSelected)
						.commit();
				mPrefs.edit().putBoolean("key_facebook_on", isFacebookOn)
						.commit();
				String titre = mETTitle.getText().toString();
				// A title made only of whitespace counts as empty, and the same goes for the
				// description below.
				if (titre.trim().equals("")) {
					new QuickAlert(mContext).createNeutralMessage("Attention",
							"Veuillez saisir un titre.");
				} else {
					String description = mETDescription.getText().toString();
					if (description.trim().equals("")) {
						new QuickAlert(
								mContext)
								.createNeutralMessage("Attention",
										"Veuillez compléter la zone de texte \"Raconter mon expérience\"");
					} else {
						// A fresh Memory is built on each validation. In edit mode it copies the
						// share URL, id, place fields and removed photos from the original, and
						// the place fields are then overwritten if a place was also passed.
						final Memory memory = new Memory();
						memory.setDescription(description);
						memory.setTitle(titre);
						if (isInEditMode) {
							memory.setUrlShare(mMemory.getUrlShare());
							memory.setIdentifiant(mMemory.getIdentifiant());
							memory.setOi(mMemory.getOi());
							memory.setPhotosRemoved(mPhotosRemoved);
							memory.setNamePlace(mMemory.getNamePlace());
							memory.setLocation(mMemory.getLocation());
							memory.setCategory_place(mMemory
									.getCategory_place());
						}
						if (mOInear != null) {
							// Category 0 maps to an empty category. Any other id indexes
							// Consts.CATEGORIES directly, so id 3 gives CATEGORIES[3].
							if (mOInear.getIdCategory() == 0)
								memory.setCategory_place("");
							else
								memory.setCategory_place(Consts.CATEGORIES[mOInear
										.getIdCategory()]);
							memory.setNamePlace(mOInear.getTitle());
							Location loc = new Location("GPS");
							loc.setLatitude(mOInear.getLatitude());
							loc.setLongitude(mOInear.getLongitude());
							memory.setLocation(loc);
							// A place with an empty id is not a known point of interest. With no
							// commune, the device's current GPS fix replaces the place
							// coordinates; with a commune, the name becomes "title, commune". A
							// place with an id only sends that id as oi.
							if (mOInear.getId().equals("")) {
								if (mOInear.getCommune().equals(""))
									memory.setLocation(GPSTracker.getInstance(
											mContext).getLocation());
								else
									memory.setNamePlace(mOInear.getTitle()
											+ ", " + mOInear.getCommune());
							} else
								memory.setOi(mOInear.getId());
						}

						// Outdoor status is read from the original memory only and passed
						// separately, because the visibility written below is either amis or
						// public.
						boolean isOutdoorMemory = false;
						if (mMemory != null) {
							isOutdoorMemory = mMemory.getVisibility().equals("outdoor");
						}
						String visibility = "public";
						if (isFriendsSelected)
							visibility = "amis";
						memory.setVisibility(visibility);
						ArrayList<String> thematics = new ArrayList<String>();
						// Tags are 1-based, so the icon tagged 2 maps to THEMATICS_NAMES[1].
						for (int i = 0; i < mThemesSelected.size(); i++) {
							thematics
									.add(Consts.THEMATICS_NAMES[Integer
											.parseInt(mThemesSelected.get(i)
													.getTag().toString()) - 1]);
						}
						memory.setThematics(thematics);
						memory.setPhotos(mPhotos);

						// Stored before the request, because the success handler and postMemory
						// read the memory back from DataManager, for example its share URL.
						DataManager.getInstance(mContext).setCurrentMemory(
								memory);

						final ProgressDialog dialog = ProgressDialog.show(
								mContext,
								getString(R.string.veuillez_patienter),
								getString(R.string.chargement_en_cours));

						// Local photos are resized, rotated and re-saved as JPEG synchronously on
						// the UI thread before the upload, while the progress dialog is showing.
						// Registered photos are skipped. saveMyBitmap rewrites each Photo's path
						// in place.
						for (int i = 0; i < mPhotos.size(); i++) {
							if (!mPhotos.get(i).isRegistered())
								getBitmapAndSaveIt(mPhotos.get(i));
						}

						AuvergneTripClient.getInstance().createMemory(
								mContext,
								memory,
								isInEditMode,
								isOutdoorMemory,
								new AuvergneTripClient.OnFinishClientListener() {

									@Override
									public void onFinishClient(boolean response) {
										// When the response is false, nothing is shown here apart
										// from closing the progress dialog, and the form stays
										// open for another try.
										if (response) {
											new QuickAlert(mContext)
													.createMessage(
															"Ajout du souvenir",
															(isInEditMode) ? "Votre souvenir a été modifié."
																	: "Votre souvenir a été créé.",
															new QuickAlertButton(
																	"OK",
																	new OnQuickAlertButtonSelected() {

																		@Override
																		public void buttonSelected() {
																			// There are three outcomes after OK. A non-empty
																			// share URL with sharing on starts Facebook login.
																			// Otherwise a new memory opens the share screen,
																			// only while key_go_share_memory is still true, and
																			// that key is then set to false. Anything else goes
																			// to the memories list.
																			if (!DataManager
																					.getInstance(
																							mContext)
																					.getCurrentMemory()
																					.getUrlShare()
																					.equals("")
																					&& isFacebookOn) {
																				launchFacebook();
																			} else if (!isInEditMode
																					&& mPrefs
																							.getBoolean(
																									"key_go_share_memory",
																									true)) {
																				Intent i = new Intent(
																						mContext,
																						ActivityShareMemory.class);
																				// Asks the share screen to show its ignore button; a
																				// RESULT_OK reply arrives under
																				// ACTION_REQUEST_CLOSE.
																				i.putExtra(
																						ActivityShareMemory.ARGUMENT_DISPLAY_IGNORE_BUTTON,
																						true);
																				startActivityForResult(
																						i,
																						ACTION_REQUEST_CLOSE);
																				mPrefs.edit()
																						.putBoolean(
																								"key_go_share_memory",
																								false)
																						.commit();
																			} else
																				goToMyMemories();
																		}
																	}));

										}
										// The progress dialog is dismissed on both outcomes, after
										// the success alert has been created.
										if (dialog != null)
											dialog.dismiss();
									}

								});
					}
				}
			}
		});

		mIVAddPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddPhoto();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every result is passed to the Facebook helper and the active session first, because the
		// login and permission screens also report back here.
		super.onActivityResult(requestCode, resultCode, intent);
		uiHelper.onActivityResult(requestCode, resultCode, intent);
		Session.getActiveSession().onActivityResult(this,
				requestCode, resultCode, intent);

		// The camera wrote to the file chosen in openAddPhoto, and its path is rebuilt from
		// mNameOfImage. The photo is marked unregistered, so it is re-encoded on validation.
		if (resultCode == RESULT_OK
				&& requestCode == ACTION_REQUEST_PHOTO) {
			mPhotos.add(new Photo(getImageUri(mNameOfImage).getPath(), "",
					false));
			updateLayoutPictures();

		} else if (resultCode == RESULT_OK
				&& requestCode == ACTION_REQUEST_GALLERY) {
			// The media store DATA column gives a file path, and the extension is checked against
			// the formats handled here; an entry without a file path is not supported.
			String path = getPath(intent.getData());
			// The extension is the text after the last dot, so IMG.JPEG gives jpeg once
			// lowercased. A path without a dot yields the whole path, which matches no format and
			// is rejected.
			String ext = (path == null) ? "" : path.substring(path.lastIndexOf(".") + 1);
			ext = ext.toLowerCase();
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
					|| ext.equals("bmp")) {
				mPhotos.add(new Photo(path, "", false));
				updateLayoutPictures();
			} else {
				new QuickAlert(mContext).createNeutralMessage("Attention",
						"Ce format de fichier n'est pas supporté.");
			}

		} else if (resultCode == RESULT_OK
				&& requestCode == ACTION_REQUEST_CLOSE) {
			// Reached when the share screen returns RESULT_OK.
			goToMyMemories();
		} else {
			// Every other result lands here, including a cancelled pick. This is how the return
			// from Facebook's permission screen reaches postMemory, and canPublish keeps a second
			// prompt from opening.
			if (hasPublishPermission() && canPublish) {
				postMemory();
			} else
				canPublish = true;
		}
	}

	/**
	 * Builds the theme picker as rows of icons that wrap when a row is full, and resets the
	 * selection list. In edit mode the memory's themes start out selected.
	 */
	private void populateTheme(final LinearLayout ll) {

		mThemesSelected = new ArrayList<ImageView>();

		// Delayed 100 ms so the container has been laid out and has a width. If the width is still
		// 0, the screen width is used instead.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				ll.removeAllViews();
				int maxWidth = ll.getWidth();
				if (maxWidth == 0) {
					Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					maxWidth = size.x;
				}

				LinearLayout newLL = new LinearLayout(mContext);
				newLL.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				newLL.setGravity(Gravity.LEFT);
				newLL.setOrientation(LinearLayout.HORIZONTAL);
				int widthSoFar = 0;

				// Theme i is drawn with the drawable souvenir_theme_i when on and
				// souvenir_theme_i_off when off, and both are looked up by name at run time.
				for (int i = 1; i <= Consts.THEMATICS_NAMES.length; i++) {
					final ImageView image = new ImageView(mContext);
					image.setTag(i);
					if (isInEditMode
							&& mMemory.getThematics().contains(
									Consts.THEMATICS_NAMES[i - 1])) {
						mThemesSelected.add(image);
						image.setImageResource(getResources().getIdentifier(
								"souvenir_theme_" + image.getTag(),
								"drawable", getPackageName()));
					} else
						image.setImageResource(getResources().getIdentifier(
								"souvenir_theme_" + image.getTag() + "_off",
								"drawable", getPackageName()));
					image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A click toggles the icon. A fourth selection is refused with an
							// alert, which keeps the list at three or fewer.
							if (mThemesSelected.contains(image)) {
								mThemesSelected.remove(image);
								image.setImageResource(getResources()
										.getIdentifier(
												"souvenir_theme_"
														+ image.getTag()
														+ "_off",
												"drawable",
												getPackageName()));
							} else if (mThemesSelected.size() < 3) {
								image.setImageResource(getResources()
										.getIdentifier(
												"souvenir_theme_"
														+ image.getTag(),
												"drawable",
												getPackageName()));
								mThemesSelected.add(image);
							} else {
								new QuickAlert(mContext)
										.createNeutralMessage("Attention",
												"3 thématiques maximum");
							}
						}
					});
					int margin = 6;
					int padding = 6;
					LinearLayout.LayoutParams iVParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					iVParams.setMargins(margin, margin, margin, margin);
					image.setLayoutParams(iVParams);
					// measure(0, 0) uses UNSPECIFIED specs, which gives the icon's natural
					// drawable width.
					image.measure(0, 0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							image.getMeasuredWidth() + 2 * padding,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 5, 5, 5);
					// start a new row when the next icon would overflow the available width
					if (image.getMeasuredWidth() + widthSoFar
							+ (newLL.getChildCount() * margin * 2) > maxWidth) {
						ll.addView(newLL);
						newLL = new LinearLayout(mContext);
						newLL.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						newLL.setGravity(Gravity.LEFT);
						newLL.setOrientation(LinearLayout.HORIZONTAL);
						widthSoFar = 0;
					}
					// Each icon adds its width plus 12 px for every icon already in the row. With
					// 100 px icons the additions are 100, 112 and 124. With maxWidth 400, the
					// check for the fourth icon is 100 + 336 + 36 = 472, so it starts a new row.
					widthSoFar += image.getMeasuredWidth()
							+ (newLL.getChildCount() * margin * 2);
					newLL.addView(image);
				}
				// The final, partly filled row is added after the loop.
				ll.addView(newLL);
			}
		}, 100);
	}

	/**
	 * Offers the camera or the gallery. Index 0 launches the camera writing to a fresh file, and
	 * index 1 opens the media store picker; each result returns to onActivityResult under its own
	 * request code.
	 */
	private void openAddPhoto() {

		String[] addPhoto = new String[] { "Prendre une photo",
				"Choisir une photo" };

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Sélectionner une photo");
		dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case 0:
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// A timestamp name per capture, kept across recreation. onActivityResult
					// rebuilds the same path from mNameOfImage.
					mNameOfImage = String.valueOf(System.currentTimeMillis())
							+ ".jpg";
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							getImageUri(mNameOfImage));
					startActivityForResult(intent, ACTION_REQUEST_PHOTO);
					break;
				case 1:
					Intent pickPhoto = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto, ACTION_REQUEST_GALLERY);
					break;
				default:
					break;
				}
			}
		});

		dialog.setNeutralButton("cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Builds a file URI in the auvergneTrip folder at the root of external storage, creating the
	 * folder when needed; the file name comes from mNameOfImage.
	 */
	private Uri getImageUri(String name) {

		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/auvergneTrip/");
		folder.mkdirs();
		return Uri.parse("file:///" + folder.getAbsolutePath() + "/"
				+ mNameOfImage);
	}

	/**
	 * Reads the DATA column of the first row, which the media store fills with the image's file
	 * path.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Rebuilds the thumbnail row from mPhotos, with the add button kept first. It runs after every
	 * addition and every removal.
	 */
	private void updateLayoutPictures() {
		mLayoutPhotos.removeAllViews();
		mLayoutPhotos.addView(mIVAddPhoto);

		for (int i = 0; i < mPhotos.size(); i++) {
			ImageView image = new ImageView(mContext);
			// All thumbnails share the add button's LayoutParams object, so the height set here is
			// set on that same shared object.
			LayoutParams params = (LayoutParams) mIVAddPhoto
					.getLayoutParams();
			params.height = mIVAddPhoto.getHeight();
			image.setLayoutParams(params);
			image.setAdjustViewBounds(true);
			Photo photo = mPhotos.get(i);
			// Registered photos load from Consts.BASE_URL plus their relative path, and local ones
			// from a file URI.
			if (photo.isRegistered())
				ImageLoader.getInstance().displayImage(
						Consts.BASE_URL + mPhotos.get(i).getPathFile(), image);
			else
				ImageLoader.getInstance().displayImage(
						"file:///" + mPhotos.get(i).getPathFile(), image);
			// The index is captured per thumbnail. It stays valid because the whole row is rebuilt
			// after each removal.
			final int index = i;
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					QuickAlertButton buttonOui = new QuickAlertButton(
							TypeButton.POSITIVE, "Oui",
							new OnQuickAlertButtonSelected() {

								@Override
								public void buttonSelected() {
									// Only registered photos in edit mode are tracked for deletion
									// on the server; local photos are simply dropped from the
									// list.
									if (isInEditMode
											&& mPhotos.get(index)
													.isRegistered())
										mPhotosRemoved.add(mPhotos.get(index));
									mPhotos.remove(index);
									updateLayoutPictures();
								}
							});
					new QuickAlert(mContext).createMessage("Attention",
							"Voulez-vous supprimer cette photo ?",
							new QuickAlertButton("Non"), buttonOui);
				}
			});
			mLayoutPhotos.addView(image);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu items go to the shared handler in Consts before the default handling.
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// QUIT_APPLICATION is a global flag, and this screen clears it before finishing, so it is
		// consumed here.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
		}
	}

	/**
	 * Opens a new session for publishing. Once it is open, the user is fetched: a user leads to
	 * performPublish, and no user leads to the memories list.
	 */
	private void launchFacebook() {
		// start Facebook Login
		Session session = new Session(ActivityAddMemory.this);
		Session.setActiveSession(session);
		session.openForPublish(request);

		// The callback is attached after the open request, runs on each later state change, and
		// only opened states send the /me request.
		session.addCallback(new Session.StatusCallback() {

			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {

				if (session.isOpened()) { // check if session opened
					// make request to the /me API
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									if (user != null) {
										performPublish();
									} else {
										goToMyMemories();
									}
								}

							});
				}

			}
		});

	}

	/**
	 * Shows either success or the Graph error message, and closing the dialog goes to the memories
	 * list.
	 */
	private void showPublishResult(String message, GraphObject result,
			FacebookRequestError error) {
		String title = null;
		String alertMessage = null;
		if (error == null) {
			title = "Partage terminé !";
			alertMessage = "Vous avez partagé avec succès !";
		} else {
			title = "Une erreur est survenue !";
			alertMessage = error.getErrorMessage();
		}
		// Any exception while showing the dialog is only printed, which leaves the user on this
		// screen.
		try {
			new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setMessage(alertMessage)
					.setPositiveButton("Fermer",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									goToMyMemories();
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instance field passed to UiLifecycleHelper in onCreate; every session state change is
	 * forwarded to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * canPublish is cleared before asking, so a result that arrives while the dialog is up does
	 * not open a second one. Nothing is shown when publish permission is missing.
	 */
	private void postMemory() {
		canPublish = false;
		if (hasPublishPermission()) {
			new AlertDialog.Builder(mContext)
					.setTitle("Facebook")
					.setMessage(
							"Voulez-vous partager votre souvenir sur Facebook ?")
					.setPositiveButton("Oui",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									canPublish = true;
									// The post sends a fixed name, a link to the current memory's
									// share URL, and a fixed picture to me/feed.
									Bundle params = new Bundle();
									Memory memory = DataManager.getInstance(
											mContext).getCurrentMemory();
									params.putString("name",
											"J'ai publié un nouveau souvenir en Auvergne avec #AuvergneTrip");
									params.putString("link",
											memory.getUrlShare());
									params.putString("picture",
											"http://media.example/site/img/global/iTunesArtwork.png");

									// The post runs asynchronously and reports through
									// showPublishResult.
									Request request = Request
											.newPostRequest(
													Session.getActiveSession(),
													"me/feed",
													null,
													new Request.Callback() {
														public void onCompleted(
																Response response) {
															ActivityAddMemory.this
																	.showPublishResult(
																			"",
																			response.getGraphObject(),
																			response.getError());
														}
													});

									request.setParameters(params);
									request.executeAsync();
								}

							}).setNegativeButton("Non",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									canPublish = true;
									// Declining the share still counts as done and leaves for the
									// memories list.
									goToMyMemories();
								}
							}).show();
		}
	}

	/**
	 * Posts when publish permission is already granted, and otherwise asks for it. The answer
	 * comes back through onActivityResult, whose fallback branch then calls postMemory.
	 */
	private void performPublish() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (hasPublishPermission()) {
				if (canPublish) {
					postMemory();
				} else
					canPublish = true;
			} else {
				// We need to reauthorize the session, with publish permission.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
						ActivityAddMemory.this, PERMISSIONS));
			}
		}
	}

	/**
	 * True only with an active session whose permissions include publish_actions.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	/**
	 * Cancelling login or a refused authorization shows a permissions alert; any other exception
	 * is only printed.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (exception != null)
			exception.printStackTrace();
		if (exception instanceof FacebookOperationCanceledException
				|| exception instanceof FacebookAuthorizationException) {
			new AlertDialog.Builder(mContext).setTitle("Attention")
					.setMessage("Vous n'avez pas les permissions nécessaires !")
					.setPositiveButton("Fermer", null).show();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Saves the camera file name restored in onCreate.
		outState.putString("name_of_image", mNameOfImage);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * Starts the memories list, returns RESULT_OK to any caller waiting on this screen, and
	 * finishes it.
	 */
	private void goToMyMemories() {
		Intent i = new Intent(mContext, ActivityMyMemories.class);
		startActivity(i);
		setResult(RESULT_OK);
		finish();
	}

	private void saveMyBitmap(Photo photo, Bitmap bm) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Photos are saved as JPEG at quality 80 whatever their source format, and the path is
		// switched to a .jpg name once the file is written.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
		File f;
		FileOutputStream fo;
		try {
			// Files already in the auvergneTrip folder, such as camera shots, are overwritten in
			// place. Gallery picks get a new timestamped file there, so the user's original is not
			// modified; if that write fails the photo keeps its original path.
			String path = photo.getPathFile();
			if (!path.contains("auvergneTrip"))
				path = Environment.getExternalStorageDirectory()
						+ "/auvergneTrip/"
						+ String.valueOf(System.currentTimeMillis()) + ".jpg";
			f = new File(path);
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
			photo.setPathFile(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes in two passes, first the bounds only and then a subsampled image. It then applies
	 * the EXIF rotation and hands the bitmap to saveMyBitmap.
	 */
	private void getBitmapAndSaveIt(Photo photo) {
		BitmapFactory.Options mFactOpt = new BitmapFactory.Options();
		mFactOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPathFile(), mFactOpt);
		// outWidth stays -1 when the file cannot be decoded, and the photo is then left untouched.
		if (mFactOpt.outWidth != -1) {
			int inWidth = mFactOpt.outWidth;
			int inHeight = mFactOpt.outHeight;

			float rotation = rotationForImage(mContext,
					Uri.fromFile(new File(photo.getPathFile())));

			int size = 900;

			// halve the smaller side until it fits within the target size
			int sampleSize = 1;
			// The sample size is a power of two. A 4000x3000 image halves its height from 3000 to
			// 1500 to 750, which gives sampleSize 4 and a 1000x750 decode.
			if (inWidth >= inHeight) {
				while (inHeight > size) {
					inHeight /= 2;
					sampleSize *= 2;
				}
			} else {
				while (inWidth > size) {
					inWidth /= 2;
					sampleSize *= 2;
				}
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sampleSize;
			o2.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(photo.getPathFile(), o2);
			// The rotation is baked into the pixels, because the JPEG that Bitmap.compress writes
			// carries no EXIF orientation.
			if (rotation != 0.0f) {
				Matrix matrix = new Matrix();
				matrix.preRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}

			saveMyBitmap(photo, bitmap);
			// The bitmap is recycled once saveMyBitmap has written its bytes.
			bitmap.recycle();
		}

	}

	/**
	 * getBitmapAndSaveIt passes a file URI, so the EXIF branch runs there. A content URI would
	 * read the media store orientation column, and any other scheme yields 0.
	 */
	private float rotationForImage(Context context, Uri uri) {
		if (uri.getScheme().equals("content")) {
			String[] projection = new String[1];
			projection[0] = MediaStore.Images.ImageColumns.ORIENTATION;
			Cursor c = context.getContentResolver().query(uri, projection,
					null, null, null);
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				return exifOrientationToDegrees(exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				Log.e("ActivityAddMemory", "Error checking exif", e);
			}
		}
		return 0f;
	}

	/**
	 * Maps the three pure rotation tags to degrees; every other value, including the mirrored
	 * ones, yields 0.
	 */
	private float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	@Override
	protected void onStart() {
		// Analytics tracking starts here and stops in onStop, following the screen's visible
		// lifetime.
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
