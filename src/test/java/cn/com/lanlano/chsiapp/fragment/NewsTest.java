/*
 * Robolectric tests of the news tab. Each test starts the local backend with tab-separated news
 * lines, opens MainActivityFrame on the "news" tab and waits for FragmentPageNews to fill its
 * XListView through NewsAdapter. Results are read back from the adapter's list, mostly through
 * ids(), and from MessageDao, which some tests also fill beforehand with news as an earlier run
 * would have left it. Refresh and load more are driven through the fragment's callbacks or a pull
 * gesture, and a picture download starts when the adapter is asked for a row view. The @After hook
 * stops whichever server a test started.
 */
package cn.com.lanlano.chsiapp.fragment;

import static cn.com.lanlano.chsiapp.TestServer.ACCOUNT;
import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.adapter.NewsAdapter;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.listview.XListView;
import cn.com.lanlano.chsiapp.model.News;
import cn.com.lanlano.chsiapp.service.NewsService;
import cn.com.lanlano.chsiapp.shownews.NewsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Base URL of the local backend's static files; every page and picture URL in the news lines
	 * and assertions below is built on it.
	 */
	static final String B = "http://127.0.0.1:18765/static/";
	/**
	 * News lines for the server, tab-separated: kind, id, title, page URL, picture URL (empty for
	 * none), a yyyyMMddHHmmss date and the pinned flag. N1 is the only pinned line and N2 the only
	 * one with a picture.
	 */
	static final String N1 = "news\tn1\t置顶须知\t" + B + "news1.html\t\t20261110080000\ttrue";
	static final String N2 = "news\tn2\t流程说明\t" + B + "news2.html\t" + B + "news1.png\t20261201080000\tfalse";
	static final String N3 = "news\tn3\t服务上线\t" + B + "news3.html\t\t20261210080000\tfalse";
	/**
	 * N9 carries the oldest date, so it only appears through load more, after the newer items are
	 * shown.
	 */
	static final String N9 = "news\tn9\t旧闻\t" + B + "news3.html\t\t20261001080000\tfalse";
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private FragmentPageNews fragment;
	private XListView list;

	@After
	public void stopServer() {
		// Tests that never start a server leave the field null, hence the check.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Builds the main activity and switches its tab host to the news tab. The main looper is then
	 * idled so the tab's fragment is attached before it and the list are looked up.
	 */
	private void openNewsTab() {
		MainActivityFrame activity = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("news");
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (FragmentPageNews) activity.getSupportFragmentManager().findFragmentByTag("news");
		list = (XListView) activity.findViewById(R.id.list);
	}

	private NewsAdapter adapter() {
		// The XListView has header or footer views, so its adapter is a HeaderViewListAdapter and
		// the NewsAdapter is unwrapped from it.
		return (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Renders the shown order as space-separated ids with a caret after each pinned one. For
	 * example, a pinned n1 followed by n3 and n2 gives "n1^ n3 n2"; trim drops the trailing space.
	 */
	private String ids() {
		StringBuilder ids = new StringBuilder();
		for (News news : adapter().getNewsList()) {
			ids.append(news.getId()).append(news.isTop() ? "^ " : " ");
		}
		return ids.toString().trim();
	}

	/** The width of the first row's picture, 0 while it shows none. */
	private int shownPictureWidth() {
		// Builds a fresh view for row 0 and reads its image. Only a BitmapDrawable yields a width;
		// any other drawable, or none, gives 0.
		Drawable shown = ((ImageView) adapter().getView(0, null, list).findViewById(R.id.news_img)).getDrawable();
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	/**
	 * Builds a news item in the shape the DAO stores, with the id doubling as title and page name.
	 * The date uses the display form with two spaces between day and time, not the compact form of
	 * the server lines.
	 */
	private static News news(String id, String date, boolean top) {
		News news = new News();
		news.setId(id);
		news.setTitle(id);
		news.setUrl(B + id + ".html");
		// news_img0 has the placeholder form that the first test expects for news without a
		// picture.
		news.setImgSrc("news_img0");
		news.setStatus("unread");
		news.setDisplayDate(date);
		news.setTop(top);
		return news;
	}

	/**
	 * With an empty store the first view fetches everything: the pinned n1 leads, then the others
	 * newest first. The DAO ends up holding all three, one of them pinned.
	 */
	@Test
	public void firstViewFetchesStoresAndShowsPinnedFirst() throws Exception {
		server = TestServer.start(N1, N2, N3);
		openNewsTab();
		// Fetching runs off the main thread, so the test polls until the adapter holds all three
		// rows.
		waitFor(() -> adapter().getCount() == 3);
		assertEquals("n1^ n3 n2", ids());
		assertEquals(3, new MessageDao(app).getAllNews().size());
		assertEquals(1, new MessageDao(app).getTopNews().size());
		// a news item without a picture gets one of the placeholders
		assertTrue(adapter().getNewsList().get(0).getImgSrc().startsWith("news_img"));
		ImageView image = (ImageView) adapter().getView(0, null, list).findViewById(R.id.news_img);
		assertTrue(image.getDrawable() != null);
	}

	@Test
	public void refreshFetchesNewerNewsAndRepinsAndLoadMoreAddsOlderOnes() throws Exception {
		MessageDao dao = new MessageDao(app);
		dao.insertNews(news("n0", "2026-12-05  08:00:00", true));
		News pinned = news("n1", "2026-11-10  08:00:00", true);
		pinned.setImgSrc(B + "news1.png");
		dao.insertNews(pinned);
		dao.insertNews(news("n2", "2026-12-01  08:00:00", false));
		server = TestServer.start(N1, N2, N3, N9);
		openNewsTab();
		// Before any fetch finishes, the list shows what the store holds, pinned items first.
		assertEquals("n0^ n1^ n2", ids());
		// Asking for row 1, the pinned n1 with a picture URL, starts that picture's download; the
		// download ends with the picture kept in the store under its URL.
		adapter().getView(1, null, list);
		waitFor(() -> dao.getNewsPhoto(B + "news1.png") != null);

		// a pull on a list shorter than the screen refreshes and starts no load more
		TestServer.pullDown(list);
		assertEquals("查看更多", TestServer.footerText(list));
		// The refresh keeps n1 as the only pin and moves n0, which the server does not pin, among
		// the others by date. It also adds n3, while n9 is older than every shown item and stays
		// out.
		waitFor(() -> adapter().getCount() == 4);
		assertEquals("n1^ n3 n0 n2", ids());
		assertEquals("n1", dao.getTopNews().get(0).getId());
		assertEquals(1, dao.getTopNews().size());
		// the refresh stored the pinned news again, without its picture, which is fetched and stored anew
		adapter().getView(0, null, list);
		waitFor(() -> dao.getNewsPhoto(B + "news1.png") != null);

		// Load more asks for items older than the last shown one, which brings n9 to the end.
		fragment.onLoadMore();
		waitFor(() -> adapter().getCount() == 5);
		assertEquals("n1^ n3 n0 n2 n9", ids());

		fragment.onLoadMore();
		// Nothing older remains, so the second load more shows the no-news toast and the five rows
		// stay as they are.
		waitFor(() -> app.getString(R.string.nonews).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, adapter().getCount());
	}

	@Test
	public void aPinDroppedByARefreshLeavesTheListAndLoadMoreGoesOnFromTheLastShown() throws Exception {
		MessageDao dao = new MessageDao(app);
		dao.insertNews(news("n0", "2026-09-01  08:00:00", true));
		dao.insertNews(news("n2", "2026-12-01  08:00:00", false));
		server = TestServer.start(N1, N2, N3, N9);
		openNewsTab();
		// a pull up while the refresh runs starts nothing and leaves it a refresh, and the other way round
		fragment.onRefresh();
		fragment.onLoadMore();
		// Waiting on the exact ids shows that the ignored load more added nothing to the refresh's
		// result.
		waitFor(() -> "n1^ n3 n2".equals(ids()));
		fragment.onLoadMore();
		fragment.onRefresh();
		// Here the refresh arrives while load more runs and is ignored, so the list only grows by
		// n9.
		waitFor(() -> "n1^ n3 n2 n9".equals(ids()));
	}

	@Test
	public void aReadPinnedNewsStaysGreyAfterARefresh() throws Exception {
		News read = news("n1", "2026-11-10  08:00:00", true);
		read.setStatus("read");
		new MessageDao(app).insertNews(read);
		server = TestServer.start(N1, N3);
		openNewsTab();
		fragment.onRefresh();
		waitFor(() -> adapter().getCount() == 2);
		TextView title = (TextView) adapter().getView(0, null, list).findViewById(R.id.news_title);
		assertEquals(Color.GRAY, title.getCurrentTextColor());
	}

	@Test
	public void aPictureTheStoreCannotKeepIsShownFromItsDownload() throws Exception {
		server = TestServer.start(ACCOUNT, N2);
		openNewsTab();
		waitFor(() -> adapter().getCount() == 1);
		// the signed-in user's store holds no news rows, so no picture is kept there
		TestServer.signIn();
		waitFor(() -> shownPictureWidth() == 90);
	}

	@Test
	public void updateNewsKeepsEachIdOnceWithThePinnedFirst() {
		List<News> shown = new ArrayList<News>();
		shown.add(news("a", "2026-12-01  08:00:00", true));
		shown.add(news("b", "2026-12-02  08:00:00", false));
		NewsAdapter adapter = new NewsAdapter(null, shown, new ArrayList<Integer>());
		List<News> pinned = new ArrayList<News>();
		pinned.add(news("c", "2026-11-01  08:00:00", true));
		List<News> result = new ArrayList<News>(pinned);
		result.add(news("b", "2026-12-02  08:00:00", false));
		result.add(news("d", "2026-12-03  08:00:00", false));
		List<News> unpinnedInStore = new ArrayList<News>();
		unpinnedInStore.add(news("a", "2026-12-01  08:00:00", false));
		// Before the call, a (pinned) and b are shown. The call passes the pinned c, the fetched b
		// and d, and a as an unpinned stored item. c leads as the only pin, the rest run newest
		// first as d, b, a, and b appears once though it came twice.
		adapter.updateNews(result, pinned, unpinnedInStore, 0);
		List<String> ids = new ArrayList<String>();
		for (News news : adapter.getNewsList()) {
			ids.add(news.getId() + news.isTop());
		}
		assertEquals("[ctrue, dfalse, bfalse, afalse]", ids.toString());

		List<News> older = new ArrayList<News>();
		older.add(news("b", "2026-12-02  08:00:00", false));
		older.add(news("e", "2026-10-02  08:00:00", false));
		// A second call with older items and no pins leaves five rows: b is already shown and is
		// not added again, and the oldest, e, ends up last.
		adapter.updateNews(older, new ArrayList<News>(), new ArrayList<News>(), 100);
		assertEquals(5, adapter.getCount());
		assertEquals("e", adapter.getNewsList().get(4).getId());
	}

	@Test
	public void aPictureIsDownloadedOnceAndThenShownFromTheStore() throws Exception {
		server = TestServer.start(N2);
		openNewsTab();
		waitFor(() -> adapter().getCount() == 1);
		adapter().getView(0, null, list);
		waitFor(() -> new MessageDao(app).getNewsPhoto(B + "news1.png") != null);
		server.stop();
		server = null;
		assertEquals(90, shownPictureWidth());
	}

	@Test
	public void aTapMarksTheNewsReadAndOpensItsPage() throws Exception {
		server = TestServer.start(N3);
		openNewsTab();
		waitFor(() -> adapter().getCount() == 1);
		// Position 1, because the list header takes position 0. The click must mark the item read
		// in both the adapter and the store, and start NewsActivity.
		list.performItemClick(adapter().getView(0, null, list), 1, 0);
		assertEquals("read", adapter().getNewsList().get(0).getStatus());
		assertEquals("read", new MessageDao(app).getAllNews().get(0).getStatus());
		Intent intent = shadowOf(app).getNextStartedActivity();
		String url = intent.getStringExtra("showUrl");
		// The page URL gains query parameters; the checks fix the anonymous user parameter at the
		// start and the app parameters ending in f=wap at the end.
		assertTrue(url, url.startsWith(B + "news3.html?b=anonymity&w="));
		assertTrue(url, url.endsWith("&k=localstandinappkey000000&v=1.0&f=wap"));

		NewsActivity page = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Reporting a load error through the page's WebViewClient shows the reload view; clicking
		// it hides the view again and shows the web view.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", url);
		View reload = page.findViewById(R.id.reload);
		assertEquals(View.VISIBLE, reload.getVisibility());
		reload.performClick();
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void anAnswerWithABadDateGivesNull() throws Exception {
		server = TestServer.start("news\tn5\t坏日期\t" + B + "news1.html\t\tyesterday\ttrue");
		// A date field that does not parse makes NewsService.getTopNews return null.
		assertNull(NewsService.getTopNews(app));
	}
}
