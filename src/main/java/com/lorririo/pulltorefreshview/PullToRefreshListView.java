/*
 * Turns a ListView into one with a pull-down refresh header and a load-more footer. The header is
 * hidden by a negative top margin on headerLayout: onTouchEvent shifts that margin while the
 * finger drags, SmoothScrollRunnable animates it to its resting place, and the state field decides
 * whether a release starts a refresh. Its own click, long-click and scroll listeners sit on the
 * base class and forward to the caller's. After onRefresh or onLoadMore the caller must call
 * onRefreshSuccess, onRefreshFinish or onRefreshFailed, or no later refresh or load starts.
 */
package com.lorririo.pulltorefreshview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorririo.videostationlib.R;

/**
 * Pull-to-refresh list with a load-more footer: the behaviour of PTRPinterestListView on a ListView.
 */
@SuppressLint("InflateParams")
public class PullToRefreshListView extends ListView {

	/**
	 * REFRESH_ONLY_HEADER makes startLoadingMore return at once, REFRESH_ONLY_FOOTER keeps
	 * ACTION_DOWN from arming the header, and REFRESH_FROM_BOTH, the default, allows both.
	 */
	public enum Mode {
		REFRESH_ONLY_HEADER, REFRESH_ONLY_FOOTER, REFRESH_FROM_BOTH,
	}

	/**
	 * onRefresh arrives through viewHandler once the header has settled; onLoadMore is called
	 * directly inside startLoadingMore, on whatever thread called it.
	 */
	public interface OnRefreshListener {

		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * PULL_TO_REFRESH is both the idle state and a pull not yet past margin 0; RELEASE_TO_REFRESH
	 * means the margin went above 0; REFRESHING lasts from release until endRefresh.
	 */
	private enum State {
		PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	private class PTROnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (null != onClickListener && state == State.PULL_TO_REFRESH) {
				// Position 0 is the refresh header. Positions are shifted by the header count
				// before reaching the caller. Clicks are ignored unless the state is
				// PULL_TO_REFRESH.
				if (position > 0) {
					position -= getHeaderViewsCount();
					onClickListener.onItemClick(parent, view, position, id);
				}
			}
		}
	}

