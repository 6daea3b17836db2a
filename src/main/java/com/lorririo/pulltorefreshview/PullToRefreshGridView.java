/*
 * Wraps a GridView between an inflated header and footer in a vertical LinearLayout, adding
 * pull-down refresh at the top and automatic load-more at the bottom. Touches are intercepted only
 * for a downward drag while the grid sits at its first row. onTouchEvent then moves the header by
 * its top margin and steps the private State from pull to release to refreshing.
 * SmoothScrollRunnable animates that margin and, once a refresh animation lands, delivers
 * OnRefreshListener.onRefresh on the main looper. Scroll callbacks near the end of the data start
 * load-more, and the busy state clears only through onRefreshSuccess, onRefreshFailed or
 * onRefreshFinish.
 */
package com.lorririo.pulltorefreshview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorririo.common.CommonUtils2;
import com.lorririo.videostationlib.R;

@SuppressLint("InflateParams")
public class PullToRefreshGridView extends LinearLayout {

	/**
	 * Divides downward finger travel, so a 24-pixel drag moves the header 10 pixels.
	 */
	private static final float PULL_RESISTANCE = 2.4f;
	private static final int ROTATE_ARROW_ANIMATION_DURATION = 250;

	/**
	 * Handler on the main looper, used only to deliver onRefresh once the refreshing animation
	 * finishes.
	 */
	private Handler mainHandler;

	private GridView contentGridView;
	
	private AbsListView.OnScrollListener onScrollListener;
	
	/**
	 * Raw screen Y of the last ACTION_DOWN, compared against move events to decide whether to
	 * intercept.
	 */
	private int previousInterceptY = 0;
	/**
	 * REFRESH_ONLY_FOOTER turns off header pulling in onInterceptTouchEvent, and
	 * REFRESH_ONLY_HEADER makes startLoadingMore return at once.
	 */
	private Mode mode = Mode.REFRESH_FROM_BOTH;

	private View headerContainer;
	private RelativeLayout headerLayout;
	private LinearLayout headerView;
	private TextView text;
	private ImageView image;
	private ProgressBar spinner;
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;
	/**
	 * View-relative Y of the previous touch event; onTouchEvent moves the header by the difference
	 * and then updates it.
	 */
	private float previousY;
	/**
	 * Current top margin of headerLayout in pixels, kept in step by setHeaderMargin. The negative
	 * header height hides the layout fully, and a value above zero means the pull has passed the
	 * release point.
	 */
	private int headerMargin;

	private State state;

	private OnRefreshListener onRefreshListener;
	private SmoothScrollRunnable smoothScrollRunnable;
	/**
	 * Set by the scroll listener when the last visible item is within PAGE_SIZE of the end;
	 * checked on every scroll-state change.
	 */
	private boolean mIsReachEnd = true;
	private LinearLayout footerContainer;
	private View footerView;
	private View loadingMoreView;
	private View loadingFinishView;
	private View loadingRetryView;
	/**
	 * True from startLoadingMore until one of the onRefresh callbacks. isRefreshing also counts
	 * it, so a header refresh and load-more do not overlap.
	 */
	private volatile boolean mIsOnLoadingMore;
	/**
	 * Set by onRefreshFinish to stop further load-more. It is cleared only just before onRefresh
	 * is delivered, so a new pull refresh allows paging again.
	 */
	private volatile boolean mIsLoadingFinish;

