package com.vallezo.auvergnetrip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.Session;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient.OnFinishClientListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the app under Robolectric against the backend replacement, started once per test JVM on
 * the address of the auvergnetrip.server setting, with the app's static state reset before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static, so every test class in the JVM uses this one server and sees the data earlier tests
	 * left on it.
	 */
	private static BackendServer backend;

	@Before
	public void resetApp() throws Exception {
		// The lock and the property live in System, shared by the whole JVM, so the server starts
		// only once even when this class is loaded again.
		synchronized (System.class) {
			if (System.getProperty("backend.running") == null) {
				backend = BackendServer.start(URI.create(System.getProperty("auvergnetrip.server")).getPort());
				System.setProperty("backend.running", "true");
			}
		}
		// The singletons are cleared so each test rebuilds them; DataManager then reloads the
		// saved favourites on its next getInstance.
		clearInstance(DataManager.class);
		clearInstance(AuvergneTripClient.class);
		clearInstance(GPSTracker.class);
		// Logging out sets this flag; it is reset so the next test's screens do not quit.
		Consts.QUIT_APPLICATION = false;
		// No Facebook session carries over from an earlier test.
		Session.setActiveSession(null);
	}

	private static void clearInstance(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("mInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, where the backend's answers arrive, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// 500 tries of at least 20 ms each: about 10 s before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idles before each check so answers already queued are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Makes a call of the app's client and waits for its answer. */
	protected static boolean call(Consumer<OnFinishClientListener> request) {
		// An array, so the lambda can set the value; null means no answer yet.
		Boolean[] result = new Boolean[1];
		request.accept(r -> result[0] = r);
		waitFor(() -> result[0] != null);
		// Never null here, because waitFor only returns once the answer is set.
		return result[0];
	}

	/** Signs a new user up through the app's client, which makes it the app user. */
	protected static String signUp() {
		// A random address, because the shared server keeps accounts from earlier tests.
		return signUp("user-" + UUID.randomUUID() + "@example.org");
	}

	protected static String signUp(String mail) {
		if (!call(l -> AuvergneTripClient.getInstance().signup(app(), "Jean", "Dupont", mail, "secret", null, l))) {
			fail("sign-up refused");
		}
		return mail;
	}

	/** Signs a new user up and adds these favourites through the app's client. */
	protected static String userWithFavorites(String... ids) {
		String mail = signUp();
		ActionFavorite[] actions = new ActionFavorite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			actions[i] = new ActionFavorite(ids[i], false);
		}
		// The result is ignored; an add the server refuses is only seen by later checks.
		call(l -> AuvergneTripClient.getInstance().editFavorite(app(), l, actions));
		return mail;
	}

	/** Signs a new user up and creates its memory "Au sommet" at place 2, with what fill adds, through the app's client. */
	protected static Memory userWithMemory(Consumer<Memory> fill) {
		signUp();
		Memory m = new Memory();
		m.setTitle("Au sommet");
		m.setDescription("Vue superbe");
		m.setOi("2");
		m.setVisibility("public");
		fill.accept(m);
		DataManager.getInstance(app()).setCurrentMemory(m);
		AuvergneTripClient.getInstance().createMemory(app(), m, false, false, r -> {});
		// Finished when the memory's share URL is filled in, not when the empty listener is
		// called.
		waitFor(() -> !m.getUrlShare().isEmpty());
		return m;
	}

	/** Gives the device a last known GPS position. */
	protected static void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The provider is enabled as well as given a position.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Closes the backend's port, its data kept; closing what it returns opens the port again. */
	protected static AutoCloseable stopBackend() throws Exception {
		// Relies on BackendServer's private field "server" and method "handle".
		Field field = BackendServer.class.getDeclaredField("server");
		Method handle = BackendServer.class.getDeclaredMethod("handle", HttpExchange.class);
		field.setAccessible(true);
		handle.setAccessible(true);
		HttpServer old = (HttpServer) field.get(backend);
		InetSocketAddress address = old.getAddress();
		old.stop(0);
		return () -> {
			// A stopped HttpServer cannot be started again, so a new one is bound to the same
			// address.
			HttpServer server = HttpServer.create(address, 0);
			server.setExecutor(old.getExecutor());
			server.createContext("/", exchange -> {
				try {
					handle.invoke(backend, exchange);
				} catch (ReflectiveOperationException e) {
					// IOException is the only checked exception a handler may throw.
					throw new java.io.IOException(e);
				}
			});
			server.start();
			// Stored back so a later stopBackend finds the live server.
			field.set(backend, server);
		};
	}

	/** Closes the backend's port and answers every request there with this JSON, or never when it is null, until what it returns is closed. */
	protected static AutoCloseable answer(String json) throws Exception {
		AutoCloseable backend = stopBackend();
		// Bound to the backend's port, so the app's requests reach this server instead.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("auvergnetrip.server")).getPort()), 0);
		server.createContext("/", exchange -> {
			// With null, the exchange is never closed, so the app waits until its own timeout.
			if (json != null) {
				byte[] body = json.getBytes("UTF-8");
				// The length is in bytes, not chars: accented text in UTF-8 takes more bytes than
				// chars.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return () -> {
			// This server is stopped first so the port is free before the backend binds it again.
			server.stop(0);
			backend.close();
		};
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
