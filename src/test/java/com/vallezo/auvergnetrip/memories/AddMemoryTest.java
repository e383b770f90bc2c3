/*
 * Drives the add-memory screen end to end against the test backend and reads each stored memory
 * back to compare its fields. It covers form checks, the theme limit, visibility, photos from the
 * camera and the gallery, sending, and the dialog offered afterwards. Activities start from
 * intents passed through a Parcel. The camera is answered by writing a small JPEG where its intent
 * asks, and the gallery is a stub content provider. After each send, the id is taken from the
 * share URL of DataManager's current memory and used by fetch to load the memory again from the
 * server.
 */
package com.vallezo.auvergnetrip.memories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.*;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.model.Photo;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddMemoryTest extends AppTestBase {

	/**
	 * Writes the intent to a Parcel and reads it back, so the activity receives unmarshalled
	 * copies of the extras. It then idles the main looper 200 ms for startup work.
	 */
	private static ActivityController<ActivityAddMemory> start(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		ActivityController<ActivityAddMemory> c = Robolectric.buildActivity(ActivityAddMemory.class, Intent.CREATOR.createFromParcel(p)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return c;
	}

	private static ActivityAddMemory open(Intent intent) {
		return start(intent).get();
	}

	/**
	 * The place has id 2 and the title "Puy de Dôme". The stored memory later returns these as
	 * getOi() and getNamePlace().
	 */
	private static Intent atPuy() throws Exception {
		return new Intent().putExtra("argument_oinear", new OINear(new JSONObject(
				"{id:'2',title:'Puy de D\u00f4me',lat:45.77,long:2.96,city:'Orcines',category:'Nature'}")));
	}

	private static ActivityAddMemory openAtPuy() throws Exception {
		return open(atPuy());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/**
	 * Fills both fields, taps send, and waits until the latest dialog's message starts with the
	 * given prefix. A prefix is enough for messages whose ending varies.
	 */
	private static void send(Activity a, String title, String description, String done) {
		((TextView) a.findViewById(R.id.editTextAddMemoryTitle)).setText(title);
		((TextView) a.findViewById(R.id.editTextAddMemoryDescription)).setText(description);
		a.findViewById(R.id.textViewAddMemory).performClick();
		waitFor(() -> message().startsWith(done));
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private static File jpeg(File f) throws Exception {
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Opens the camera from the screen and writes the shot where it asks. */
	private static Intent camera(ActivityAddMemory a) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(R.id.imageViewAddMemoryAddPhoto).performClick();
		// Item 0 of the chooser is the camera. The file named in the started intent's EXTRA_OUTPUT
		// receives an 8x8 JPEG, so a real image is there when the result arrives.
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivity();
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		return camera;
	}

	private static void shoot(ActivityAddMemory a) throws Exception {
		shadowOf(a).receiveResult(camera(a), Activity.RESULT_OK, null);
	}

	/** The media store, with one picture whose file is path (null: none). */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before the provider instance that Robolectric built
		 * answers a query.
		 */
		static String path;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Item 1 of the chooser is the gallery. The result carries a fixed media URI, and that URI is
	 * resolved through Gallery to path.
	 */
	private static void pick(ActivityAddMemory a, String path) {
		Gallery.path = path;
		a.findViewById(R.id.imageViewAddMemoryAddPhoto).performClick();
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	/**
	 * The memory id is the text after the last slash of the share URL.
	 */
	private static String id() {
		String url = DataManager.getInstance(app()).getCurrentMemory().getUrlShare();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Loads the memory from the server into DataManager's current memory and returns it, replacing
	 * whatever that slot held before.
	 */
	private static Memory fetch(String id) {
		call(l -> AuvergneTripClient.getInstance().getMemory(app(), id, l));
		return DataManager.getInstance(app()).getCurrentMemory();
	}

	// Checks, three themes at most, visibility, photos taken and removed (one across a recreation), sent, then sharing or My memories.
	@Test
	public void addsAMemoryWithThemesAndPhotos() throws Exception {
		signUp();
		ActivityAddMemory a = openAtPuy();
		((CompoundButton) a.findViewById(R.id.switchAddMemoryFacebook)).setChecked(false);
		// A blank title is rejected first. Once the title is given, a blank description is
		// rejected.
		send(a, " ", "", "Veuillez saisir un titre.");
		send(a, "Au sommet", " ", "Veuillez compl\u00e9ter");
		View themes = a.findViewById(R.id.layoutAddMemoryThematiques);
		// Tags 1, 3 and 5 select three themes, and 7 is then refused with the limit alert. Tapping
		// 3 again deselects it, so the second 7 fits. This yields the themes for 1, 5 and 7 and
		// exactly one limit alert.
		for (int tag : new int[] { 1, 3, 5, 7, 3, 7 })
			themes.findViewWithTag(tag).performClick();
		assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> "3 th\u00e9matiques maximum".equals(
				String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		a.findViewById(R.id.layoutAddMemoryVisibilitePublic).performClick();
		// Two shots are taken and the second child is removed after confirming. Two children
		// remain while the stored memory has one photo, so the layout keeps one child besides the
		// photos.
		shoot(a);
		shoot(a);
		ViewGroup photos = (ViewGroup) a.findViewById(R.id.layoutAddMemoryAddPhotos);
		click(photos.getChildAt(1));
		yes();
		assertEquals(2, photos.getChildCount());
		send(a, "Au sommet", "Vue superbe", "Votre souvenir a \u00e9t\u00e9 cr\u00e9\u00e9.");
		// With the switch off, OK opens the share screen with its ignore button turned on.
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		Intent share = nextStartedActivity();
		assertEquals(".activities.ActivityShareMemory", share.getComponent().getShortClassName());
		assertTrue(share.getBooleanExtra("argument_display_ignore_button", false));
		Memory m = fetch(id());
		// Expected fields in order: title, description, place id 2, place name, public visibility,
		// the three kept themes and one photo.
		assertEquals("Au sommet|Vue superbe|2|Puy de D\u00f4me|public|[gastronomie, famille, detente]|1", String.join("|",
				m.getTitle(), m.getDescription(), m.getOi(), m.getNamePlace(), m.getVisibility(), "" + m.getThematics(), "" + m.getPhotos().size()));
		// Checks that a shot survives recreation. The camera is started, the activity is
		// recreated, and the result is delivered with request code 200 and no data, so the photo
		// path can only come from what the activity kept across recreation.
		ActivityController<ActivityAddMemory> c = start(atPuy());
		Uri shot = camera(c.get()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		c.recreate();
		a = c.get();
		a.onActivityResult(200, Activity.RESULT_OK, null);
		send(a, "Encore", "Lac", "Votre souvenir");
		assertEquals(shot.getPath(), DataManager.getInstance(app()).getCurrentMemory().getPhotos().get(0).getPathFile());
		// For this memory, OK opens My memories and closes the add screen.
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertEquals(".activities.ActivityMyMemories", nextStartedActivity().getComponent().getShortClassName());
		assertTrue(a.isFinishing());
		// No theme was picked for this memory, so its list is empty.
		assertEquals("[]", "" + fetch(id()).getThematics());
	}

	// Gallery: a picture with no file is refused; a picked file is sent even when its resized copy can't be written.
	@Test
	public void sendsAGalleryPhoto() throws Exception {
		signUp();
		// Registers Gallery under the "media" authority, so the picked content URI is answered by
		// it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		ActivityAddMemory a = openAtPuy();
		// A row with a null path is refused with the unsupported-format alert.
		pick(a, null);
		assertEquals("Ce format de fichier n'est pas support\u00e9.", message());
		pick(a, jpeg(File.createTempFile("pho", ".jpg")).getPath());
		send(a, "Au sommet", "Vue superbe", "Votre souvenir");
		assertEquals(1, fetch(id()).getPhotos().size());
	}

	// With the switch on and a share URL, OK starts Facebook's login for publish permission.
	@Test
	public void okWithFacebookOnAsksToPublish() throws Exception {
		signUp();
		ActivityAddMemory a = openAtPuy();
		send(a, "Au sommet", "Vue superbe", "Votre souvenir");
		click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		Intent login = nextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		// The login request's permissions field is read by reflection and must hold only
		// publish_actions.
		Object request = login.getSerializableExtra("request");
		var permissions = request.getClass().getDeclaredField("permissions");
		permissions.setAccessible(true);
		assertEquals(List.of("publish_actions"), permissions.get(request));
	}

	// The ignore button shows only when asked and ends with RESULT_OK.
	@Test
	public void shareScreenIgnoreButton() {
		// With the extra set, the ignore button ends the screen with RESULT_OK. Without the extra,
		// the button is GONE.
		Activity s = Robolectric.buildActivity(ActivityShareMemory.class,
				new Intent().putExtra("argument_display_ignore_button", true)).setup().get();
		click(s.findViewById(R.id.textViewShareMemoryIgnore));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		s = Robolectric.buildActivity(ActivityShareMemory.class).setup().get();
		assertEquals(View.GONE, s.findViewById(R.id.textViewShareMemoryIgnore).getVisibility());
	}

	// edit_ID in My memories opens the memory in edit mode, an unknown one does not; a removed photo and a new title reach the server.
	@Test
	public void editsAMemoryFromMyMemories() throws Exception {
		// Two real JPEG files are created and added to the memory in the userWithMemory callback.
		List<Photo> taken = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			taken.add(new Photo(jpeg(File.createTempFile("pho", ".jpg")).getPath(), "", false));
		userWithMemory(m -> {
			m.setThematics(new ArrayList<>(List.of("nature")));
			m.getLocation().setLatitude(45.5);
			m.getPhotos().addAll(taken);
		});
		String id = id();
		// The server id of the second fetched photo is the one that must be the only photo left
		// after the removal below.
		String kept = fetch(id).getPhotos().get(1).getIdPhoto();
		WebView web = (WebView) Robolectric.buildActivity(ActivityMyMemories.class).setup().get().findViewById(R.id.webViewInfo);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// An unknown edit id shows an alert and starts nothing. The known id then starts the edit
		// intent, which goes through open and so through a Parcel.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/edit_999999");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(nextStartedActivity());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/edit_" + id);
		Intent[] edit = new Intent[1];
		waitFor(() -> (edit[0] = nextStartedActivity()) != null);
		ActivityAddMemory a = open(edit[0]);
		assertEquals("Puy de D\u00f4me", ((TextView) a.findViewById(R.id.textViewAddMemoryNameOi)).getText().toString());
		assertEquals("Au sommet", ((TextView) a.findViewById(R.id.editTextAddMemoryTitle)).getText().toString());
		assertEquals("Vue superbe", ((TextView) a.findViewById(R.id.editTextAddMemoryDescription)).getText().toString());
		ViewGroup photos = (ViewGroup) a.findViewById(R.id.layoutAddMemoryAddPhotos);
		click(photos.getChildAt(1));
		yes();
		send(a, "Au sommet du Puy", "Vue superbe", "Votre souvenir a \u00e9t\u00e9 modifi\u00e9.");
		Memory e = fetch(id);
		// The title changed, while the visibility, theme and latitude set at creation are kept.
		// Exactly one photo remains and it has the kept id; "?" stands for any other count.
		assertEquals("Au sommet du Puy|public|[nature]|45.5|" + kept, String.join("|", e.getTitle(), e.getVisibility(),
				"" + e.getThematics(), "" + e.getLocation().getLatitude(), e.getPhotos().size() == 1 ? e.getPhotos().get(0).getIdPhoto() : "?"));
	}

	// Model rules: removed photo ids and thematics as sent, several and none.
	@Test
	public void formatsListsForTheServer() {
		Memory m = new Memory();
		// With no removed photos, the result is an array holding one empty string, not an empty
		// array.
		assertEquals("[\"\"]", m.getPhotosRemovedFormated());
		m.getPhotosRemoved().add(new Photo("photos/4.jpg", "4", true));
		m.getPhotosRemoved().add(new Photo("photos/7.jpg", "7", true));
		assertEquals("[\"4\",\"7\"]", m.getPhotosRemovedFormated());
		// Null thematics are formatted as an empty array.
		m.setThematics(null);
		assertEquals("[]", m.getThematicsFormated());
	}
}
