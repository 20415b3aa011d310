/*
 * Covers the account side of the app: the settings tab's signed-in panel and its sign-in prompt,
 * the login form, the push switch and about page, and logout. State passes through the "logindata"
 * preferences, which hold userId, auth (the ticket), cookie and CASJWC. Tests that need the
 * network start BackendServer with ACCOUNT, and stopServer shuts it down after each test.
 */
package cn.com.lanlano.chsiapp.fragment;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.signIn;
import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import cn.com.lanlano.chsiapp.AboutActivity;
import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.showhelp.ShowHelpActivity;
import cn.com.lanlano.chsiapp.showsetting.PushSettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences login = app.getSharedPreferences("logindata", Context.MODE_PRIVATE);
	/**
	 * Stays null in tests that make no requests, so stopServer skips it.
	 */
	private BackendServer server;
	private MainActivityFrame frame;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Builds a new frame on each call and replaces the field. The idle after switching tabs lets
	 * the fragment transaction attach the settings page before its content view is returned.
	 */
	private View openSettingsTab() {
		frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		((FragmentTabHost) frame.findViewById(android.R.id.tabhost)).setCurrentTabByTag("setting");
		shadowOf(Looper.getMainLooper()).idle();
		return frame.findViewById(R.id.realtabcontent);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the next started activity. Returns null when none is queued.
	 */
	private String nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void aLiveTicketShowsTheAccountAndARefusedOneThePrompt() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		// Drops CASJWC so that the assert below shows the page's check fetched and stored it
		// again.
		login.edit().remove("CASJWC").commit();
		final View tab = openSettingsTab();
		waitFor(() -> "张三".equals(text(tab, R.id.login_name)));
		assertTrue(login.contains("CASJWC"));
		assertEquals("账号student", text(tab, R.id.login_account));
		assertEquals(View.GONE, tab.findViewById(R.id.btn_login).getVisibility());

		// A ticket the server does not know. The reopened page must fall back to the prompt and
		// clear userId.
		login.edit().putString("auth", "dead").commit();
		final View again = openSettingsTab();
		waitFor(() -> again.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, again.findViewById(R.id.login_not).getVisibility());
		assertNull(login.getString("userId", null));
	}

	@Test
	public void leavingThePageBeforeItsCheckRunsDropsTheCheck() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		final List<Runnable> held = new ArrayList<Runnable>();
		// Collects AsyncTask runnables instead of running them, so the page's check can be run by
		// hand after the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<MainActivityFrame> controller = Robolectric.buildActivity(MainActivityFrame.class).setup();
		((FragmentTabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("setting");
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		// the check that the page started runs only now, with the page gone, and must not crash
		for (Runnable task : held) {
			// Runs each held task on this thread after destroy. The test passes as long as neither
			// this nor the idle below throws.
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withNoTicketThePromptOpensLoginAndAGoodAccountSignsIn() throws Exception {
		server = TestServer.start(ACCOUNT);
		final View tab = openSettingsTab();
		// With nobody signed in, the check ends by showing the login_not prompt.
		waitFor(() -> tab.findViewById(R.id.login_not).getVisibility() == View.VISIBLE);
		tab.findViewById(R.id.login_not).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted());

		final Activity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) loginScreen.findViewById(R.id.account)).setText("student");
		((EditText) loginScreen.findViewById(R.id.password)).setText("secret123");
		loginScreen.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> loginScreen.isFinishing());
		// A successful sign-in returns RESULT_OK and saves userId, a cookie of the form CASTGC=
		// plus the auth ticket, and the server's key under "1".
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
		assertEquals("u1001", login.getString("userId", null));
		assertTrue(login.getString("cookie", "").equals("CASTGC=" + login.getString("auth", "")));
		assertEquals(TestServer.KEY, new cn.com.lanlano.chsiapp.db.MessageDao(app).getSecurityKey("1"));
		// The still-open tab updates from the sign-in without being reopened; idling delivers what
		// the login posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("张三", text(tab, R.id.login_name));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_info).getVisibility());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldSendsNothing() throws Exception {
		server = TestServer.start(ACCOUNT);
		Activity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) loginScreen.findViewById(R.id.account);
		// An empty account field sets the required-field error on the form, and no request is
		// made.
		loginScreen.findViewById(R.id.btn_sign_in).performClick();
		assertEquals(app.getString(R.string.error_field_required), account.getError().toString());

		account.setText("student");
		((EditText) loginScreen.findViewById(R.id.password)).setText("wrong");
		loginScreen.findViewById(R.id.btn_sign_in).performClick();
		// The toast carries the server's message text as is.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(login.getString("userId", null));
	}

	@Test
	public void theHelpRowOpensTheHelpPage() {
		openSettingsTab().findViewById(R.id.my_help).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowHelpActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(app.getString(R.string.help_url), intent.getStringExtra("showUrl"));
		assertEquals(app.getString(R.string.help_title), intent.getStringExtra("title"));
	}

	@Test
	public void thePushSwitchIsSavedAndStopsOrResumesPush() {
		openSettingsTab().findViewById(R.id.setting).performClick();
		assertEquals(PushSettingActivity.class.getName(), nextStarted());
		Activity settings = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		SharedPreferences push = app.getSharedPreferences("standin_push", Context.MODE_PRIVATE);
		// The first click turns notifications on and push resumes. The click on title_list below
		// flips the setting back. Both values are stored as the strings "true" and "false" in
		// "Notification", mirrored by the boolean stopped in "standin_push".
		settings.findViewById(R.id.swbutton).performClick();
		assertEquals("true", app.getSharedPreferences("Notification", Context.MODE_PRIVATE).getString("setNotf", ""));
		assertEquals(false, push.getBoolean("stopped", true));
		settings.findViewById(R.id.title_list).performClick();
		assertEquals("false", app.getSharedPreferences("Notification", Context.MODE_PRIVATE).getString("setNotf", ""));
		assertEquals(true, push.getBoolean("stopped", false));

		// A new instance reads the saved setting, so the switch shows off. Nobody is signed in
		// here, so the logout button is INVISIBLE.
		settings = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		assertEquals(false, ((android.widget.CompoundButton) settings.findViewById(R.id.swbutton)).isChecked());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.btn_loginout).getVisibility());
		settings.findViewById(R.id.about).performClick();
		assertEquals(AboutActivity.class.getName(), nextStarted());
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
	}

	@Test
	public void logoutKillsTheTicketClearsTheLoginAndShowsThePrompt() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		final View tab = openSettingsTab();
		String ticket = login.getString("auth", "");
		Activity settings = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_loginout).performClick();
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !login.contains("userId"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_login).getVisibility());
		// The old ticket is checked against the login server after logout, which shows the server
		// has revoked it and not just forgotten it locally.
		assertEquals("unauthorized", cn.com.lanlano.chsiapp.http.ChsiHttpClient.checkAuthorization(app.getString(R.string.chsiLogin), ticket));
		// ORs over every broadcast sent, so one NOTIFICATION_RECEIVED_ACTION carrying a total
		// extra is enough.
		boolean total = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			total |= FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION.equals(intent.getAction()) && intent.hasExtra("total");
		}
		assertTrue(total);
	}

	@Test
	public void aFailedOrOfflineLogoutKeepsTheLoginData() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		// With the server down, the logout request fails. There is no condition to wait for, so a
		// fixed sleep gives the background task time to finish.
		server.stop();
		server = null;
		Activity settings = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_loginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("u1001", login.getString("userId", null));

		settings = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		// With no active network, logout stops before any request, shows the no-connection toast
		// and keeps userId.
		shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.btn_loginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("u1001", login.getString("userId", null));
	}
}
