/*
 * Drives the login, sign-up and new-password screens through their form fields and checks each
 * outcome. A malformed mail gives a toast and no dialog. Server refusals give dialogs with French
 * texts. Success starts Accueil and finishes the screen. Fresh accounts use random mails so they
 * never collide with accounts made by other tests.
 */
package com.vallezo.auvergnetrip.start;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.Accueil;
import com.vallezo.auvergnetrip.activities.ActivityLogin;
import com.vallezo.auvergnetrip.activities.ActivityNewPassword;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StartTestBase {

	private static final String INVALID_MAIL = "Veuillez saisir une adresse email valide.";
	private static final String NOT_FOUND = "Ce compte n'existe pas. Veuillez pr\u00e9alablement cr\u00e9er votre compte.";

	/**
	 * The random UUID makes the mail unused, so it reaches the not-found and fresh sign-up paths.
	 */
	private static String newMail() {
		return "login-" + UUID.randomUUID() + "@example.org";
	}

	/**
	 * Fills both fields and validates. click only idles the main looper, so callers use the await
	 * helpers for the server's outcome.
	 */
	private static void login(ActivityLogin a, String mail, String password) {
		type(a, R.id.editTextLoginMail, mail);
		type(a, R.id.editTextLoginPassword, password);
		click(a, R.id.textViewLoginValid);
	}

	/**
	 * Opens the sign-up layout on a fresh login screen (it must become visible) and submits fixed
	 * names and password with the given mail. Callers await the result.
	 */
	private static ActivityLogin signUpForm(String mail) {
		ActivityLogin a = start(ActivityLogin.class);
		click(a, R.id.textViewLoginCreateAccount);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSignup).getVisibility());
		type(a, R.id.editTextSignupFirstname, "Marie");
		type(a, R.id.editTextSignupLastname, "Curie");
		type(a, R.id.editTextSignupMail, mail);
		type(a, R.id.editTextSignupPassword, "radium");
		click(a, R.id.textViewSignupValid);
		return a;
	}

	// E-mail + password -> login -> favourites downloaded, even with an unreadable queue of changes -> Accueil
	@Test
	public void loginOpensAccueilWithFavourites() throws Exception {
		String mail = userWithFavorites("1");
		forgetUser();
		// Writes bytes that are not a saved list into actionFavorites. The login must still
		// succeed and download the favourites despite the unreadable queue.
		app().openFileOutput("actionFavorites", 0).write("?".getBytes());
		ActivityLogin a = start(ActivityLogin.class);
		login(a, mail, "secret");
		assertStarts(Accueil.class, awaitIntent());
		assertTrue(a.isFinishing());
		assertEquals(mail, dm().getAppUser().getLogin());
		assertEquals("1", dm().getFavorites().get(0).getId());
	}

	// Invalid e-mail refused before any call; unknown mail and wrong password show translated errors, an error without details the unknown error; link to ActivityNewPassword
	@Test
	public void loginErrorsAndForgottenPasswordLink() throws Exception {
		String mail = signUp();
		dm().setAppUser(null);
		ActivityLogin a = start(ActivityLogin.class);
		// A malformed mail is refused on the device: a toast appears, and no dialog, since no
		// request is sent.
		login(a, "pas-un-mail", "secret");
		assertEquals(INVALID_MAIL, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		login(a, newMail(), "secret");
		awaitDialog("Adresse e-mail", NOT_FOUND);
		login(a, mail, "faux");
		awaitDialog("Mot de passe", "Ce champ est incorrect.");
		// The body {"code":500} carries no details list, so the app falls back to its
		// unknown-error message.
		try (AutoCloseable refusing = answer("{\"code\":500}")) {
			login(a, mail, "secret");
			awaitDialog("Attention", "Une erreur inconnue s'est produite. Veuillez v\u00e9rifier votre connexion internet.");
		}
		// After all these failures no user is set and no activity has been started.
		assertNull(dm().getAppUser());
		assertNull(nextStartedActivity());
		click(a, R.id.textViewLoginForgottenPassword);
		assertStarts(ActivityNewPassword.class, nextStartedActivity());
	}

	// Sign-up form -> account -> Accueil; the same mail again -> "Cette valeur est déjà utilisée."
	@Test
	public void signUpOpensAccueilAndRefusesTakenMail() {
		String mail = newMail();
		ActivityLogin a = signUpForm(mail);
		assertStarts(Accueil.class, awaitIntent());
		assertTrue(a.isFinishing());
		assertEquals("Marie", dm().getAppUser().getFirstName());
		// A second sign-up with the same mail is refused by the server, and nothing starts.
		signUpForm(mail);
		awaitDialog("Adresse e-mail", "Cette valeur est d\u00e9j\u00e0 utilis\u00e9e.");
		assertNull(nextStartedActivity());
	}

	// Known e-mail -> request -> confirmation whose Ok finishes the screen
	@Test
	public void newPasswordIsConfirmed() {
		String mail = signUp();
		ActivityNewPassword a = start(ActivityNewPassword.class);
		type(a, R.id.editTextNewPassword, mail);
		click(a, R.id.textViewNewPasswordValid);
		AlertDialog d = awaitDialog("Modification mot de passe", "Nouveau mot de passe envoy\u00e9 \u00e0 votre adresse e-mail.");
		assertFalse(a.isFinishing());
		// The confirmation's neutral button finishes the screen; until then it stays open.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		after(0);
		assertTrue(a.isFinishing());
	}

	// Invalid e-mail -> toast and no call; unknown e-mail -> translated error, screen stays
	@Test
	public void newPasswordRefusesBadMails() {
		ActivityNewPassword a = start(ActivityNewPassword.class);
		type(a, R.id.editTextNewPassword, "pas-un-mail");
		click(a, R.id.textViewNewPasswordValid);
		assertEquals(INVALID_MAIL, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(a, R.id.editTextNewPassword, newMail());
		click(a, R.id.textViewNewPasswordValid);
		awaitDialog("Adresse e-mail", NOT_FOUND);
		assertFalse(a.isFinishing());
	}
}
