/*
 * Checks how favourites behave offline. While the backend is stopped, an edit is applied to the
 * local list at once and one pending change is saved under the "actionFavorites" key. A
 * getFavorites call that cannot reach the server leaves both unchanged, and a fresh process
 * started from the splash screen still reaches Accueil with them. After the try block closes the
 * handle from stopBackend, the server list matches and nothing stays saved under the queue key.
 */
package com.vallezo.auvergnetrip.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elletor.utils.Utils;
import com.vallezo.auvergnetrip.activities.Accueil;
import com.vallezo.auvergnetrip.activities.Splashscreen;
import com.vallezo.auvergnetrip.model.ActionFavorite;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflineFavoritesTest extends FavoritesBase {

	/**
	 * Reads the pending-change queue straight from storage. The final assertion relies on null
	 * here, which means nothing at all is saved under the key, not an empty list.
	 */
	private static List<?> queue() throws Exception {
		return (List<?>) Utils.load("actionFavorites", app());
	}

	@Test // Unreachable backend -> change queued and applied locally, kept on a failed resend and a restart, sent by the next getFavorites
	public void changeQueuedOfflineThenSent() throws Exception {
		userWithFavorites("1", "2");
		try (AutoCloseable restart = stopBackend()) {
			// The edit still reports success with the backend down, because the local list already
			// drops 1 and one change is waiting in the queue.
			assertTrue(call(done -> client().editFavorite(app(), done, new ActionFavorite("1", true))));
			assertEquals(List.of("2"), ids());
			assertEquals(1, queue().size());
			assertTrue(call(done -> client().getFavorites(app(), done)));
			assertEquals(List.of("2"), ids());
			assertEquals(1, queue().size());
			resetApp(); // a new process, the backend still down: Accueil gets the saved favourites
			Robolectric.buildActivity(Splashscreen.class).setup();
			// The splash screen moves on only after its delay, so the main looper is advanced in
			// 100 ms steps until the started activity is Accueil.
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Intent next = nextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(Accueil.class.getName());
			});
			assertEquals(List.of("2"), ids());
			assertEquals(1, queue().size());
		}
		// The handle is closed here, so the backend is reachable again: the server list lacks 1
		// and the queue entry is removed.
		assertEquals(List.of("2"), serverIds());
		assertNull(queue());
	}
}
