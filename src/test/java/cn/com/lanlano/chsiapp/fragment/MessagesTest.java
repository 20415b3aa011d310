/*
 * Covers the messages tab. The conversation list is fetched from BackendServer, stored by
 * MessageDao, shown through MessageAdapter inside XListView and refreshed by pull-down. It also
 * checks tapping a conversation, pushed messages and their unread counts, reloading on broadcast,
 * and the answers to an expired ticket or a forbidden request. MsgService is checked against a
 * bare HttpServer on BackendServer.PORT.
 */
package cn.com.lanlano.chsiapp.fragment;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.M1;
import static cn.com.lanlano.chsiapp.TestServer.M2;
import static cn.com.lanlano.chsiapp.TestServer.M3;
import static cn.com.lanlano.chsiapp.TestServer.adapterOf;
import static cn.com.lanlano.chsiapp.TestServer.signIn;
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
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.HttpResult;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.service.MsgService;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private XListView openMessagesTab() {
		MainActivityFrame activity = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("msg");
		shadowOf(Looper.getMainLooper()).idle();
		return (XListView) activity.findViewById(R.id.listView);
	}

	@Test
	public void conversationListIsFetchedStoredShownAndRefreshed() throws Exception {
		server = TestServer.start(ACCOUNT, M1, M2, M3);
		signIn();
		final XListView list = openMessagesTab();
		final MessageAdapter adapter = adapterOf(list);
		// M1, M2 and M3 fold into two conversations, one per peer.
		waitFor(() -> adapter.getCount() == 2);
		// Rows are named sender(system). M3 is the newest, so its row comes first.
		assertEquals("报告中心(认证中心)", adapter.getMessages().get(0).getSenderName());
		assertEquals("学籍办(教务平台)", adapter.getMessages().get(1).getSenderName());
		assertEquals(2, new MessageDao(app).getListViewMessages().size());
		assertEquals(app.getString(R.string.update_finish), ShadowToast.getTextOfLatestToast());

		// pulling the header down and letting go fetches again
		ShadowToast.reset();
		TestServer.pullDown(list);
		waitFor(() -> app.getString(R.string.update_finish).equals(ShadowToast.getTextOfLatestToast()));

		// a tap opens the conversation
		View row = adapter.getView(1, null, list);
		// Adapter index 1 is list position 2 because the header takes position 0.
		list.performItemClick(row, 2, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMsgActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("s01", opened.getStringExtra("senderId"));
		assertEquals("yz", opened.getStringExtra("sys"));
		assertEquals("true", opened.getStringExtra("answerable"));
	}

	@Test
	public void openingAConversationClearsTheCountOfItsRow() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		XListView list = openMessagesTab();
		// Two pushes from s01 give one row whose count is 2. Opening the conversation must clear
		// it.
		TestServer.pushFromS01(app, "7");
		TestServer.pushFromS01(app, "8");
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(adapterOf(list).getView(0, null, list), 1, 0);
		Robolectric.buildActivity(ShowMsgActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// the list reloads on the unread total that the conversation sends
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, new MessageDao(app).countUnreadMessages());
		// getIndex is the row's unread count, which the list reloads after the conversation
		// broadcasts its total.
		assertEquals(0, adapterOf(list).getMessages().get(0).getIndex());
	}

	@Test
	public void noUserShowsTheEmptyText() {
		// Nobody is signed in, so the tab shows nomsg.
		TextView nomsg = (TextView) openMessagesTab().getRootView().findViewById(R.id.nomsg);
		assertEquals(View.VISIBLE, nomsg.getVisibility());
	}

	@Test
	public void aBroadcastReloadsTheListFromTheDatabase() throws Exception {
		server = TestServer.start(ACCOUNT);
		signIn();
		// Stamps today's date in yyyyMMdd form under the key the list fetch uses, so the count
		// checked below comes from the row saved here and the broadcast.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("GetMsgTaskTimeListview",
				new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())).commit();
		XListView list = openMessagesTab();
		Message msg = new Message();
		msg.setPeerId("s09");
		msg.setSys("yz");
		msg.setSenderName("新单位(教务平台)");
		msg.setUserId("u1001");
		msg.setDate("20261201093000");
		msg.setStatus("received");
		msg.setIndex(1);
		new MessageDao(app).saveListViewMessage(msg, "received");
		app.sendBroadcast(new Intent(FragmentPageMsg.MESSAGE_RECEIVED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapterOf(list).getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void anExpiredTokenRechecksTheLoginAndARefusedOneOpensLogin() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		// Both the cached check and the ticket are rejected, so the tab opens LoginActivity and
		// clears userId.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("CASJWC", "dead")
				.putString("auth", "dead").commit();
		openMessagesTab();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getSharedPreferences("logindata", Context.MODE_PRIVATE).getString("userId", null));
	}

	@Test
	public void aForbiddenAnswerShowsError403() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		// The signed-in ticket now asks for another user's messages, and the server answers with
		// the 403 error toast.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("userId", "u2002").commit();
		openMessagesTab();
		waitFor(() -> app.getString(R.string.error_403).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void msgServiceRejectsABatchHoldingAnotherUsersMessage() throws Exception {
		// No BackendServer runs in this test, so the port is free. The fake returns a batch
		// holding only u2002's message.
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.PORT), 0);
		fake.createContext("/", ex -> {
			byte[] body = ("[{\"type\":\"msg\",\"msgId\":\"1\",\"userId\":\"u2002\",\"sys\":\"yz\",\"sysName\":\"x\","
					+ "\"senderId\":\"s01\",\"senderName\":\"a\",\"receiverId\":\"u2002\",\"receiverName\":\"b\","
					+ "\"content\":\"c\",\"sendOn\":\"20261201093000\",\"answerable\":\"true\"}]").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		fake.start();
		try {
			// The same batch is refused (null) for u1001 because it holds another user's message,
			// and accepted as a LIST for u2002.
			assertNull(MsgService.getMsgOrgs(app, "u1001"));
			HttpResult own = MsgService.getMsgOrgs(app, "u2002");
			assertEquals(HttpResult.ResponseType.LIST, own.getResponseType());
		} finally {
			fake.stop(0);
		}
	}
}