	/**
	 * Needed because headerLayout has no height until laid out, so init cannot hide the header
	 * itself.
	 */
	private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = headerLayout.getHeight();
			// Hides the header with a negative top margin equal to its height. The listener
			// removes itself after the first call even if the height was still 0.
			if (initialHeaderHeight > 0 && state != State.REFRESHING) {
				setHeaderMargin(-initialHeaderHeight);
				requestLayout();
			}
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	/**
	 * Returns false, leaving the long click unconsumed, when no caller listener is set, the state
	 * is not idle or the header row was pressed.
	 */
	private class PTROnItemLongClickListener implements
			OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (onLongClickListener != null && state == State.PULL_TO_REFRESH) {
				if (position > 0) {
					position -= getHeaderViewsCount();
					return onLongClickListener.onItemLongClick(parent, view,
							position, id);
				}
			}
			return false;
		}

	}

	private class PTROnScrollListener implements OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Counts as reaching the end once the visible range comes within three of
			// totalItemCount. For example, first 10, visible 8 and total 21 gives 18 >= 18, which
			// is true. Scrolling only sets this flag; load-more is triggered in
			// onScrollStateChanged.
			mIsReachEnd = firstVisibleItem + visibleItemCount >= totalItemCount - 3;
			if (onScrollListener != null) {
				onScrollListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loading therefore starts when the list comes to rest near its end, not during a
			// fling; startLoadingMore itself skips the call while a load or refresh is running.
			if (mIsReachEnd) {
				// 0: 滚动停止
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					startLoadingMore();
				}
			}
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	}

	/**
	 * Animates headerLayout's top margin from scrollFromY to scrollToY over ANIMATION_DURATION_MS
	 * by reposting itself on the view's queue each frame; the first run only records the start
	 * time and moves nothing.
	 */
	private final class SmoothScrollRunnable implements Runnable {
		final int ANIMATION_DURATION_MS = 300;
		final int FRAME_DELAY_MS = 1000 / 50;
		private boolean continueRunning = true;
		private int currentY = -1;
		private long startTime = -1;
		private int scrollFromY;
		private int scrollToY;
		private Interpolator interpolator;

		public SmoothScrollRunnable(int fromY, int toY) {
			scrollFromY = fromY;
			scrollToY = toY;
			interpolator = new AccelerateDecelerateInterpolator();
		}

		@Override
		public void run() {
			/**
			 * Only set startTime if this is the first time we're starting,
			 * else actually calculate the Y delta
			 */
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				/**
				 * Elapsed time normalized to the range 0..1000
				 */
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime))
						/ ANIMATION_DURATION_MS;
				// The clamp maps late frames to the end point. For example, 150 ms after start
				// gives 1000 * 150 / 300 = 500, an interpolator input of 0.5; 400 ms gives 1333,
				// clamped to 1000.
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				// At the clamped end the delta is exactly scrollFromY - scrollToY, so currentY
				// equals scrollToY and the loop below stops. Any change must still land exactly on
				// scrollToY, or the runnable reposts forever.
				final int deltaY = Math
						.round((scrollFromY - scrollToY)
								* interpolator.getInterpolation(normalizedTime / 1000f));
				// With fromY 120, toY 0 and an interpolated 0.5, deltaY is 60 and the margin
				// becomes 60, halfway to the target.
				currentY = scrollFromY - deltaY;
				setHeaderMargin(currentY);
			}

			// If we're not at the target Y, keep going...
			if (continueRunning && scrollToY != currentY) {
				// FRAME_DELAY_MS is 20, the delay in milliseconds between frames (50 a second).
				postDelayed(this, FRAME_DELAY_MS);
			} else {
				// 动画结束: 刷新中则通过Handler发出刷新事件
				if (state == State.PULL_TO_REFRESH) {
					// Reapplies the header visuals after a bounce back. The onRefresh* methods
					// assign the state field directly, so the spinner and text are reset here
					// instead.
					setState(State.PULL_TO_REFRESH);
				} else if (state == State.REFRESHING) {
					// The refresh callback fires only after the header has settled at its
					// refreshing position. It is sent through the Handler so it runs on a later
					// message rather than inside this frame.
					viewHandler.sendEmptyMessage(0);
				}
			}
		}

		/**
		 * Called before a new runnable replaces this one; removing the pending post means no
		 * further frame of this runnable runs.
		 */
		public void stop() {
			continueRunning = false;
			removeCallbacks(this);
		}
	}

	/**
	 * Created with the view, so its messages are handled on the looper of the thread that built
	 * it; the message carries nothing and always means refresh.
	 */
	@SuppressLint("HandlerLeak")
	private final class ViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh();
			}
		}
	}

	/** 竖直滑动超过这个距离才会改变Header高度 */
	private final int IDLE_DISTANCE = 6;
	private static final int ROTATE_ARROW_ANIMATION_DURATION = 250;
	/** 下拉阻力系数 */
	private static final float PULL_RESISTANCE = 1.8f;
	private LinearLayout headerView;
	private View footerView;
	/** 刷新Header布局 */
	private RelativeLayout headerLayout;
	private ImageView image;
	private ProgressBar spinner;
	private TextView text;
	private String pullToRefreshText;
	private String releaseToRefreshText;
	private String refreshingText;
	private LinearLayout footerContainer;
	private View headerContainer;
	/** 底部Footer横线 */
	private View footerViewLine;
	/**
	 * Mirror of headerLayout's top margin, written only in setHeaderMargin; onTouchEvent adds
	 * finger movement to this value instead of reading the layout params back.
	 */
	private int headerMargin;
	/** 状态(下拉刷新,释放刷新,刷新中) */
	private State state;
	/** 刷新模式(仅Header,仅Footer,两者) */
	private Mode mode = Mode.REFRESH_FROM_BOTH;
	
	private boolean footerDividersEnabled = false;
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;

	/**
	 * Y of the last handled touch event in this gesture, or -1 when the gesture may not move the
	 * header.
	 */
	private float previousY;

	private SmoothScrollRunnable smoothScrollRunnable;
	private View loadingMoreView;
	private View loadingFinishView;
	private View loadingRetryView;
	private OnItemClickListener onClickListener;
	private OnRefreshListener onRefreshListener;
	private OnScrollListener onScrollListener;
	/**
	 * True from startLoadingMore until an end call; meanwhile isRefreshing is true, no further
	 * load starts and a pull cannot reach RELEASE_TO_REFRESH.
	 */
	private volatile boolean mIsOnLoadingMore;
	/**
	 * Starts true, so a scroll-state change to idle before any onScroll call already counts as
	 * being at the end.
	 */
	private boolean mIsReachEnd = true;

	private ViewHandler viewHandler = new ViewHandler();
	private float mScrollStartY;
	private OnItemLongClickListener onLongClickListener;

	/**
	 * Every constructor ends in init, which inflates the header and footer using the context
	 * passed to super.
	 */
	public PullToRefreshListView(Context context) {
		super(context);

		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/** Header回弹动画 */
	private void bounceBackHeaderMargin() {
		// Both branches start from the same offset and differ only in the target, so the caller
		// must set state before calling.
		int scrollFromY;
		int scrollToY;
		if (state == State.REFRESHING) {
			// The start offset is the container height left after headerLayout and headerView, for
			// example 300 - 80 - 100 = 120. A refresh ends at 0 with the header fully shown;
			// otherwise the header ends hidden at minus its height.
			scrollFromY = headerContainer.getHeight() - headerLayout.getHeight()
					- headerView.getHeight();
			scrollToY = 0;// 回弹
		} else {
			scrollFromY = headerContainer.getHeight() - headerLayout.getHeight()
					- headerView.getHeight();
			scrollToY = -headerLayout.getHeight();// 回弹
		}
		if (smoothScrollRunnable != null) {
			// Stops any running bounce so two runnables never drive the margin at once.
			smoothScrollRunnable.stop();
		}
		smoothScrollRunnable = new SmoothScrollRunnable(scrollFromY, scrollToY);
		post(smoothScrollRunnable);
	}

	/** 初始化 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headerContainer = inflater.inflate(R.layout.ptr_header, null);
		
		headerView = (LinearLayout) headerContainer.findViewById(R.id.other_view);
		headerLayout = (RelativeLayout) headerContainer
				.findViewById(R.id.header_view);
		text = (TextView) headerContainer.findViewById(R.id.txt_view);
		image = (ImageView) headerContainer.findViewById(R.id.image_view);
		spinner = (ProgressBar) headerContainer
				.findViewById(R.id.spinner_view);
		pullToRefreshText = getContext().getString(R.string.pull_to_refresh);
		releaseToRefreshText = getContext().getString(R.string.release_to_refresh);
		refreshingText = getContext().getString(R.string.refreshing);
		
		footerContainer = (LinearLayout) inflater.inflate(R.layout.ptr_footer, null);
		footerViewLine = footerContainer.findViewById(R.id.footer_line);
		footerViewLine.setVisibility(View.GONE);

		footerView = inflater.inflate(R.layout.ptr_more, null);
		loadingMoreView = footerView.findViewById(R.id.loading_more);
		loadingFinishView = footerView.findViewById(R.id.loading_finish);
		loadingRetryView = footerView.findViewById(R.id.loading_retry);
		footerContainer.addView(footerView);

		// Turns the arrow to -180 degrees about its centre and, through fill-after, leaves it
		// there until reverseFlipAnimation turns it back to 0 or the animation is cleared.
		flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);

		reverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		reverseFlipAnimation.setFillAfter(true);

		// Added during construction, before any caller can set an adapter, which older ListView
		// versions require for header and footer views.
		addHeaderView(headerContainer);
		addFooterView(footerContainer);
		setState(State.PULL_TO_REFRESH);

		headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new PTROnGlobalLayoutListener());
		// These listeners must go through super, because the overrides below only store the
		// caller's listeners.
		super.setOnScrollListener(new PTROnScrollListener());
		super.setOnItemClickListener(new PTROnItemClickListener());
		super.setOnItemLongClickListener(new PTROnItemLongClickListener());
	}

	private void resetHeaderMargin() {
		// When the list is scrolled past its first item, the header is hidden at once without
		// animation.
		if (getFirstVisiblePosition() > 0) {
			// 0以下不能刷新
			setHeaderMargin(-headerLayout.getHeight());
			setState(State.PULL_TO_REFRESH);
		} else {
			bounceBackHeaderMargin();
		}
	}

	/** 设置Header上边距 */
	private void setHeaderMargin(int topMargin) {
		// The cast requires headerLayout's parent to give it margin-capable params. headerMargin
		// is written last, so it always matches the margin last applied.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerLayout
				.getLayoutParams();
		params.setMargins(0, topMargin, 0, 0);
		headerLayout.setLayoutParams(params);
		headerMargin = topMargin;
	}

	/**
	 * Only changes the header's texts and visibilities; it moves nothing and sends no refresh,
	 * which bounceBackHeaderMargin and the runnable do.
	 */
	private void setState(State state) {
		this.state = state;
		if (state == State.PULL_TO_REFRESH) {
			spinner.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
			text.setText(pullToRefreshText);

		} else if (state == State.RELEASE_TO_REFRESH) {

			spinner.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
			text.setText(releaseToRefreshText);

		} else if (state == State.REFRESHING) {

			spinner.setVisibility(View.VISIBLE);
			// Clearing first removes the fill-after rotation, so the arrow is upright when it is
			// shown again.
			image.clearAnimation();
			image.setVisibility(View.INVISIBLE);
			text.setText(refreshingText);
		}
	}

	private void updateFooterViewLineVisibility() {
		// getCount includes the header and footer added in init, so with only those, more than 2
		// means the adapter holds at least one row.
		if (getCount() > 2 && footerDividersEnabled) {
			footerViewLine.setVisibility(View.VISIBLE);
		} else {
			footerViewLine.setVisibility(View.GONE);
		}
	}

	/** 是否正在刷新 */
	public boolean isRefreshing() {
		// startLoadingMore checks this so neither a header refresh nor a footer load can overlap a
		// new load.
		return state == State.REFRESHING || mIsOnLoadingMore;
	}
	
	/**
	 * 刷新失败的时候调用
	 */
	public void onRefreshFailed() {
		endRefresh(View.GONE, View.VISIBLE);
	}
	
	/**
	 * 加载更多完成
	 */
	public void onRefreshFinish() {
		endRefresh(View.VISIBLE, View.GONE);
	}

	/** 刷新或者加载完成之后调用 */
	public void onRefreshSuccess() {
		endRefresh(View.GONE, View.GONE);
	}

	/**
	 * Ends a refresh, or a load of more with the given visibility of the finish and retry views
	 * (failed shows retry, finished shows finish, success hides both).
	 */
	private void endRefresh(int finishVisibility, int retryVisibility) {
		// A header refresh takes priority: if both a refresh and a load are flagged, this call
		// ends only the refresh and the load stays flagged until another call. For a refresh, the
		// two visibility arguments are not used.
		if (state == State.REFRESHING) {
			// Sets the field directly so resetHeaderMargin hides the header instead of bouncing
			// it to the refreshing position. The views are updated when the bounce ends.
			state = State.PULL_TO_REFRESH;
			resetHeaderMargin();
		} else if (mIsOnLoadingMore) {
			mIsOnLoadingMore = false;
			updateFooterViewLineVisibility();
			// The loading view always goes away, and the caller's choice then shows the finish
			// view, the retry view or neither.
			loadingMoreView.setVisibility(View.GONE);
			loadingFinishView.setVisibility(finishVisibility);
			loadingRetryView.setVisibility(retryVisibility);
		}
	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// previousY of -1 marks a gesture that did not start at the top, or a mode that has no
			// header refresh. Such a gesture never moves the header.
			if (getFirstVisiblePosition() == 0
					&& mode != Mode.REFRESH_ONLY_FOOTER) {
				previousY = ev.getY();
			} else {
				previousY = -1;
			}
			mScrollStartY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:

			// The header follows the finger only after it has moved more than IDLE_DISTANCE from
			// the down point.
			if (previousY != -1
					&& getFirstVisiblePosition() == 0
					&& Math.abs(mScrollStartY - ev.getY()) > IDLE_DISTANCE) {
				float scrollDiffer = ev.getY() - previousY;

				// Only downward pulls are damped. A 90 px drag adds 50 px of margin, while upward
				// moves retract the header 1:1.
				if (scrollDiffer > 0) {
					scrollDiffer = scrollDiffer / PULL_RESISTANCE;
				}

				previousY = ev.getY();
				// The margin never goes below minus the header height, so the header is at most
				// fully hidden.
				int newHeaderMargin = Math.max(Math.round(headerMargin
						+ scrollDiffer), -headerLayout.getHeight());

				// While refreshing, the header does not follow the finger.
				if (newHeaderMargin != headerMargin && state != State.REFRESHING) {
					// For example, an 80 px header at margin -80 pulled down 180 px in one move
					// gains 180 / 1.8 = 100, giving margin 20, which is above 0 and arms the
					// release state below.
					setHeaderMargin(newHeaderMargin);

					// Crossing margin 0 switches between pull and release, and flips the arrow to
					// match. While more items load, the header only bounces back.
					if (state == State.PULL_TO_REFRESH && headerMargin > 0 && !mIsOnLoadingMore) {
						setState(State.RELEASE_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(flipAnimation);
					} else if (state == State.RELEASE_TO_REFRESH
							&& headerMargin < 0) {
						setState(State.PULL_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(reverseFlipAnimation);
					}
				} 
			}
			break;

		case MotionEvent.ACTION_UP:
			// Only gestures armed at ACTION_DOWN end here. A release past 0 animates the header
			// toward margin 0 and sends the refresh when it arrives, a shorter pull hides it
			// again, and a release during REFRESHING changes nothing.
			if (previousY != -1) {
				if (state == State.RELEASE_TO_REFRESH) {
					setState(State.REFRESHING);
					bounceBackHeaderMargin();
				} else if (state == State.PULL_TO_REFRESH) {
					resetHeaderMargin();
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// Cancel only resets an idle pull; unlike ACTION_UP it never begins a refresh.
			if (previousY != -1 && state == State.PULL_TO_REFRESH) {
				resetHeaderMargin();
			}
			break;
		}
		// The event always reaches the list as well, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * 设置FooterContainer背景
	 * */
	public void setFooterBackgroundColor(int color) {
		if (footerContainer != null) {
			footerContainer.setBackgroundColor(color);
		}
	}

	/**
	 * 设置是否显示Footer横线
	 * */
	public void setFooterDividersEnabled(boolean enabled) {
		// The flag is kept only when the line view exists; afterwards
		// updateFooterViewLineVisibility still hides the line while getCount is 2 or less.
		if (footerViewLine != null) {
			footerViewLine.setVisibility(enabled ? View.VISIBLE : View.GONE);
			footerDividersEnabled = enabled;
		}
	}

	/**
	 * Extra views go into headerView inside the list's header container; headerView's height is
	 * part of the start offset in bounceBackHeaderMargin.
	 */
	public void setHeaderView(View view) {
		if (headerView != null) {
			headerView.addView(view);
		}
	}

	/** 设置Ptr刷新模式 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * This and the other overridden setters only store the caller's listener; the internal one set
	 * in init stays on the base class and forwards to it.
	 */
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onLongClickListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		// A null listener is allowed: events are then dropped, but REFRESHING or the loading flag
		// is still set and must still be ended by an end call.
		onRefreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}
	
	/**
	 * Called by the scroll listener and open to callers; the footer switches to its loading view
	 * before onLoadMore runs.
	 */
	public void startLoadingMore() {
		if (mode == PullToRefreshListView.Mode.REFRESH_ONLY_HEADER) {
			return;
		}
		
		// isRefreshing covers both header refresh and load-more, so onLoadMore is not repeated
		// while one is pending. mIsOnLoadingMore is cleared only by onRefreshSuccess,
		// onRefreshFinish or onRefreshFailed.
		if (!isRefreshing()) {
			// Set before onLoadMore, so a call made again from inside that callback finds
			// isRefreshing true and returns.
			mIsOnLoadingMore = true;
			updateFooterViewLineVisibility();
			loadingMoreView.setVisibility(View.VISIBLE);
			loadingFinishView.setVisibility(View.GONE);
			loadingRetryView.setVisibility(View.GONE);
			if (null != onRefreshListener) {
				onRefreshListener.onLoadMore();
			}
		}
	}
}
