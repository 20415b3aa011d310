package cn.com.lanlano.chsiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.http.ChsiHttpClient;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.BackendServer;

/**
 * Test helpers: the stand-in server in-process, a signed-in user, and waiting for background work.
 */
public class TestServer {
	public static final String KEY = "0123456789abcdef";
	public static final String ACCOUNT = "account\tstudent\tsecret123\tu1001\t张三\t" + KEY + "\t1";

	public static BackendServer start(String... lines) throws Exception {
		return new BackendServer(String.join("\n", lines), new File("stubs/standin/static")).start();
	}

	/** Signs student in at the passport and stores what LoginActivity stores. */
	public static void signIn(Context context) throws Exception {
		// the registration broadcast of the app's start goes first, with nobody signed in
		shadowOf(Looper.getMainLooper()).idle();
		HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.chsiPassportLogin)).openConnection();
		conn.setDoOutput(true);
		new DataOutputStream(conn.getOutputStream()).writeBytes("username=student&password=secret123");
		String ticket = conn.getHeaderField("Set-Cookie").split("[=;]")[1];
		context.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("userId", "u1001")
				.putString("username", "student").putString("xm", "张三").putString("auth", ticket)
				.putString("cookie", "CASTGC=" + ticket)
				.putString("CASJWC", ChsiHttpClient.checkAuthorization(context.getString(R.string.chsiLogin), ticket))
				.commit();
		new MessageDao(context).insertSecurityInfo(KEY, "1");
	}

	/** Runs the main looper (and its delayed posts) until the condition holds, at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}
}
