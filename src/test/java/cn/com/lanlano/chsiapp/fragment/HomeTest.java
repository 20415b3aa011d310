/*
 * Covers the home tab and the pages it opens. Fixed entries start ShowHelpActivity with a URL and
 * title, and its WebView shows reload or no-network views on error. A home config fetched from
 * BackendServer is cached by ContentCache and used by the next launch to build rows with lazily
 * loaded icons. A scan result opens ScanShowActivity, whose share menu copies a picked file. Icon
 * widths tell the placeholder (48) apart from the served icon (32).
 */
package cn.com.lanlano.chsiapp.fragment;

import static cn.com.lanlano.chsiapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.view.View;

import cn.com.lanlano.chsiapp.MainActivityFrame;
import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.TestServer;
import cn.com.lanlano.chsiapp.db.ContentCache;
import cn.com.lanlano.chsiapp.icon.IconKind;
import cn.com.lanlano.chsiapp.scanshow.ScanShowActivity;
import cn.com.lanlano.chsiapp.showhelp.ShowHelpActivity;

import com.example.qr_codescan.MipcaActivityCapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * ROW's showUrl and the scan tests point at files under this base.
	 */
	static final String B = "http://127.0.0.1:18765/static/";
	/**
	 * A one-item row template. The %s takes the icon URL.
	 */
	static final String ROW = "{\"tagType\":\"TableRow\",\"type\":\"row\",\"value\":[{\"text\":\"学历查询\",\"showUrl\":\"" + B
			+ "xlcx.html\",\"title\":\"学历查询\",\"iconUrl\":\"%s\"}]}";
	static final String TITLE = "{\"tagType\":\"TableRow\",\"type\":\"title\",\"value\":[{\"text\":\"查询\"}]}";
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private Fragment homeOf(MainActivityFrame frame) {
		return frame.getSupportFragmentManager().findFragmentByTag("home");
	}

	@Test
	public void eachStaticEntryOpensItsPageInTheHelpScreen() {
		MainActivityFrame frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		// entries, urls and titles are parallel arrays read by the same index. The first two
		// entries share a URL and a title.
		int[] entries = { R.id.content_xjxl, R.id.content_xlyz, R.id.content_xlcx, R.id.content_gdjyxl, R.id.content_zdjyxl,
				R.id.content_gdjycjd, R.id.content_gkcjd, R.id.content_zkcjd, R.id.content_hkcjd };
		int[] urls = { R.string.xjxl_url, R.string.xjxl_url, R.string.xlcx_url, R.string.gdjyxl_url, R.string.zdjyxl_url,
				R.string.gdjycjd_url, R.string.gkcjd_url, R.string.zkcjd_url, R.string.hkcjd_url };
		int[] titles = { R.string.zxyz_title, R.string.zxyz_title, R.string.xlcx, R.string.rzbg_title, R.string.rzbg_title,
				R.string.rzbg_title, R.string.rzbg_title, R.string.rzbg_title, R.string.rzbg_title };
		Intent intent = null;
		for (int i = 0; i < entries.length; i++) {
			frame.findViewById(entries[i]).performClick();
			intent = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowHelpActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(app.getString(urls[i]), intent.getStringExtra("showUrl"));
			assertEquals(app.getString(titles[i]), intent.getStringExtra("title"));
		}

		// intent is left from the last loop pass, the hkcjd entry, so the help page loads that URL
		// under rzbg_title.
		ShowHelpActivity help = Robolectric.buildActivity(ShowHelpActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = (WebView) help.findViewById(R.id.webView);
		assertEquals(app.getString(R.string.hkcjd_url), shadowOf(webView).getLastLoadedUrl());
		View bar = help.getSupportActionBar().getCustomView();
		assertEquals(app.getString(R.string.rzbg_title), ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString());
		// The same error code gives the reload view while a network is present and the nonet view
		// once the active network is removed.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "x");
		assertEquals(View.VISIBLE, help.findViewById(R.id.reload).getVisibility());
		shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "x");
		assertEquals(View.VISIBLE, help.findViewById(R.id.nonet).getVisibility());
		bar.findViewById(R.id.btnBack).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aStartStoresTheConfigAndTheNextBuildsTheHomeFromIt() throws Exception {
		// the icon's server answers only when the test tells it to
		ServerSocket icons = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String icon = "http://127.0.0.1:" + icons.getLocalPort() + "/icon_query.png";
		// Title, row and bottom view give the three children asserted below.
		server = TestServer.start("home\t{\"home\":[" + TITLE + "," + String.format(ROW, icon)
				+ ",{\"tagType\":\"View\",\"type\":\"bottom\"}]}");
		// The first launch only fetches and caches the config. The home checked here comes from
		// the second launch, which reads the cache.
		Robolectric.buildActivity(MainActivityFrame.class).setup();
		final ContentCache cache = new ContentCache(app);
		// Config entries are keyed by the config URL together with the HOME_ICON ordinal.
		waitFor(() -> cache.getJson(app.getString(R.string.chsiHomeConfig), IconKind.HOME_ICON.ordinal()).length > 0);

		MainActivityFrame frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		assertTrue(homeOf(frame) instanceof FragmentPageSyncHome);
		ViewGroup table = (ViewGroup) frame.findViewById(R.id.table_layout);
		assertEquals(3, table.getChildCount());
		assertEquals("查询", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
		TextView item = (TextView) ((TableRow) table.getChildAt(1)).getChildAt(0);
		// the home is built while the icon is still on its way, with the placeholder in its place
		assertEquals(48, item.getCompoundDrawables()[1].getIntrinsicWidth());
		try (Socket request = icons.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
			// Skips the request headers up to the blank line. readLine returns null, and this
			// throws, if the client closes first.
			while (!in.readLine().isEmpty()) {
			}
			byte[] png = Files.readAllBytes(Paths.get("stubs/standin/static/icon_query.png"));
			// A minimal HTTP/1.0 reply; closing the socket at the end of the try block ends the
			// body.
			request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			request.getOutputStream().write(png);
		}
		icons.close();
		waitFor(() -> item.getCompoundDrawables()[1].getIntrinsicWidth() == 32);
		assertTrue(cache.getImage(icon, IconKind.HOME_ICON.ordinal()).length > 0);
		item.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowHelpActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(B + "xlcx.html", intent.getStringExtra("showUrl"));
		assertEquals("学历查询", intent.getStringExtra("title"));
	}

	@Test
	public void aMalformedEntryKeepsTheRowsBeforeItAndAnUnreachableIconShowsThePlaceholder() {
		// The second row has no value, so building stops there. Only the first row is shown and
		// the title after it is dropped. missing.png cannot be loaded, so the placeholder remains.
		String config = "{\"home\":[" + String.format(ROW, B + "missing.png") + ",{\"tagType\":\"TableRow\",\"type\":\"row\"}," + TITLE + "]}";
		new ContentCache(app).saveJson(app.getString(R.string.chsiHomeConfig), config.getBytes(StandardCharsets.UTF_8),
				IconKind.HOME_ICON.ordinal());
		MainActivityFrame frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		ViewGroup table = (ViewGroup) frame.findViewById(R.id.table_layout);
		assertEquals(1, table.getChildCount());
		TextView item = (TextView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		assertEquals(48, item.getCompoundDrawables()[1].getIntrinsicWidth());
	}

	@Test
	public void theScanResultIsShownInTheScanScreen() {
		MainActivityFrame frame = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		frame.findViewById(R.id.btn_scan).performClick();
		Intent scan = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

		Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
		// The capture screen's first child is used as the text field and its second as the confirm
		// button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(0)).setText(B + "xlcx.html");
		layout.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Hands the capture result back to the frame, which then starts ScanShowActivity for a
		// result.
		shadowOf(frame).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

		Intent show = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(ScanShowActivity.class.getName(), show.getComponent().getClassName());
		ScanShowActivity page = Robolectric.buildActivity(ScanShowActivity.class, show).setup().get();
		assertEquals(B + "xlcx.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void theShareItemOpensThePopupAndAPickedFileIsCopiedAndSent() throws Exception {
		Intent show = new Intent(app, ScanShowActivity.class).putExtra("showUrl", B + "xlcx.html");
		ScanShowActivity page = Robolectric.buildActivity(ScanShowActivity.class, show).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RoboMenu menu = new RoboMenu(page);
		assertTrue(page.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.action_share).isVisible());
		shadowOf(page).clickMenuItem(R.id.action_share);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.share_friends).performClick();
		assertFalse(popup.isShowing());

		shadowOf(page).clickMenuItem(R.id.action_share);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_file).performClick();
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// a cancelled pick sends nothing and leaves the page open
		shadowOf(page).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(page.isFinishing());

		File picked = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(picked);
		// A real 300x200 PNG, so the copy's length can be compared byte for byte.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked file is copied to external storage under tencent/ with its name kept. The
		// page finishes once the copy is sent.
		File copy = new File(Environment.getExternalStorageDirectory(), "tencent/photo.png");
		assertEquals(picked.length(), copy.length());
		assertTrue(page.isFinishing());
	}
}
