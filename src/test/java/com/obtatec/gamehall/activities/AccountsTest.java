/*
 * Drives the account screens end to end against the stub server by building each activity with
 * Robolectric, typing into its fields and clicking its buttons. Server replies arrive
 * asynchronously, so results are awaited with waitUntil, while checks the app makes locally are
 * asserted at once from the latest toast. Activities within a test hand state to each other
 * through the USER_INFO preferences and through the intents each screen starts. Each test builds
 * later screens from those intents, so the order of steps inside a test matters.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, log in, forgotten and changed passwords, My activity's check-in, Facebook and Twitter. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Set in setUp to the Robolectric application, after the stub server is started. Used for
	 * string resources and the shared preference files.
	 */
	private Context mContext;

	@Before
	public void setUp() {
		stub.server.StubServer.start();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerThenLogInThenTheMenuPictureOpensTheAccountWhoseLogOffSignsOut() {
		String email = newEmail();
		Activity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("from", "Menu")).setup().get();
		// An address without email form is refused with a toast before anything is sent. The
		// password fields keep their text, so the second attempt only has to replace the name.
		type(register, R.id.register_name, "not-an-email");
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_confirm_pswd, "secret1");
		register.findViewById(R.id.register_confirm).performClick();
		assertEquals(mContext.getString(R.string.emailformat), ShadowToast.getTextOfLatestToast());

		type(register, R.id.register_name, email);
		register.findViewById(R.id.register_confirm).performClick();
		// Registration finishes the screen only after the server answers. The stored USERSTYLE is
		// "1" for an email account, against "2" after Facebook and "3" after Twitter in the tests
		// below.
		waitUntil("the screen", register::isFinishing);
		assertEquals(email, userInfo().getString("USERID", null));
		assertEquals("1", userInfo().getString("USERSTYLE", null));

		// The login screen offers the account; a wrong password is refused.
		Activity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		// The login screen is prefilled with the USERID that registration stored.
		assertEquals(email, text(login, R.id.input_name));
		// An empty password is refused locally, so the toast can be asserted without waiting.
		login.findViewById(R.id.btn_log_on).performClick();
		assertEquals(mContext.getString(R.string.account_pass_empty), ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_password, "wrong-pass");
		login.findViewById(R.id.btn_log_on).performClick();
		// A wrong password is rejected by the server, so the toast is awaited, and the screen must
		// stay open afterwards.
		waitUntil("the screen", () -> mContext.getString(R.string.account_pass_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.input_password, "secret1");
		login.findViewById(R.id.btn_log_on).performClick();
		waitUntil("the screen", login::isFinishing);
		SharedPreferences prefs = userInfo();
		assertEquals(email, prefs.getString("USERID", null));
		assertEquals(email, prefs.getString("USER_NAME", null));
		assertEquals("secret1", prefs.getString("PASSWORD", null));
		// Login also reports to the server's /stat/login endpoint. The request is matched by the
		// contents of its query, since it may arrive after the screen closes.
		waitUntil("the screen", () -> stub.server.StubServer.received("/stat/login").stream()
				.anyMatch(q -> q.contains("username=" + email) && q.contains("logined=1")));

		// The side menu's picture opens the account screen.
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = mainScreen.get();
		assertEquals(email, text(main, R.id.name));
		assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
		main.findViewById(R.id.pic).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
		assertEquals(email, text(info, R.id.tvUesrID));
		info.findViewById(R.id.btnPassword).performClick();
		assertEquals(OriginalPassActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// Sign out opens the login screen; back on the menu and My activity, nobody is signed in.
		info.findViewById(R.id.btnLogoff).performClick();
		assertEquals(LogInActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// Without this pause and resume, the menu would still show the account that was signed out
		// on the other screen.
		mainScreen.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, openMyActivity().findViewById(R.id.login_button).getVisibility());
		main.findViewById(R.id.pic).performClick();
		assertEquals(LogInActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordIsResetThenChanged() throws Exception {
		String email = newEmail();
		// The account is registered directly through UserInfoManager, where 1 means success, with
		// a security question and answer to recover it by. The question is URL-encoded because it
		// holds spaces and a "?".
		assertEquals(1, UserInfoManager.getInstance(mContext).getServerResult(UserInfo.getRegisterLink(
				UserInfo.getURLEncoder(email), "secret1", UserInfo.getURLEncoder("Your first pet?"),
				"rex", "1")));

		Activity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.forgetpw).performClick();
		// The forgotten-password screen is built from the intent the login screen started, so it
		// receives whatever extras that intent carries.
		Activity forget = Robolectric.buildActivity(ForgetPWActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(forget, R.id.register_name, email);
		forget.findViewById(R.id.register_confirm).performClick();
		// The name is sent first; the screen then shows the account's security question once the
		// server has looked it up.
		waitUntil("the screen", () -> "Your first pet?".equals(text(forget, R.id.tv_security)));

		// A wrong answer is tried first and must bring the server's error toast. The right answer,
		// "rex", then finishes the screen and hands the account name on in the userName extra.
		type(forget, R.id.answer, "tom");
		forget.findViewById(R.id.register_confirm).performClick();
		waitUntil("the screen", () -> mContext.getString(R.string.security_answers_error).equals(ShadowToast.getTextOfLatestToast()));
		type(forget, R.id.answer, "rex");
		forget.findViewById(R.id.register_confirm).performClick();
		waitUntil("the screen", forget::isFinishing);
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals(email, next.getStringExtra("userName"));

		Activity original = Robolectric.buildActivity(OriginalPassActivity.class, next).setup().get();
		// A three-character password is refused locally with the length toast, and nothing is
		// sent.
		type(original, R.id.Original_password, "abc");
		original.findViewById(R.id.Btn_nextstep).performClick();
		assertEquals(mContext.getString(R.string.pass_limit_6), ShadowToast.getTextOfLatestToast());
		type(original, R.id.Original_password, "newpass1");
		original.findViewById(R.id.Btn_nextstep).performClick();
		waitUntil("the screen", original::isFinishing);
		assertEquals(mContext.getString(R.string.PassChanged), ShadowToast.getTextOfLatestToast());

		// Logging in with the new password proves the server stored it, not only the preferences.
		logIn(email, "newpass1");
		assertEquals("newpass1", userInfo().getString("PASSWORD", null));

		// Signed in, the password is changed again from the change-password screen.
		Activity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		assertEquals(email, text(change, R.id.user));
		type(change, R.id.new_password, "newpass2");
		type(change, R.id.confirm_pswd, "newpass2");
		change.findViewById(R.id.btn_password).performClick();
		waitUntil("the screen", change::isFinishing);
		assertEquals("newpass2", userInfo().getString("PASSWORD", null));
		// Clearing the preferences signs the user out, so the final login must go to the server
		// with the latest password.
		userInfo().edit().clear().commit();
		logIn(email, "newpass2");
	}

	@Test
	public void myActivityChecksInOnceADayAndTheStreakGoesOn() {
		String email = newEmail();
		// Registered with an empty security question and answer, since this test never recovers
		// the account.
		assertEquals(1, UserInfoManager.getInstance(mContext).getServerResult(UserInfo.getRegisterLink(
				UserInfo.getURLEncoder(email), "secret1", "", "", "1")));
		// Writing USERID and USERSTYLE directly signs the account in without going through the
		// login screen.
		userInfo().edit().putString("USERID", email).putString("USERSTYLE", "1").commit();

		Activity my = openMyActivity();
		assertEquals(email, text(my, R.id.name));
		assertEquals("0", text(my, R.id.creditsnum));
		ListView top = (ListView) my.findViewById(R.id.toplist);
		// A new account has 0 credits, and the ranking lists between one and six entries. Its
		// first row carries a masked name.
		assertTrue(top.getAdapter().getCount() > 0 && top.getAdapter().getCount() <= 6);
		Map<?, ?> first = (Map<?, ?>) top.getAdapter().getItem(0);
		assertEquals("No. 1", first.get("ItemTitle"));
		assertEquals("t***@example.com", first.get("ItemName"));

		// The first check-in is worth 1 credit: the count goes from 0 to 1, the dialog shows 1,
		// and the button is disabled.
		my.findViewById(R.id.checkin).performClick();
		waitUntil("the screen", () -> "1".equals(text(my, R.id.creditsnum)));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("1", ((TextView) shown.findViewById(R.id.checkpoint)).getText().toString());
		assertFalse(my.findViewById(R.id.checkin).isClickable());

		// The same day the button stays off, and a check-in sent anyway is refused.
		Activity again = openMyActivity();
		assertEquals("1", text(again, R.id.creditsnum));
		assertFalse(again.findViewById(R.id.checkin).isClickable());
		// The request count is taken before the click. performClick still runs the click listener
		// on a view that is not clickable, so a request goes out, and the server's refusal leaves
		// the credits at 1.
		int sent = stub.server.StubServer.received("/api/checkin/do").size();
		again.findViewById(R.id.checkin).performClick();
		waitUntil("the screen", () -> stub.server.StubServer.received("/api/checkin/do").size() > sent);
		assertEquals("1", text(openMyActivity(), R.id.creditsnum));

		// The next day the streak goes on: two days in a row earn 2 credits.
		stub.server.StubServer.advanceDays(1);
		try {
			Activity next = openMyActivity();
			assertTrue(next.findViewById(R.id.checkin).isClickable());
			next.findViewById(R.id.checkin).performClick();
			// The second day in a row earns 2 credits, so the total goes from 1 to 3.
			waitUntil("the screen", () -> "3".equals(text(next, R.id.creditsnum)));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("2", ((TextView) dialog.findViewById(R.id.checkpoint)).getText().toString());
			assertEquals("2day(s)", ((TextView) dialog.findViewById(R.id.consecutivecheck)).getText().toString());
		} finally {
			stub.server.StubServer.advanceDays(-1);
		}
	}

	@Test
	public void facebookSignInThenSignOutFromMyActivity() {
		// The "from" extra set to "MyActivity" is the same one the My activity screen would pass.
		Activity login = Robolectric.buildActivity(LogInActivity.class,
				new Intent().putExtra("from", "MyActivity")).setup().get();
		login.findViewById(R.id.facebook).performClick();
		waitUntil("the screen", login::isFinishing);
		SharedPreferences prefs = userInfo();
		assertEquals("2", prefs.getString("USERSTYLE", null));
		assertEquals("100000000000001", prefs.getString("USERID", null));
		assertEquals("Local Test User", prefs.getString("USER_NAME", null));
		// A Facebook sign-in stores the account's id and display name but no password.
		assertNull(prefs.getString("PASSWORD", null));

		ActivityController<MyActivity> myScreen = Robolectric.buildActivity(MyActivity.class).setup();
		Activity my = myScreen.get();
		// The test waits for the loading dialog to close, so the name and the buttons are read
		// after the first load.
		waitUntil("the screen", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Local Test User", text(my, R.id.name));
		// Resetting the password is hidden because a Facebook account has no password here.
		assertEquals(View.GONE, my.findViewById(R.id.resetpw).getVisibility());
		my.findViewById(R.id.signout).performClick();
		// Signing out closes the Facebook session and removes USERID, so the login button shows
		// again.
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(userInfo().getString("USERID", null));
		assertEquals(View.VISIBLE, my.findViewById(R.id.login_button).getVisibility());

		// Back on the screen signed out, the ranking is loaded again; signed in once more, the
		// check-in button is drawn usable.
		ListView top = (ListView) my.findViewById(R.id.toplist);
		// The adapter object is kept to show by identity that resuming builds a new ranking
		// adapter rather than reusing the one already shown.
		Object shown = top.getAdapter();
		myScreen.pause().resume();
		waitUntil("the screen", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNotSame(shown, top.getAdapter());
		Activity again = Robolectric.buildActivity(LogInActivity.class,
				new Intent().putExtra("from", "MyActivity")).setup().get();
		again.findViewById(R.id.facebook).performClick();
		waitUntil("the screen", again::isFinishing);
		myScreen.pause().resume();
		waitUntil("the screen", () -> !ShadowDialog.getLatestDialog().isShowing());
		// After signing in again and resuming, the check-in button's background must come from the
		// btn_color_style resource, which is how it is drawn usable.
		assertEquals(R.layout.btn_color_style,
				shadowOf(my.findViewById(R.id.checkin).getBackground()).getCreatedFromResId());
	}

	@Test
	public void pastingPastATextLimitKeepsWhatFitsWithTheCaretAfterIt() {
		Activity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("from", "Menu")).setup().get();
		Activity forget = Robolectric.buildActivity(ForgetPWActivity.class).setup().get();
		Activity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		Activity comment = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("gnid", "1003")).setup().get();
		Activity feedback = Robolectric.buildActivity(FdbActivity.class).setup().get();
		Object[][] fields = { { register, R.id.register_name, 50 }, { register, R.id.register_password, 50 },
				{ register, R.id.register_confirm_pswd, 50 }, { register, R.id.securityqt, 50 },
				{ register, R.id.answer, 50 }, { forget, R.id.register_name, 50 }, { forget, R.id.answer, 50 },
				{ change, R.id.new_password, 50 }, { change, R.id.confirm_pswd, 50 },
				{ comment, R.id.etTitle, 19 }, { comment, R.id.etComment, 240 }, { feedback, R.id.etComment, 240 } };
		for (Object[] f : fields) {
			EditText field = (EditText) ((Activity) f[0]).findViewById((Integer) f[1]);
			// Each field starts one character short of its limit and "bcd" is inserted at the end,
			// so only "b" fits. For the 50-character fields, that leaves 49 "a"s plus "b", with
			// the caret at 50.
			String start = "a".repeat((Integer) f[2] - 1);
			field.setText(start);
			field.setSelection(start.length());
			field.getText().insert(start.length(), "bcd"); // pasted at the end: 2 over the limit
			assertEquals(start + "b", field.getText().toString());
			assertEquals(start.length() + 1, field.getSelectionStart());
		}
	}

	@Test
	public void twitterSignIn() {
		Activity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.twitter).performClick();
		waitUntil("the screen", login::isFinishing);
		SharedPreferences prefs = userInfo();
		assertEquals("3", prefs.getString("USERSTYLE", null));
		String id = prefs.getString("USERID", "");
		assertFalse(id.isEmpty());
		// The stored user name must equal the userName kept in the sharesdk_Twitter preferences.
		assertEquals(mContext.getSharedPreferences("sharesdk_Twitter", Context.MODE_PRIVATE)
				.getString("userName", null), prefs.getString("USER_NAME", null));
		assertEquals(mContext.getString(R.string.Login_success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types both fields even when a name is prefilled, then waits for the server to accept and
	 * checks the stored USERID.
	 */
	private void logIn(String email, String password) {
		Activity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		type(login, R.id.input_name, email);
		type(login, R.id.input_password, password);
		login.findViewById(R.id.btn_log_on).performClick();
		waitUntil("the screen", login::isFinishing);
		assertEquals(email, userInfo().getString("USERID", null));
	}

	/** MyActivity once its first load is done (progress dialog gone). */
	private Activity openMyActivity() {
		Activity my = Robolectric.buildActivity(MyActivity.class).setup().get();
		waitUntil("the screen", () -> !ShadowDialog.getLatestDialog().isShowing());
		return my;
	}

	private SharedPreferences userInfo() {
		return mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
	}

	private static String newEmail() {
		// nanoTime makes each call return a different address, so each registration asks for a new
		// account.
		return "acc" + System.nanoTime() + "@test.example";
	}

	/**
	 * setText replaces whatever the field held, including text prefilled by the screen.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