	public PullToRefreshGridView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		init();
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		init();
	}

	/**
	 * Takes the gesture from the grid only on a move more than 3 dp below the down point, and only
	 * while the grid is at its top. Normal scrolling and upward drags still reach the grid.
	 * ACTION_DOWN also seeds previousY, so the first delta in onTouchEvent is measured from the
	 * down point.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int moveY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mode != Mode.REFRESH_ONLY_FOOTER) {
				moveY = ((int) event.getRawY()) - previousInterceptY;
				if (moveY > CommonUtils2.dpToPx(3.0f)) {
					return isFirstItemVisible();
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			previousInterceptY = (int) event.getRawY();
			previousY = event.getY();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (isFirstItemVisible()) {
				float deltaY = event.getY() - previousY;
				if (deltaY > 0) {
					deltaY /= PULL_RESISTANCE;
				}

				previousY = event.getY();

				// Clamped so the header never rises past fully hidden; for a 120-pixel header, a
				// margin of -150 becomes -120.
				int newHeaderMargin = Math.max(Math.round(headerMargin + deltaY), -headerLayout.getHeight());
				// While refreshing, the margin is frozen, yet the move is still consumed below.
				if (newHeaderMargin != headerMargin && state != State.REFRESHING) {
					setHeaderMargin(newHeaderMargin);
					// The arrow flips each time the margin crosses zero in either direction. While more
					// items load, the header only bounces back, so one refresh runs at a time.
					if (state == State.PULL_TO_REFRESH && headerMargin > 0 && !mIsOnLoadingMore) {
						setState(State.RELEASE_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(flipAnimation);
					} else if (state == State.RELEASE_TO_REFRESH && headerMargin < 0) {
						setState(State.PULL_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(reverseFlipAnimation);
					}
				}

				return true;
			}
			break;
		// A cancel springs the header back only when no release was armed; a RELEASE_TO_REFRESH
		// state is left as it is.
		case MotionEvent.ACTION_CANCEL:
			if (isFirstItemVisible() && state == State.PULL_TO_REFRESH) {
				resetHeaderMargin();
			}

			break;
		// A release past the threshold starts the refresh animation, whose end delivers onRefresh;
		// an incomplete pull just collapses the header.
		case MotionEvent.ACTION_UP:
			if (isFirstItemVisible()) {
				if (state == State.RELEASE_TO_REFRESH) {
					setState(State.REFRESHING);
					bounceBackHeaderMargin();
				} else if (state == State.PULL_TO_REFRESH) {
					resetHeaderMargin();
				}
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Animates the margin to 0 while refreshing, keeping the header shown, and otherwise to the
	 * negative header height, hiding it. Both cases start from the container height minus the
	 * heights of the header layout and the extra view. Any running animation is stopped first, so
	 * two runnables never write the margin at once.
	 */
	private void bounceBackHeaderMargin() {
		int yTranslate;
		int targetY;
		if (state == State.REFRESHING) {
			yTranslate = headerContainer.getHeight() - headerLayout.getHeight() - headerView.getHeight();
			targetY = 0;
		} else {
			yTranslate = headerContainer.getHeight() - headerLayout.getHeight() - headerView.getHeight();
			targetY = -headerLayout.getHeight();
		}

		if (smoothScrollRunnable != null) {
			smoothScrollRunnable.stop();
		}

		smoothScrollRunnable = new SmoothScrollRunnable(yTranslate, targetY);
		post(smoothScrollRunnable);
	}

	private void init() {

		mainHandler = new Handler(Looper.getMainLooper());

		LayoutInflater inflater = LayoutInflater.from(getContext());

		headerContainer = inflater.inflate(R.layout.ptr_header, null);
		headerView = (LinearLayout) headerContainer.findViewById(R.id.other_view);
		headerLayout = (RelativeLayout) headerContainer.findViewById(R.id.header_view);
		text = (TextView) headerContainer.findViewById(R.id.txt_view);
		image = (ImageView) headerContainer.findViewById(R.id.image_view);
		spinner = (ProgressBar) headerContainer.findViewById(R.id.spinner_view);

		// The starting margin comes from a dimension resource, before any layout has measured the
		// header.
		headerMargin = getResources().getDimensionPixelSize(R.dimen.ptr_head_loading_margin_top);

		footerContainer = (LinearLayout) inflater.inflate(R.layout.ptr_footer, null);
		footerView = inflater.inflate(R.layout.ptr_more, null);
		loadingMoreView = footerView.findViewById(R.id.loading_more);
		loadingFinishView = footerView.findViewById(R.id.loading_finish);
		loadingRetryView = footerView.findViewById(R.id.loading_retry);
		// A click calls startLoadingMore again. This goes through only after onRefreshFailed has
		// shown the retry view, because mIsOnLoadingMore is false by then.
		loadingRetryView.setClickable(true);
		footerContainer.addView(footerView);

		loadingRetryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PullToRefreshGridView.this.startLoadingMore();
			}
		});

		// fillAfter keeps the arrow at its end rotation after 250 ms, so it stays flipped until
		// the reverse animation runs.
		flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);

		reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		reverseFlipAnimation.setFillAfter(true);

		// Children declared in XML are dropped, so the layout holds exactly the header, the grid
		// and the footer, in that order.
		removeAllViews();
		contentGridView = new GridView(getContext());
		contentGridView.setGravity(Gravity.CENTER);
		contentGridView.setSelector(R.color.item_trans);
		// This listener drives load-more, and callers' listeners are chained to it through
		// setOnScrollListener. Setting another listener on getGridView() would replace this one
		// and stop automatic load-more.
		contentGridView.setOnScrollListener(new PTROnScrollListener());

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(headerContainer, params);
		addView(contentGridView, params);
		addView(footerContainer, params);
		setState(State.PULL_TO_REFRESH);
	}

	/**
	 * If the grid has scrolled past its first item, the header is off screen and is hidden at once
	 * without animation. Otherwise it animates to hidden or shown, depending on state.
	 */
	private void resetHeaderMargin() {
		if (contentGridView.getFirstVisiblePosition() > 0) {
			setHeaderMargin(-headerLayout.getHeight());
			setState(State.PULL_TO_REFRESH);
		} else {
			bounceBackHeaderMargin();
		}
	}

	/**
	 * Writes the top margin onto the header layout's params and records it.
	 */
	private void setHeaderMargin(int newHeaderMargin) {
		ViewGroup.MarginLayoutParams mlp = (MarginLayoutParams) headerLayout.getLayoutParams();
		mlp.setMargins(0, newHeaderMargin, 0, 0);
		headerLayout.setLayoutParams(mlp);
		headerMargin = newHeaderMargin;
	}

	/**
	 * Switches the header's arrow, spinner and text. REFRESHING also clears the arrow's rotation,
	 * dropping the flipped fillAfter pose.
	 */
	private void setState(State state) {
		this.state = state;
		if (state == State.PULL_TO_REFRESH) {
			spinner.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
			text.setText(R.string.pull_to_refresh);
		} else if (state == State.RELEASE_TO_REFRESH) {
			spinner.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
			text.setText(R.string.release_to_refresh);
		} else if (state == State.REFRESHING) {
			spinner.setVisibility(View.VISIBLE);
			image.clearAnimation();
			image.setVisibility(View.INVISIBLE);
			text.setText(R.string.refreshing);
		}
	}

	public GridView getGridView() {
		return contentGridView;
	}

	/**
	 * An empty grid counts as at the top, so pulling works with no data. Otherwise the first child
	 * must sit exactly at the grid's top edge, and a partly scrolled first row returns false.
	 */
	public boolean isFirstItemVisible() {
		if (contentGridView.getCount() == 0) {
			return true;
		} else if (contentGridView.getFirstVisiblePosition() == 0) {
			View firstChild = contentGridView.getChildAt(0);
			return firstChild != null && firstChild.getTop() == 0;
		}
		return false;
	}
	
	/**
	 * Returns true when the grid is empty, or when the final adapter item is on screen and its
	 * bottom fits within the grid's height. childIndex converts the adapter position to a child
	 * index: a last position of 29 with a first visible position of 24 gives child 5.
	 */
	public boolean isLastItemVisible() {
		int lastVisiblePosition = contentGridView.getLastVisiblePosition();
		if (contentGridView.getCount() == 0) {
			return true;
		} else if (lastVisiblePosition == contentGridView.getCount() - 1) {
			final int childIndex = lastVisiblePosition - contentGridView.getFirstVisiblePosition();
			final View lastVisibleChild = contentGridView.getChildAt(childIndex);
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= contentGridView.getHeight();
			}
		}
		return false;
	}

	/**
	 * Covers both header refresh and load-more; startLoadingMore checks it, so load-more never
	 * begins while either is running.
	 */
	public boolean isRefreshing() {
		return state == State.REFRESHING || mIsOnLoadingMore;
	}

	/**
	 * A header refresh returns to PULL_TO_REFRESH and hides the header; a load-more shows the
	 * retry view instead of the loading view.
	 */
	public void onRefreshFailed() {
		if (state == State.REFRESHING) {
			state = State.PULL_TO_REFRESH;
			resetHeaderMargin();
		} else if (mIsOnLoadingMore) {
			mIsOnLoadingMore = false;
			loadingMoreView.setVisibility(View.GONE);
			loadingFinishView.setVisibility(View.GONE);
			loadingRetryView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the data as exhausted even for a header refresh, so no load-more starts until the next
	 * onRefresh. After a load-more, the finished view is shown.
	 */
	public void onRefreshFinish() {
		mIsLoadingFinish = true;
		if (state == State.REFRESHING) {
			state = State.PULL_TO_REFRESH;
			resetHeaderMargin();
		} else if (mIsOnLoadingMore) {
			mIsOnLoadingMore = false;
			loadingMoreView.setVisibility(View.GONE);
			loadingFinishView.setVisibility(View.VISIBLE);
			loadingRetryView.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends whichever operation is running; after a load-more it hides all three footer views and
	 * leaves paging open.
	 */
	public void onRefreshSuccess() {
		if (state == State.REFRESHING) {
			state = State.PULL_TO_REFRESH;
			resetHeaderMargin();
		} else if (mIsOnLoadingMore) {
			mIsOnLoadingMore = false;
			loadingMoreView.setVisibility(View.GONE);
			loadingFinishView.setVisibility(View.GONE);
			loadingRetryView.setVisibility(View.GONE);
		}
	}

	public void setFooterBackground(int res) {
		if (footerContainer != null) {
			footerContainer.setBackgroundResource(res);
		}
	}

	public void setHeaderBackgroundColor(int color) {
		if (headerContainer != null) {
			headerContainer.setBackgroundColor(color);
		}
	}

	/**
	 * Adds the view inside the header's extra area, whose height enters the bounce animation's
	 * start point.
	 */
	public void setHeaderView(View view) {
		if (headerView != null) {
			headerView.addView(view);
		}
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * Does nothing in header-only mode, while anything is refreshing, or after onRefreshFinish.
	 * Otherwise it shows the loading view and calls onLoadMore synchronously.
	 */
	public void startLoadingMore() {
		if (mode == Mode.REFRESH_ONLY_HEADER) {
			return;
		}

		if (!isRefreshing() && !mIsLoadingFinish) {
			mIsOnLoadingMore = true;
			loadingMoreView.setVisibility(View.VISIBLE);
			loadingFinishView.setVisibility(View.GONE);
			loadingRetryView.setVisibility(View.GONE);

			if (onRefreshListener != null) {
				onRefreshListener.onLoadMore();
			}
		}
	}

	/**
	 * Steps the header margin from scrollFromY toward scrollToY over 300 ms, one frame every 20
	 * ms, posted on this view.
	 */
	final class SmoothScrollRunnable implements Runnable {
		private final Interpolator interpolator;
		private final int scrollToY;
		private final int scrollFromY;
		final int ANIMATION_DURATION_MS = 300;
		final int FRAME_DELAY_MS = 20;

		private boolean continueRunning = true;
		private long startTime = -1;
		private int currentY = -1;

		private SmoothScrollRunnable(int fromY, int toY) {
			this.scrollFromY = fromY;
			this.scrollToY = toY;
			interpolator = new AccelerateDecelerateInterpolator();
		}

		@Override
		public void run() {
			// The first frame only records the start time; movement begins on the second frame.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Elapsed time is scaled to 0..1000. For example, 150 ms gives 500, which
				// interpolates to 0.5, so a move from 100 to 0 puts the margin at 50.
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / ANIMATION_DURATION_MS;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				int deltaY = Math.round((scrollFromY - scrollToY)
						* interpolator.getInterpolation(normalizedTime / 1000f));
				this.currentY = scrollFromY - deltaY;
				setHeaderMargin(currentY);
			}

			// Reposts every FRAME_DELAY_MS milliseconds until the target margin is reached or
			// stop() is called.
			if (continueRunning && scrollToY != currentY) {
				PullToRefreshGridView.this.postDelayed(this, FRAME_DELAY_MS);
			} else {
				// Reapplying PULL_TO_REFRESH resets the header text and icons after a collapse.
				if (state == State.PULL_TO_REFRESH) {
					setState(State.PULL_TO_REFRESH);
				} else if (state == State.REFRESHING) {
					// mIsLoadingFinish is cleared before the listener fires, reopening load-more
					// for the refreshed data.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							mIsLoadingFinish = false;
							if (onRefreshListener != null) {
								onRefreshListener.onRefresh();
							}
						}
					});
				}
			}
		}

		/**
		 * Halts the animation where it is, without running the end-of-animation steps in run.
		 */
		public void stop() {
			this.continueRunning = false;
			PullToRefreshGridView.this.removeCallbacks(this);
		}
	}

	public enum Mode {
		REFRESH_ONLY_HEADER,
		REFRESH_ONLY_FOOTER,
		REFRESH_FROM_BOTH
	}

	private enum State {
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING
	}
	
	private class PTROnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Load-more becomes due when the visible items reach within 9 of the end. With 30
			// items, a first visible item of 15 and 6 visible, the sum is 21, which meets 30 - 9.
			final int PAGE_SIZE = 9;
			final int lastVisibleItem = firstVisibleItem + visibleItemCount;
			if (lastVisibleItem >= totalItemCount - PAGE_SIZE) {
				mIsReachEnd = true;
			} else {
				mIsReachEnd = false;
			}
			
			if (onScrollListener != null) {
				onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll-state change while near the end starts load-more; startLoadingMore
			// filters out repeats.
			if (mIsReachEnd) {
				PullToRefreshGridView.this.startLoadingMore();
			}
			
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	}

	/**
	 * onRefresh follows a completed pull and onLoadMore follows the footer trigger; each stays
	 * busy until onRefreshSuccess, onRefreshFailed or onRefreshFinish is called.
	 */
	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

}
