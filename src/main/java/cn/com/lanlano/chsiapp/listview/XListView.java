/*
 * Drives the header and footer hints by hand. Touch moves grow or shrink the header hint's height,
 * and release chooses between refresh and collapse. An idle scroll at the bottom or a tap on the
 * footer goes through startLoadMore. mPullRefreshing and mPullLoading mark running work until the
 * owner calls stopRefresh or stopLoadMore, and the guards below use them to block new starts.
 */
package cn.com.lanlano.chsiapp.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.R;

/**
 * A ListView with a pull-to-refresh header (position 0) and a load-more footer (root id footer).
 * Pulling the header down past its height and letting go calls onRefresh; reaching the end of the
 * list or tapping the footer calls onLoadMore, unless a refresh is running.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so a 90 pixel drag opens the header by 50 pixels.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private XListViewListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private int mHeaderHeight;
	/**
	 * Raw Y of the last touch event; reset to -1 when a gesture ends.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 50 dp in pixels, so 100 pixels at density 2. It is both the release threshold and the
		// height held while refreshing.
		mHeaderHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new LinearLayout(context);
		mHeaderHint = new TextView(context);
		mHeaderHint.setGravity(Gravity.CENTER);
		mHeaderHint.setText("下拉刷新");
		// The hint starts at zero height, so the header takes no room until it is pulled.
		mHeaderView.addView(mHeaderHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so taps on the header trigger no item click.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setId(R.id.footer);
		mFooterHint = new TextView(context);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setPadding(0, mHeaderHeight / 4, 0, mHeaderHeight / 4);
		mFooterHint.setText("查看更多");
		mFooterHint.setVisibility(View.GONE);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterView);
		super.setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(XListViewListener listener) {
		mListener = listener;
	}

	/**
	 * The owner must call this when a refresh ends; until then pulls are ignored and no load more
	 * starts.
	 */
	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText("查看更多");
	}

	private int getHeaderHeight() {
		return mHeaderHint.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderHint.getLayoutParams();
		// Negative heights clamp to zero, and the hint switches to the release prompt once the
		// height passes the threshold.
		lp.height = Math.max(0, height);
		mHeaderHint.setLayoutParams(lp);
		mHeaderHint.setText(lp.height > mHeaderHeight ? "松开刷新" : "下拉刷新");
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulling counts only while the header is the first visible row, and an upward move
			// can only shrink a header that is already open.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
			}
			break;
		default:
			mLastY = -1;
			// Released beyond the threshold, the header snaps to the threshold height and stays
			// there while onRefresh runs.
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mHeaderHeight) {
				mPullRefreshing = true;
				setHeaderHeight(mHeaderHeight);
				mHeaderHint.setText("正在刷新...");
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// The list still receives every event, so normal scrolling works alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires when the footer row is visible
		// and scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
