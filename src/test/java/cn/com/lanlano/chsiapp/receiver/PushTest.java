/*
 * Robolectric tests of MyReceiver, the JPush broadcast receiver. Each test hands it intents
 * directly and checks what lands in MessageDao, what the local backend has bound, which broadcasts
 * were sent and which activity was started. Push payloads come from TestServer.pushed, which
 * encrypts a message JSON with a key under a version string. Version "1" with KEY is accepted,
 * while another version or key is dropped. Tests that look at the screen open the messages tab and
 * read its conversation list and unread badge, idling the main looper so that broadcasts reach
 * them.
 */
package cn.com.lanlano.chsiapp.receiver;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.KEY;
import static cn.com.lanlano.chsiapp.TestServer.adapterOf;
import static cn.com.lanlano.chsiapp.TestServer.message;
import static cn.com.lanlano.chsiapp.TestServer.pushed;
import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.adapter.MessageAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageMsg;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;
import cn.com.lanlano.chsiapp.shownews.NewsActivity;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MessageDao dao;
	private BackendServer server;
	private MainActivityFrame frame;
	private TextView badge;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Signs in through LoginActivity with a server that holds no messages. */
	private void loggedIn() throws Exception {
		server = TestServer.start(ACCOUNT);
		TestServer.signIn();
		dao = new MessageDao(app);
	}

	/** The conversation list of the messages tab, and its unread badge. */
	private XListView openMessagesTab() {
		frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		FragmentTabHost host = (FragmentTabHost) frame.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("msg");
		// The badge is the tab_count text inside the msg tab's indicator view, reached through the
		// shadow of the tab spec.
		badge = (TextView) shadowOf(shadowOf(host).getSpecByTag("msg")).getIndicatorAsView().findViewById(R.id.tab_count);
		// Idling lets the tab's fragment attach and build its list before the list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (XListView) frame.findViewById(R.id.listView);
	}

	private void receive(String action, String extra, String value) {
		// Calls onReceive directly with the application context, so no broadcast dispatch is
		// involved and the receiver's synchronous work is finished on return.
		new MyReceiver().onReceive(app, new Intent(action).putExtra(extra, value));
	}

	private int broadcasts(String action) {
		// Counts every broadcast the application has sent with this action since the test began,
		// so later calls see a running total.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theRegistrationIdIsBoundToTheSignedInAccount() throws Exception {
		loggedIn();
		JPushInterface.init(app);
		String regId = JPushInterface.getRegistrationID(app);
		// The registration ID comes from the JPush library. Binding it to u1001 on the server
		// happens asynchronously, hence the poll on what the server recorded.
		waitFor(() -> regId.equals(server.registrationOf("u1001")));
	}

	@Test
	public void aRefusedBindClearsTheLoginAndOpensLogin() throws Exception {
		loggedIn();
		// A cookie value the server does not accept makes the bind, triggered by the registration
		// broadcast, come back refused.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("cookie", "CASTGC=dead").commit();
		receive(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The refusal starts LoginActivity and removes the stored userId.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getSharedPreferences("logindata", Context.MODE_PRIVATE).getString("userId", null));
	}

	@Test
	public void withNoUserNothingIsBound() throws Exception {
		server = TestServer.start(ACCOUNT);
		receive(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
		// With no signed-in user there is nothing to wait for, so the test sleeps to give any
		// stray bind time to arrive before checking.
		Thread.sleep(2500);
		assertNull(server.registrationOf("u1001"));
	}

	@Test
	public void aPushedMessageIsStoredOnceAsReceivedAndCountedOnItsRow() throws Exception {
		loggedIn();
		XListView list = openMessagesTab();
		String push = pushed("1", KEY, message("7", "u1001"));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, push);
		// One push gives one unread message, a list row for the sender with index 1 (that sender's
		// unread count) and one notification broadcast.
		assertEquals(1, dao.countUnreadMessages());
		Message row = dao.getListViewMessages().get(0);
		assertEquals("学籍办(教务平台)", row.getSenderName());
		assertEquals(1, row.getIndex());
		assertEquals(1, broadcasts(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION));

		// The same push again, with the same msgId 7, still leaves a single stored message.
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, push);
		assertEquals(1, dao.getMessages("s01", "yz").size());

		// a second message from the same sender: its row and the badge count two
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message("8", "u1001")));
		// Idling delivers the broadcasts, so the tab's adapter and badge are updated before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adapterOf(list).getMessages().get(0).getIndex());
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void messagesForAnotherUserWithAnUnknownVerOrThatDoNotDecryptAreDropped() throws Exception {
		loggedIn();
		// Each push is dropped for one reason in turn: addressed to u2002, version "9", and
		// encrypted with a key other than KEY.
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message("7", "u2002")));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("9", KEY, message("8", "u1001")));
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", "fedcba9876543210", message("9", "u1001")));
		assertEquals(0, dao.getMessages("s01", "yz").size());
		assertEquals(0, broadcasts(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION));
	}

	@Test
	public void aReadStatusPushMarksTheMessageReadAndLowersTheBadge() throws Exception {
		loggedIn();
		openMessagesTab();
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY, message("7", "u1001")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge.getText().toString());
		// A msgreadstatus push names its message by senderId, sys and msgId.
		receive(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, pushed("1", KEY,
				"{\"type\":\"msgreadstatus\",\"senderId\":\"s01\",\"sys\":\"yz\",\"msgId\":\"7\",\"userId\":\"u1001\"}"));
		// It marks msgId 7 read, sets the row's index to 0 and sends one MESSAGE_RECEIVED_ACTION
		// broadcast.
		assertEquals(0, dao.countUnreadMessages());
		assertEquals(0, dao.getListViewMessages().get(0).getIndex());
		assertEquals(1, broadcasts(FragmentPageMsg.MESSAGE_RECEIVED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing unread left, the badge is hidden rather than showing 0.
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void aNotificationBroadcastsItsDecryptedExtrasAndTheTotal() throws Exception {
		loggedIn();
		receive(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, pushed("1", KEY, message("7", "u1001")));
		// The receiver's last broadcast is the notification one. Its extras hold the decrypted
		// JSON, so msgId reads back as 7, and it also carries a total.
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
		// The message is first stored as received; opening its notification marks it read and
		// starts ShowMsgActivity for its sender.
		assertEquals(0, dao.countUnreadMessages());
		Intent conversation = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMsgActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("s01", conversation.getStringExtra("senderId"));

		// A news-type extra opens NewsActivity with the given URL and f=wap appended as its only
		// query parameter.
		receive(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA,
				"{\"type\":\"news\",\"url\":\"http://127.0.0.1:18765/static/news1.html\"}");
		Intent news = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/static/news1.html?f=wap", news.getStringExtra("showUrl"));
	}
}
