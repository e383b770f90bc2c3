/*
 * Exercises the com.elletor utility library inside the app under Robolectric. It covers the rate
 * dialog's launch handling, the progress-dialog thread helper, the HTTP helpers against the test
 * backend, the quick alert builder, the list adapter, the clickable text view and a few small
 * utilities. Dialogs are inspected through Robolectric shadows. Clicks are followed by idling the
 * main looper so that work posted by a listener has run before the assertions.
 */
package com.vallezo.auvergnetrip.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.elletor.R;
import com.elletor.utils.*;
import com.elletor.utils.QuickAlertButton.TypeButton;
import com.elletor.utils.adapter.SimpleAdapter;
import com.elletor.utils.widget.ClickableTextView;
import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.data.Consts;

import java.util.*;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ElletorTest extends AppTestBase {

	/**
	 * Returns the latest AlertDialog shown in this test. Later checks compare identity with a
	 * saved dialog to tell whether a new dialog appeared.
	 */
	private static AlertDialog last() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a button of the latest alert, then idles the main looper so that anything the click
	 * posted has run.
	 */
	private static void click(int which) {
		last().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String body(HttpResponse r) throws Exception {
		return EntityUtils.toString(r.getEntity());
	}

	// Rate dialog once the days or the launches are reached; "later" keeps it, "never" stops it
	@Test
	public void appRater() {
		// With these limits the very first launch already shows the dialog, and its title is built
		// from the app name.
		new AppRater("AuvergneTrip", "p", 0, 9).appLaunched(app());
		assertEquals("Noter AuvergneTrip", shadowOf(last()).getTitle());
		// Neutral is "later". The next launch shows no new dialog (the latest dialog is the same
		// one), and the launch after it shows a fresh one.
		click(AlertDialog.BUTTON_NEUTRAL);
		AppRater rater = new AppRater("AuvergneTrip", "p", 30, 3);
		Dialog later = last();
		rater.appLaunched(app());
		assertSame(later, last());
		rater.appLaunched(app());
		assertTrue(last() != later && last().isShowing());
		// Negative is "never", so a further launch adds no dialog.
		click(AlertDialog.BUTTON_NEGATIVE);
		Dialog never = last();
		rater.appLaunched(app());
		assertSame(never, last());
	}

	// Progress shown; message 0 closes it and hands message.obj to this call's callback
	@Test
	public void customThread() {
		// Each run gets its own slot, so the test can check that each callback receives only its
		// own message.
		Object[] got = new Object[2];
		for (int i = 0; i < 2; i++) {
			int n = i;
			// The worker sends message 0 through the shared static handler, carrying "m0" or "m1".
			// The callback must receive exactly that object, and the progress dialog must be
			// closed by then.
			CustomThread.run(app(), () -> CustomThread.handler.obtainMessage(0, "m" + n).sendToTarget(), o -> got[n] = o);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			waitFor(() -> got[n] != null);
			assertEquals("m" + n, got[n]);
			assertFalse(progress.isShowing());
		}
		// This run sends no message, so its progress dialog stays open. The next run sends message
		// 0, and that must close this earlier dialog as well.
		CustomThread.run(app(), () -> {}, null);
		Dialog first = ShadowDialog.getLatestDialog();
		CustomThread.run(app(), () -> CustomThread.handler.sendEmptyMessage(0), null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(first.isShowing());
	}

	// POST and GET reach the backend and give its answer, values encoded; overlapping executeQuery calls each close their progress then call back
	@Test
	public void webservices() throws Exception {
		// Registers a fresh, unique address so that the forgotten-password call answers with code
		// 200.
		String mail = signUp("jean+" + UUID.randomUUID() + "@example.org");
		HashMap<String, String> p = new HashMap<>(Map.of("mail", mail));
		assertEquals("{\"code\":200}", body(Webservices.executePostQuery(Consts.FORGOTTEN_PASSWORD_URL, p)));
		assertEquals("{\"code\":200}", body(Webservices.executeGetQuery(Consts.FORGOTTEN_PASSWORD_URL + "?", p)));
		int[] done = {0};
		// Two executeQuery calls are started before either has finished. Both callbacks must run,
		// and neither progress dialog may remain showing, including the first one.
		Webservices.executeQuery(app(), true, Webservices.Method.POST, Consts.FORGOTTEN_PASSWORD_URL, p, o -> done[0]++);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Webservices.executeQuery(app(), true, Webservices.Method.GET, Consts.FORGOTTEN_PASSWORD_URL + "?", p, o -> done[0]++);
		waitFor(() -> done[0] == 2);
		assertFalse(progress.isShowing() || ShadowDialog.getLatestDialog().isShowing());
	}

	// One button per type; a button's listener runs once the dialog is closed
	@Test
	public void quickAlert() {
		List<Boolean> ran = new ArrayList<>();
		// The positive listener records whether the dialog was still showing when it ran. The
		// button built from a label alone ends up as the neutral button, as the next check reads.
		new QuickAlert(app()).createMessage("Titre", "Texte", new QuickAlertButton(TypeButton.POSITIVE, "Oui", () -> ran.add(last().isShowing())),
				new QuickAlertButton(TypeButton.NEGATIVE, "Non", null), new QuickAlertButton("Ok"));
		assertEquals("Titre Texte", shadowOf(last()).getTitle() + " " + shadowOf(last()).getMessage());
		assertEquals("Non Ok", last().getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " " + last().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		click(AlertDialog.BUTTON_POSITIVE);
		// The list is exactly [false], so the listener ran once and only after the dialog had
		// closed.
		assertEquals(List.of(false), ran);
	}

	// Rows of text and image from string ids, as many as the shorter array, recycled rows refilled
	@Test
	public void simpleAdapter() {
		// There are three strings but only two drawables, so the adapter has two rows.
		SimpleAdapter adapter = new SimpleAdapter(app(), new int[] { R.string.rate, R.string.later, R.string.never },
				new int[] { android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_alert });
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, null);
		// Passing row 0 back as the convert view must return the same view, refilled for row 1
		// with the second string and the second drawable.
		assertSame(row, adapter.getView(1, row, null));
		assertEquals("Plus tard", ((TextView) row.findViewById(R.id.textView)).getText().toString());
		assertEquals(android.R.drawable.ic_dialog_alert,
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
	}

	// Links, #tags and @names get spans only for kinds with a listener, each calling its own listener
	@Test
	public void clickableTextView() {
		ClickableTextView view = new ClickableTextView(app());
		List<String> got = new ArrayList<>();
		view.setHttpListener(got::add);
		view.setSharpListener(t -> got.add("sharp " + t));
		view.setTextClickable("Voir http://www.auvergnetrip.fr, #volcan et @ami");
		// Calls onClick on every span. No listener was set for @names, so no span exists for
		// "@ami" and only two entries arrive.
		for (ClickableSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)) {
			span.onClick(view);
		}
		assertEquals(List.of("http://www.auvergnetrip.fr", "sharp #volcan"), got);
	}

	// dpToPx at 1.5 density, save/load round trip and null when missing, MD5 of UTF-8
	@Test
	@Config(qualifiers = "hdpi")
	public void utils() throws Exception {
		// At hdpi the density is 1.5, so 10 dp gives 15 px.
		assertEquals(15, Utils.dpToPx(app().getResources(), 10));
		// Nothing has been saved under "t4" before this line, so load returns null.
		assertNull(Utils.load("t4", app()));
		Utils.save(new ArrayList<>(List.of("a")), "t4", app());
		assertEquals(List.of("a"), Utils.load("t4", app()));
		assertEquals("764a5b612195721540f6c1081463b67c", Utils.encodeStringToMd5("passé"));
	}
}
