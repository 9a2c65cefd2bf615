/*
 * Drives registration, login, the contact mail and the kept login state through the real screens,
 * clicking views by their text and waiting on toasts. Failure cases point a screen's page at a
 * local Replies server, which either answers with HTML or first drops the connection and then
 * answers. These check that an unreadable reply fails at once, while a missing one is tried again
 * a few seconds later. The last test follows Android's pause, create, stop order between screens,
 * so the saves in onStop and the loads in onCreate run in the order a device uses.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.melvivik.musicvaultfree.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Register, log in, contact and the login state kept across screens.
public class AccountTest extends AppTest {

	/**
	 * This counter is appended to the clock reading, so two calls within the same nanoTime value
	 * still give different names.
	 */
	static int users;

	// a name no earlier test took
	static String newName() {
		return "user" + System.nanoTime() + (users++);
	}

	/**
	 * Opens Register from a new main screen and fills the form without submitting it. A caller can
	 * then check validation or change the page before clicking.
	 */
	static RegisterActivity registerForm(String email, String user, String password) throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Register");
		RegisterActivity register = next(main, RegisterActivity.class);
		((EditText) register.findViewById(R.id.regEmail)).setText(email);
		((EditText) register.findViewById(R.id.regUser)).setText(user);
		((EditText) register.findViewById(R.id.regPassword)).setText(password);
		return register;
	}

	static LoginActivity logIn(String user, String password) throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Login");
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, "Login");
		// If the login dialog never closes, waitFor fails the test after its time limit.
		waitFor(() -> !login.dialog.isShowing());
		return login;
	}

	// registers a new user through the app and returns the name
	static String registered(String password) throws Exception {
		String name = newName();
		RegisterActivity register = registerForm("a@b.example", name, password);
		click(register, "Register");
		// Waiting for the success toast makes sure the account exists before a caller logs in with
		// it.
		waitForToast("Your account has been created, you can login now.");
		return name;
	}

	@Test
	public void registerMakesTheAccountAndOpensLogin() throws Exception {
		String name = newName();
		RegisterActivity register = registerForm("a@b.example", name, "secret");
		click(register, "Register");
		waitForToast("Your account has been created, you can login now.");
		next(register, LoginActivity.class);

		// The second registration reuses the name with a different email and password, so the name
		// is the only thing the two have in common.
		RegisterActivity again = registerForm("c@d.example", name, "other1");
		click(again, "Register");
		waitForToast("Username is already taken, try another one.");
	}

	@Test
	public void registerChecksEachFieldBeforeSending() throws Exception {
		RegisterActivity register = registerForm("", "bob", "secret");
		click(register, "Register");
		assertEquals("Must be a valid email", ((EditText) register.findViewById(R.id.regEmail)).getError().toString());

		register = registerForm("a@b.example", "", "secret");
		click(register, "Register");
		assertEquals("Username cannot be empty", ((EditText) register.findViewById(R.id.regUser)).getError().toString());

		register = registerForm("a@b.example", "bob", "four");
		click(register, "Register");
		// "four" has four characters, one short of the minimum the message names.
		assertEquals("You must have at least 5 characters in your password", ((EditText) register.findViewById(R.id.regPassword)).getError().toString());
		assertNull(register.dialog);
	}

	@Test
	public void loginWithTheRightPasswordLogsIn() throws Exception {
		String name = registered("secret");
		LoginActivity login = logIn(name, "secret");
		assertEquals("Login successful! Welcome " + name, ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainMenu.loggedIn);
		assertEquals(name, MainMenu.USER_NAME);
		next(login, MainMenu.class);
	}

	@Test
	public void loginWithAWrongPasswordFails() throws Exception {
		String name = registered("secret");
		LoginActivity login = logIn(name, "wrong");
		assertEquals("Login failed! Try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainMenu.loggedIn);
		click(login, "Register");
		next(login, RegisterActivity.class);
	}

	@Test
	public void aLoginReplyThatCantBeReadFailsAndNoReplyIsRetriedLater() throws Exception {
		String name = registered("secret");
		LoginActivity login = logIn(name, "secret");
		assertEquals(1, MainMenu.loggedIn);
		// an unreadable reply is no login, whatever the one before said
		login.loginphp = new Replies("<html>down</html>").url();
		click(login, "Login");
		waitForToast("Login failed! Try again.");
		assertEquals(0, MainMenu.loggedIn);

		// no reply: the dialog goes, and the login is tried again a few seconds later
		Replies replies = new Replies(null, "[{\"counter\":1,\"username\":\"" + name + "\"}]");
		login.loginphp = replies.url();
		click(login, "Login");
		// A set loginurl is taken as the sign that the dropped connection was seen, before the
		// clock is moved on.
		waitFor(() -> login.loginurl != null);
		soon();
		// After half a second of app time only the first request has reached the server, so no
		// retry happens before the delay.
		assertEquals(1, replies.count());
		noDialogShows();
		// Each pass moves the clock five seconds. The count of two afterwards shows that exactly
		// one retry reached the server and got the second reply.
		waitFor(() -> {
			later();
			return ("Login successful! Welcome " + name).equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(2, replies.count());
	}

	@Test
	public void registerSaysSoWhenTheReplyCantBeReadAndRetriesLaterWhenThereIsNone() throws Exception {
		RegisterActivity register = registerForm("a@b.example", newName(), "secret");
		register.registerphp = new Replies("<html>down</html>").url();
		click(register, "Register");
		waitForToast("Registration failed, try again.");

		// A usercount of 0 is the reply the retried registration accepts, as the awaited success
		// toast shows.
		Replies replies = new Replies(null, "[{\"usercount\":0}]");
		register.registerphp = replies.url();
		click(register, "Register");
		waitFor(() -> register.registerurl != null);
		soon();
		assertEquals(1, replies.count());
		noDialogShows();
		waitFor(() -> {
			later();
			return "Your account has been created, you can login now.".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void contactOpensAnEmailToTheContactAddress() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Account");
		// The address list is read from the intent carried under EXTRA_INTENT in the intent
		// Contact started, as a chooser carries it.
		click(popup().getContentView(), "Contact");
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "contact@songhub.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	// opens the next screen in Android's order: the old one pauses, the new one is created, then the old one stops
	static <T extends Activity> ActivityController<T> open(ActivityController<?> old, Class<T> expected) {
		old.pause();
		ActivityController<T> opened = started(old.get(), expected).setup();
		// The old screen stops only after the new one is set up, so its onStop save runs after the
		// new screen's onCreate load.
		old.stop();
		return opened;
	}

	@Test
	public void loginStateOutlivesTheScreen() throws Exception {
		// log in, then the main screen that the login opens
		String name = registered("secret");
		// Controllers are kept, rather than bare activities, so each screen can be paused and
		// stopped in order later.
		ActivityController<MainMenu> main = Robolectric.buildActivity(MainMenu.class).setup();
		click(main.get(), "Login");
		ActivityController<LoginActivity> login = open(main, LoginActivity.class);
		((EditText) login.get().findViewById(R.id.username)).setText(name);
		((EditText) login.get().findViewById(R.id.password)).setText("secret");
		click(login.get(), "Login");
		waitForToast("Login successful! Welcome " + name);
		main = open(login, MainMenu.class);
		// These asserts run after the login screen has stopped, so they see the static fields
		// after its save.
		assertEquals(1, MainMenu.loggedIn);
		assertEquals(name, MainMenu.USER_NAME);

		// log out on one screen, then open another
		click(main.get(), "Genres");
		ActivityController<GenreClass> genres = open(main, GenreClass.class);
		click(genres.get(), "Account");
		// SongList's onCreate reloads the login from the preferences before the genres screen
		// stops. The null checks therefore need the logout stored before that stop.
		click(popup().getContentView(), "Logout");
		click(genres.get(), "Search");
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.entry)).setText("rain");
		// The search dialog's button starts SongList with the typed query, which open then
		// expects.
		search.findViewById(R.id.button111).performClick();
		open(genres, SongList.class);
		assertEquals(0, MainMenu.loggedIn);
		assertNull(MainMenu.USER_NAME);

		// download on TopTen, then open another screen
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		// The login is put in the preferences rather than the static fields, because each screen
		// created next reloads from them.
		loggedIn(name);
		ActivityController<Leaderboards> boards = Robolectric.buildActivity(Leaderboards.class).setup();
		click(boards.get(), "All Time");
		ActivityController<TopTen> top = open(boards, TopTen.class);
		LeaderboardsTest.sections(top.get(), LeaderboardsTest.rows("All-Time"));
		SongPageTest.open(top.get(), SongPageTest.LARKS);
		SongPageTest.tap(top.get().header1, R.id.downloadbutton3);
		// The test takes downloadFlag going back to 0 as the end of the download.
		waitFor(() -> MainMenu.downloadFlag == 0);
		click(top.get(), "Home");
		open(top, MainMenu.class);
		// A count of one shows that the download was saved where the new main screen's creation
		// reads it, and the user name survived the same round trip.
		assertEquals(1, MainMenu.DOWNLOAD_COUNT);
		assertEquals(name, MainMenu.USER_NAME);
	}
}
