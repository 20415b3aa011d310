/*
 * Robolectric tests of ShowMsgActivity, the conversation screen for one sender and sys. Each test
 * starts the local backend with ACCOUNT and message lines, signs in, optionally seeds MessageDao,
 * and opens the activity with the sender extras. It then drives loading, read receipts, pushes,
 * replies or resends. Results are checked in the wrapped MessageListAdapter, in the store, in the
 * server's record of the conversation and in toasts. Work that reaches the server runs off the
 * main thread, so the tests poll with waitFor or run the main looper until it is idle.
 */
package cn.com.lanlano.chsiapp.showmsg;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.M1;
import static cn.com.lanlano.chsiapp.TestServer.M2;
import static cn.com.lanlano.chsiapp.TestServer.M3;
import static cn.com.lanlano.chsiapp.TestServer.signIn;
import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.adapter.MessageListAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.fragment.FragmentPageMsg;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.login.LoginActivity;
import cn.com.lanlano.chsiapp.model.Message;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private XListView listView;

	@After
	public void stopServer() {
		// Every test assigns a server, so it is stopped without a null check.
		server.stop();
	}

	private ShowMsgActivity open(String senderId, String sys, String answerable) {
		// answerable is passed as the string "true" or "false"; with "true" the reply bar is
		// visible, as the reply test checks.
		Intent intent = new Intent(app, ShowMsgActivity.class).putExtra("senderId", senderId).putExtra("sys", sys)
				.putExtra("senderName", "学籍办(教务平台)").putExtra("answerable", answerable);
		ShowMsgActivity activity = Robolectric.buildActivity(ShowMsgActivity.class, intent).setup().get();
		listView = (XListView) activity.findViewById(R.id.listView);
		return activity;
	}

	private MessageListAdapter adapter() {
		// The list has header or footer views, so the MessageListAdapter sits inside a
		// HeaderViewListAdapter.
		return (MessageListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
	}

	/** Stores M1 as the app would have it, refreshed today so that opening fetches nothing. */
	private void storeM1(String status) {
		Message msg = new Message();
		msg.setPeerId("s01");
		msg.setSys("yz");
		msg.setMsgId("1");
		msg.setSenderName("学籍办(教务平台)");
		msg.setContent("学籍已更新");
		msg.setUserId("u1001");
		msg.setDate("20261201093000");
		msg.setStatus(status);
		// Stored as an incoming message, so the status "received" makes it count as unread and
		// "read" does not.
		msg.setDirection(Message.Direction.INPUT);
		msg.setAnswerable("true");
		new MessageDao(app).insertMessage(msg);
		// GetMsgTimes01 holds today's date as yyyyMMdd. While it is present, opening skips the
		// daily fetch; removing it, as one test does, brings the fetch back.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit()
				.putString("GetMsgTimes01", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
	}

	private void reply(ShowMsgActivity activity, String text) {
		((EditText) activity.findViewById(R.id.id_chat_msg)).setText(text);
		activity.findViewById(R.id.id_chat_send).performClick();
	}

	/** Runs the main looper's tasks one at a time, at most 1000: true when it ran out of them. */
	private static boolean idles() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 1000 cap keeps a looper that never stops posting work from hanging the test; in that
		// case the method returns false and the caller's assertion fails.
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		return looper.isIdle();
	}

	@Test
	public void openingFetchesTheTenBeforeNowAndPullingDownFetchesOlderOnes() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add(ACCOUNT);
		// Twelve messages from s01 to u1001, numbered 1 to 12 in their content, with dates one
		// second apart so that number 12 is the newest.
		for (int i = 1; i <= 12; i++) {
			lines.add(String.format("message\t%d\tyz\t教务平台\ts01\t学籍办\tu1001\t张三\t第%d条\t202612010900%02d\ttrue", i, i, i));
		}
		server = TestServer.start(lines.toArray(new String[0]));
		signIn();
		ShowMsgActivity activity = open("s01", "yz", "true");
		// Opening fetches the newest ten, numbers 3 to 12, oldest first. Row 0 is therefore
		// message 3, and the store holds ten.
		waitFor(() -> adapter().getCount() == 10);
		assertEquals("第3条", adapter().getMessages().get(0).getContent());
		assertEquals(10, new MessageDao(app).getMessages("s01", "yz").size());

		// Pulling down fetches the two older ones, so row 0 becomes message 1 and the store holds
		// all twelve.
		activity.onRefresh();
		waitFor(() -> adapter().getCount() == 12);
		assertEquals("第1条", adapter().getMessages().get(0).getContent());
		assertEquals(12, new MessageDao(app).getMessages("s01", "yz").size());
	}

	@Test
	public void theDailyRefreshReplacesTheStoredMessagesWhenTheServerHasMore() throws Exception {
		server = TestServer.start(ACCOUNT, M1, M2);
		signIn();
		storeM1("read");
		// Removing the marker that storeM1 set makes opening run the daily fetch.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().remove("GetMsgTimes01").commit();
		open("s01", "yz", "true");
		// The server's two messages replace the single stored one, so the second stored message
		// carries the text of the server's second message.
		waitFor(() -> adapter().getCount() == 2);
		assertEquals("收到", new MessageDao(app).getMessages("s01", "yz").get(1).getContent());
	}

	@Test
	public void receivedMessagesAreMarkedReadHereAndOnTheServer() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("received");
		open("s01", "yz", "true");
		// The read receipt is sent asynchronously; the test waits until the server has marked M1
		// read.
		waitFor(() -> "true".equals(server.conversation("u1001", "s01", "yz").get(0).get("read")));
		assertEquals(0, new MessageDao(app).countUnreadMessages());
		// One notification broadcast must carry a total of 0, the unread count after the receipt;
		// -1 is only the default for a missing extra.
		boolean broadcast = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcast |= FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION.equals(intent.getAction()) && intent.getIntExtra("total", -1) == 0;
		}
		assertEquals(true, broadcast);
	}

	@Test
	public void aMessagePushedWhileTheConversationIsOpenIsShownAndReadOnce() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		open("s01", "yz", "true");
		// The push arrives while the screen is open. Once the looper idles, the conversation shows
		// two rows and nothing is left unread, so the pushed message was shown and marked read
		// exactly once.
		TestServer.pushFromS01(app, "7");
		assertTrue(idles());
		assertEquals(2, adapter().getCount());
		assertEquals(0, new MessageDao(app).countUnreadMessages());
	}

	@Test
	public void aMessagePushedWhileAConversationIsOpenForTheFirstTimeIsShown() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		// Without storeM1 there is no marker, so opening fetches M1 from the server first.
		open("s01", "yz", "true");
		waitFor(() -> adapter().getCount() == 1);
		TestServer.pushFromS01(app, "7");
		assertTrue(idles());
		assertEquals(2, adapter().getCount());
	}

	@Test
	public void aPullOnAShortConversationStartsNoLoadMore() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		open("s01", "yz", "true");
		TestServer.pullDown(listView);
		// The footer text is unchanged after the pull, so a conversation shorter than the screen
		// starts no load more.
		assertEquals("查看更多", TestServer.footerText(listView));
	}

	@Test
	public void aRefusedLoginDuringReadReceiptsOpensLogin() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("received");
		// Login values the server refuses, so the read receipt for the received M1 comes back
		// refused and LoginActivity is started.
		app.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().putString("CASJWC", "dead").putString("auth", "dead").commit();
		open("s01", "yz", "true");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readReceiptsThatCannotBeSentOfflineSaySoOnTheScreen() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("received");
		// With the server stopped and no active network, the app sees no connection; the receipt
		// is not sent and a toast says so.
		server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open("s01", "yz", "true");
		waitFor(() -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aReplyInAConversationOfReceivedMessagesReachesTheServer() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		ShowMsgActivity activity = open("s01", "yz", "true");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_chat_bottom).getVisibility());
		reply(activity, "你好");
		// The reply appears at once as row 1 with an UNKNOWN send result, before the server
		// answers.
		assertEquals(Message.SendResult.UNKNOWN, adapter().getMessages().get(1).getSendResult());
		waitFor(() -> server.conversation("u1001", "s01", "yz").size() == 2);
		assertEquals("你好", server.conversation("u1001", "s01", "yz").get(1).get("content"));
		// Once the server holds the reply as its second entry, both the stored and the shown
		// result turn SUCCESSFUL.
		waitFor(() -> new MessageDao(app).getMessages("s01", "yz").get(1).getSendResult() == Message.SendResult.SUCCESSFUL);
		assertEquals(Message.SendResult.SUCCESSFUL, adapter().getMessages().get(1).getSendResult());
	}

	@Test
	public void aReplyTheServerRefusesIsMarkedFailed() throws Exception {
		server = TestServer.start(ACCOUNT, M3);
		signIn();
		// M3 is a conversation with s02 in bg. The server refuses the reply's content, so a toast
		// reports the refusal, the stored reply is FAILED and the server still holds only M3.
		ShowMsgActivity activity = open("s02", "bg", "true");
		waitFor(() -> adapter().getCount() == 1);
		reply(activity, "请问");
		waitFor(() -> "发送内容不合法，已被服务器拒绝！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Message.SendResult.FAILED, new MessageDao(app).getMessages("s02", "bg").get(1).getSendResult());
		assertEquals(1, server.conversation("u1001", "s02", "bg").size());
	}

	@Test
	public void aFailedReplyShowsResendAndAResendReplacesIt() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		ShowMsgActivity activity = open("s01", "yz", "true");
		// The reply is sent with the server down, so it fails.
		server.stop();
		reply(activity, "在吗");
		waitFor(() -> adapter().getMessages().get(1).getSendResult() == Message.SendResult.FAILED);
		// Child 0 is the list header and child 1 is M1, so the reply is child 2.
		View row = listView.getChildAt(2);
		View resend = row.findViewById(R.id.chat_resend_btn);
		assertEquals(View.VISIBLE, resend.getVisibility());

		// A new server knows no earlier session, so the user signs in again before resending.
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		// Resending asks for confirmation in a dialog, and its positive button sends the message.
		resend.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "重发成功！".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> onServer = server.conversation("u1001", "s01", "yz");
		assertEquals("在吗", onServer.get(1).get("content"));
		List<Message> stored = new MessageDao(app).getMessages("s01", "yz");
		// The store still has two messages, so the resend replaced the failed reply instead of
		// adding another one.
		assertEquals(2, stored.size());
		assertEquals(Message.SendResult.SUCCESSFUL, stored.get(1).getSendResult());
	}

	@Test
	public void aFailedReplyScrolledAwayWhileSentMarksNoOtherRow() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		Message msg = new MessageDao(app).getMessages("s01", "yz").get(0);
		// The same message object becomes an outgoing, successful reply and is inserted 20 times
		// with dates a second apart. The conversation is then longer than the screen, so rows must
		// be recycled.
		msg.setDirection(Message.Direction.OUTPUT);
		msg.setSendResult(Message.SendResult.SUCCESSFUL);
		for (int i = 0; i < 20; i++) {
			msg.setDate(String.format("202612011000%02d", i));
			new MessageDao(app).insertMessage(msg);
		}
		ShowMsgActivity activity = open("s01", "yz", "true");
		server.stop();
		reply(activity, "在吗");
		// A short idle lets the new reply's row appear before the scrolling starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// scrolls up until the reply's row has gone and its view shows an older reply
		View replyRow = listView.getChildAt(listView.getCount() - 2 - listView.getFirstVisiblePosition());
		// Scrolls up 20 pixels at a time, at most 100 times. It stops once the reply's position is
		// below the last visible one and the reply's former view is back among the children.
		for (int i = 0; i < 100 && (listView.getLastVisiblePosition() >= listView.getCount() - 2 || listView.indexOfChild(replyRow) < 0); i++) {
			listView.scrollListBy(-20);
		}
		// The send fails only after the view has been reused, so every visible row is checked
		// against the message it now shows.
		waitFor(() -> "发送失败！".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < listView.getChildCount(); i++) {
			View resend = listView.getChildAt(i).findViewById(R.id.chat_resend_btn);
			// The position is offset by 1 for the header at list position 0. Each resend button
			// must be visible only when the message its row now shows has failed, and invisible
			// otherwise; the date serves as the failure message.
			Message shown = adapter().getMessages().get(listView.getFirstVisiblePosition() + i - 1);
			if (resend != null) {
				assertEquals(shown.getDate(), shown.getSendResult() == Message.SendResult.FAILED ? View.VISIBLE : View.INVISIBLE, resend.getVisibility());
			}
		}
	}

	@Test
	public void anEmptyOrBlankReplyIsRefusedAndNotStored() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		ShowMsgActivity activity = open("s01", "yz", "true");
		// Calls the send handler directly with null. An empty field and a blank one each get their
		// own toast, and neither reply is stored.
		activity.sendMessage(null);
		assertEquals("您还没有填写内容...", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.id_chat_msg)).setText("   ");
		activity.sendMessage(null);
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new MessageDao(app).getMessages("s01", "yz").size());
	}

	@Test
	public void aLongPressCopiesTheText() throws Exception {
		server = TestServer.start(ACCOUNT, M1);
		signIn();
		storeM1("read");
		// With answerable "false", long-pressing the content opens a dialog, and its first item
		// copies the message text to the clipboard.
		open("s01", "yz", "false");
		View row = adapter().getView(0, null, listView);
		row.findViewById(R.id.content).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("学籍已更新", clipboard.getText().toString());
	}
}
