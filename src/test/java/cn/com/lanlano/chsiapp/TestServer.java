/*
 * Shared helpers for the Robolectric tests. They start BackendServer from tab-separated data
 * lines, sign the test account in through the real login screen, build encrypted push payloads and
 * feed them to MyReceiver, drive XListView by touch, and pump the main looper until a condition
 * holds. The constants tie these together: ACCOUNT carries KEY, so pushes encrypted with KEY can
 * be read by the app after signIn().
 */
package cn.com.lanlano.chsiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.adapter.MessageAdapter;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.receiver.MyReceiver;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.BackendServer;

/**
 * Test helpers: the stand-in server in-process, a signed-in user, pushed messages, and waiting for
 * background work.
 */
public class TestServer {
	/**
	 * Sixteen ASCII characters, so 16 bytes and an AES-128 key. The same value is a field of
	 * ACCOUNT, and AccountTest checks that sign-in stores it under "1", the ver that pushFromS01
	 * sends.
	 */
	public static final String KEY = "0123456789abcdef";
	public static final String ACCOUNT = "account\tstudent\tsecret123\tu1001\t张三\t" + KEY + "\t1";
	/** Messages on the server: s01 to student and the reply, then s02 to student. */
	public static final String M1 = "message\t1\tyz\t教务平台\ts01\t学籍办\tu1001\t张三\t学籍已更新\t20261201093000\ttrue";
	/**
	 * M2 swaps M1's sender and receiver, making it the reply inside the same s01 conversation. M3
	 * comes from s02, so the server holds two conversations.
	 */
	public static final String M2 = "message\t2\tyz\t教务平台\tu1001\t张三\ts01\t学籍办\t收到\t20261201100000\ttrue";
	public static final String M3 = "message\t3\tbg\t认证中心\ts02\t报告中心\tu1001\t张三\t报告已出具\t20261205080000\tfalse";

	/**
	 * The lines are joined with newlines into the server's data text. Passing no lines gives empty
	 * data.
	 */
	public static BackendServer start(String... lines) throws Exception {
		return new BackendServer(String.join("\n", lines), new File("stubs/standin/static")).start();
	}

	/** Signs student in through LoginActivity's own form and task. */
	public static void signIn() throws Exception {
		// the registration broadcast of the app's start goes first, with nobody signed in
		shadowOf(Looper.getMainLooper()).idle();
		// Called before any activity is built, right after the idle above, so the registration
		// broadcast from the app's start has already run with nobody signed in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("student");
		((EditText) login.findViewById(R.id.password)).setText("secret123");
		login.findViewById(R.id.btn_sign_in).performClick();
		// Keeps the looper running until the login task succeeds and the screen finishes. After 15
		// s the assert in waitFor fails, for example on a wrong password.
		waitFor(login::isFinishing);
	}

	/** A custom message as the push service hands it on: json encrypted with key under ver. */
	public static String pushed(String ver, String key, String json) throws Exception {
		// ECB with PKCS5 padding pads the UTF-8 bytes up to a whole 16-byte block. For example, 20
		// bytes become 32 bytes of ciphertext and then 44 Base64 characters. init throws unless
		// key is 16, 24 or 32 bytes long.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		String msg = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		// The envelope carries ver next to the Base64 ciphertext. In these tests ver "1" is always
		// paired with KEY.
		return new JSONObject().put("ver", ver).put("msg", msg).toString();
	}

	/** A message from s01 on the yz system to userId, as pushed. */
	public static String message(String msgId, String userId) {
		// Built by plain concatenation with no escaping, so msgId and userId must not contain
		// quotes or backslashes. Every value, answerable included, is a JSON string.
		return "{\"type\":\"msg\",\"msgId\":\"" + msgId + "\",\"userId\":\"" + userId + "\",\"sys\":\"yz\",\"sysName\":\"教务平台\","
				+ "\"senderId\":\"s01\",\"senderName\":\"学籍办\",\"receiverId\":\"" + userId + "\",\"receiverName\":\"张三\","
				+ "\"content\":\"新消息\",\"sendOn\":\"20261211080000\",\"answerable\":\"true\"}";
	}

	/** Hands message msgId from s01 to u1001 to the app's receiver, as the push service does. */
	public static void pushFromS01(Context context, String msgId) throws Exception {
		// onReceive runs synchronously on a fresh receiver, with no broadcast dispatch. Any work
		// it posts still needs the main looper to be idled.
		new MyReceiver().onReceive(context, new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message(msgId, "u1001"))));
	}

	/** Pulls the list's header down past its height and lets go, as a finger does. */
	public static void pullDown(XListView list) {
		// All three events share one timestamp. The finger moves from y 10 to y 400 in a single
		// step, 390 px, which is meant to pass the header's height so the release triggers a
		// refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** The conversation adapter behind the messages tab's list, without its header and footer. */
	public static MessageAdapter adapterOf(XListView list) {
		// The cast holds because ListView wraps its adapter in HeaderViewListAdapter once a header
		// or footer is added.
		return (MessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** What the list's load-more footer says. */
	public static String footerText(XListView list) {
		// Assumes the footer's first child is a TextView.
		return ((TextView) ((ViewGroup) list.findViewById(R.id.footer)).getChildAt(0)).getText().toString();
	}

	/** Runs the main looper (and its delayed posts) until the condition holds, at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time. Each round sleeps 20 ms of real time so background
		// threads can progress, then advances Robolectric's clock by 500 ms so delayed posts run.
		// A condition that is already true returns at once, and an exception from it propagates.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}
}
