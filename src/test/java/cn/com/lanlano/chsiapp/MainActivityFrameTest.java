/*
 * Builds the activity through onCreate with Robolectric and checks each tab's label by its tag. It
 * also checks that the home tab holds the plain home fragment and that a "total" broadcast updates
 * the messages badge.
 */
package cn.com.lanlano.chsiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.fragment.FragmentPageHome;
import cn.com.lanlano.chsiapp.fragment.FragmentPageMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFrameTest {
	@Test
	public void startsWithFourTabsAndShowsTheUnreadCountItIsSent() {
		MainActivityFrame activity = Robolectric.buildActivity(MainActivityFrame.class).setup().get();
		FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		String[] labels = { "首页", "资讯", "消息", "我的" };
		String[] tags = { "home", "news", "msg", "setting" };
		for (int i = 0; i < tags.length; i++) {
			View indicator = shadowOf(shadowOf(host).getSpecByTag(tags[i])).getIndicatorAsView();
			assertEquals(labels[i], ((TextView) indicator.findViewById(R.id.tab_label)).getText().toString());
		}
		// The plain page is expected because the test store holds no cached home config.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home") instanceof FragmentPageHome);

		TextView count = (TextView) shadowOf(shadowOf(host).getSpecByTag("msg")).getIndicatorAsView().findViewById(R.id.tab_count);
		// Hidden at first because the store reports no unread messages.
		assertEquals(View.GONE, count.getVisibility());
		activity.sendBroadcast(new Intent(FragmentPageMsg.NOTIFICATION_RECEIVED_ACTION).putExtra("total", 3));
		// Broadcasts are delivered through the main looper, so the looper must run before the
		// badge is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", count.getText().toString());
		assertEquals(View.VISIBLE, count.getVisibility());
	}
}
