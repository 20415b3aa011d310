package cn.com.lanlano.chsiapp.receiver;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.KEY;
import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageMsg;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;
import cn.com.lanlano.chsiapp.shownews.NewsActivity;
import cn.jpush.android.api.JPushInterface;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MessageDao dao;

	private void loggedIn() {
		// the registration broadcast of the app's start goes first, with nobody signed in
		shadowOf(Looper.getMainLooper()).idle();
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("userId", "u1001").commit();
		dao = new MessageDao(app);
		dao.insertSecurityInfo(KEY, "1");
	}

	private static String pushed(String ver, String key, String json) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		String msg = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		return new JSONObject().put("ver", ver).put("msg", msg).toString();
	}

	private static String message(String msgId, String userId) {
		return "{\"type\":\"msg\",\"msgId\":\"" + msgId + "\",\"userId\":\"" + userId + "\",\"sys\":\"yz\",\"sysName\":\"学信网\","
				+ "\"senderId\":\"s01\",\"senderName\":\"学籍办\",\"receiverId\":\"" + userId + "\",\"receiverName\":\"张三\","
				+ "\"content\":\"新消息\",\"sendOn\":\"20261211080000\",\"answerable\":\"true\"}";
	}

	private void receive(String action, String extra, String value) {
		new MyReceiver().onReceive(app, new Intent(action).putExtra(extra, value));
	}

	private int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theRegistrationIdIsBoundToTheSignedInAccount() throws Exception {
		BackendServer server = TestServer.start(ACCOUNT);
		try {
			shadowOf(Looper.getMainLooper()).idle();
			TestServer.signIn(app);
			JPushInterface.init(app);
			String regId = JPushInterface.getRegistrationID(app);
			waitFor(() -> regId.equals(server.registrationOf("u1001")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedBindClearsTheLoginAndOpensLogin() throws Exception {
		BackendServer server = TestServer.start(ACCOUNT);
		try {
			loggedIn();
			app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("cookie", "CASTGC=dead").commit();
			receive(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertNull(app.getSharedPreferences("logindata", Context.MODE_PRIVATE).getString("userId", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withNoUserNothingIsBound() throws Exception {
		BackendServer server = TestServer.start(ACCOUNT);
		try {
			receive(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
			Thread.sleep(2500);
			assertNull(server.registrationOf("u1001"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPushedMessageIsStoredOnceAsReceivedAndTheTotalBroadcast() throws Exception {
		loggedIn();
		String push = pushed("1", KEY, message("7", "u1001"));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, push);
		assertEquals(1, dao.countUnreadMessages());
		Message row = dao.getListViewMessages().get(0);
		assertEquals("学籍办(学信网)", row.getSenderName());
		assertEquals(1, row.getIndex());
		assertEquals(1, broadcasts(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION));

		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, push);
		assertEquals(1, dao.getMessages("s01", "yz").size());
	}

	@Test
	public void messagesForAnotherUserWithAnUnknownVerOrThatDoNotDecryptAreDropped() throws Exception {
		loggedIn();
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message("7", "u2002")));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("9", KEY, message("8", "u1001")));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", "fedcba9876543210", message("9", "u1001")));
		assertEquals(0, dao.getMessages("s01", "yz").size());
		assertEquals(0, broadcasts(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION));
	}

	@Test
	public void aReadStatusPushMarksTheMessageRead() throws Exception {
		loggedIn();
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message("7", "u1001")));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY,
				"{\"type\":\"msgreadstatus\",\"senderId\":\"s01\",\"sys\":\"yz\",\"msgId\":\"7\",\"userId\":\"u1001\"}"));
		assertEquals(0, dao.countUnreadMessages());
		assertEquals(0, dao.getListViewMessages().get(0).getIndex());
		assertEquals(1, broadcasts(FragmentPageMsg.MESSAGE_RECEIVED_ACTION));
	}

	@Test
	public void aNotificationBroadcastsItsDecryptedExtrasAndTheTotal() throws Exception {
		loggedIn();
		receive(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, pushed("1", KEY, message("7", "u1001")));
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION, sent.getAction());
		assertEquals("7", new JSONObject(sent.getStringExtra("extras")).getString("msgId"));
		assertTrue(sent.hasExtra("total"));
	}

	@Test
	public void anOpenedNotificationOpensItsConversationOrNewsPage() throws Exception {
		loggedIn();
		String push = pushed("1", KEY, message("7", "u1001"));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, push);
		receive(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, push);
		assertEquals(0, dao.countUnreadMessages());
		Intent conversation = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMsgActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("s01", conversation.getStringExtra("senderId"));

		receive(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA,
				"{\"type\":\"news\",\"url\":\"http://127.0.0.1:18765/static/news1.html\"}");
		Intent news = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/static/news1.html?f=wap", news.getStringExtra("showUrl"));
	}
}
