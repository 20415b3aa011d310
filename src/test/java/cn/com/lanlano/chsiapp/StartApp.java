/*
 * Reads the tab-separated data file, runs a BackendServer on it, launches MainActivityFrame under
 * Robolectric and prints a text picture of the first screen. The picture holds the activity title,
 * the label of each of the four tabs, the tag of the current tab, and then every visible,
 * non-empty text inside the tab content. The server is stopped in finally, so it is shut down even
 * when the launch or a cast throws.
 */
package cn.com.lanlano.chsiapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * The start command (see README): starts the stand-in server with stubs/standin/data.tsv, launches
 * MainActivityFrame under Robolectric and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String data = new String(Files.readAllBytes(new File("stubs/standin/data.tsv").toPath()), StandardCharsets.UTF_8);
		BackendServer server = new BackendServer(data, new File("stubs/standin/static")).start();
		try {
			MainActivityFrame activity = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
			// Runs the work already queued on the main looper, so views filled in by posted tasks
			// show their text before the screen is read.
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder screen = new StringBuilder("\n==== " + activity.getTitle() + " ====\ntabs:");
			FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
			for (String tag : new String[] { "home", "news", "msg", "setting" }) {
				// Each tab's indicator view is looked up through its spec by tag. The cast below
				// assumes every indicator holds a TextView with id tab_label.
				View indicator = shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
				screen.append(" [").append(((TextView) indicator.findViewById(R.id.tab_label)).getText()).append("]");
			}
			screen.append("\nshowing tab: ").append(host.getCurrentTabTag()).append('\n');
			texts(activity.findViewById(R.id.realtabcontent), screen);
			System.out.println(screen.append("====\n"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the tree depth-first and appends texts in child order. A view that is invisible or
	 * gone cuts off its whole subtree, and a TextView with empty text adds nothing.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
