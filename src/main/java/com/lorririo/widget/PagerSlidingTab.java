/*
 * Builds a horizontally scrolling row of text tabs, one for each page of a ViewPager, and keeps
 * that row in step with the pager. Callers must call setViewPager before anything else. It
 * installs an inner forwarder as the pager's page-change listener and then calls populateTabs,
 * which inflates one tab for each adapter page and marks the current tab as selected. As the pager
 * scrolls, the forwarder turns each scroll fraction into a pixel offset for scrollToTab, which
 * moves the row so the active tab stays on screen. The forwarder also passes every event on to an
 * optional outside listener.
 */
package com.lorririo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.common.CommonUtils2;
import com.lorririo.videostationlib.R;

import java.util.ArrayList;
import java.util.List;

public class PagerSlidingTab extends HorizontalScrollView{

	/**
	 * The pager only ever sees this forwarder, so callers who want page events register through
	 * setOnPageChangeListener rather than on the pager.
	 */
	private final PageChangeForwarder			pageChangeForwarder	= new PageChangeForwarder( );
	public ViewPager.OnPageChangeListener		pageChangeListener;

	private ViewPager							viewPager			= null;
	private Paint								underlinePaint		= new Paint( );
	private List<TextView>						tabViews			= new ArrayList<TextView>( );
	private int									tabCount			= 0;
	private int									underlineColor		= 0xffe1e1e1;
	private int									lastScrollX			= 0;
	/**
	 * Holds the first non-zero offset of the current swipe and is reset to 0 when an offset of 0
	 * arrives. Later offsets are compared with it to tell which way the swipe is going.
	 */
	private int									lastPositionOffset	= 0;
	private LinearLayout						tabContainer;
	private LinearLayout.LayoutParams			tabLayoutParams;

	public PagerSlidingTab( Context context ){
		this( context, null );
	}

	public PagerSlidingTab( Context context, AttributeSet attrs ){
		this( context, attrs, 0 );
	}

	public PagerSlidingTab( Context context, AttributeSet attrs, int defStyle ){
		super( context, attrs, defStyle );
		setFillViewport( true );
		// A ViewGroup skips onDraw by default, so without this call the underline would never be
		// drawn.
		setWillNotDraw( false );
		tabLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
		tabContainer = new LinearLayout( context );
		tabContainer.setOrientation( LinearLayout.HORIZONTAL );
		tabContainer.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		tabContainer.setPadding( 0,	CommonUtils2.dpToPx( 4.0F ), 0, CommonUtils2.dpToPx( 4.0F ) );
		addView( tabContainer );
	}

	/** 滚动到对应的tab */
	private void scrollToTab( int position, int offset ){
		if ( tabCount == 0 ) {
			return;
		}
		if ( offset == 0 ) {
			lastPositionOffset = 0;
		} else {
			// The first offset of a swipe is only recorded and nothing scrolls, because there is
			// no earlier offset to compare it with yet.
			if ( lastPositionOffset == 0 ) {
				lastPositionOffset = offset;
				return;
			}
			// 向右滚动时。
			if ( offset > lastPositionOffset ) {
				position++;
			}
			// 向左滚动时。
			else if ( position > 0 && offset < lastPositionOffset ) {
				position--;
			}
		}
		// For example, a tab with left 300 and width 100 at offset 40 gives left 340 and right 400
		// + 100 = 500, so the right bound leaves room for one more tab of the same width.
		int left = tabContainer.getChildAt( position ).getLeft( ) + offset;
		int right = tabContainer.getChildAt( position ).getRight( ) + tabContainer.getChildAt( position ).getWidth( );
		if ( left < getScrollX( ) || right-getScrollX( ) > CommonUtils2.getScreenWidth() ) {
			if ( left <= getScrollX( ) ) {
				if ( offset == 0 ) {
					// Once the pager has settled, this steps one more tab to the left so the
					// previous tab also shows. At position 0 it subtracts the first tab's own
					// width instead.
					left -= position > 0 ? tabContainer.getChildAt( --position ).getWidth( ) : tabContainer.getChildAt( position ).getWidth( );
				}
				if ( left != lastScrollX ) {
					lastScrollX = left;
					scrollTo( left, 0 );
				}
			} else {
				if ( offset == 0 ) {
					// Lines up the widened right edge with the right edge of the screen.
					left = right - CommonUtils2.getScreenWidth() ;
					if ( left != lastScrollX ) {
						lastScrollX = left;
						scrollTo( left, 0 );
					}
				} else if ( left-getScrollX() > CommonUtils2.getScreenWidth() ) {
					left-=CommonUtils2.getScreenWidth();
					if ( left != lastScrollX ) {
						lastScrollX = left;
						scrollTo( left, 0 );
					}
				}
			}
		}
	}

	@SuppressLint ("InflateParams") private void addTab( final int position, String title ){
		final View tab = LayoutInflater.from( getContext( ) ).inflate( R.layout.tab_text, null );
		if ( position == 0 ) {
			tab.findViewById( R.id.tabtext_left ).setVisibility( View.VISIBLE );
		} else {
			tab.findViewById( R.id.tabtext_left ).setVisibility( View.GONE );
		}
		TextView textView = (TextView) tab.findViewById( R.id.tabtext );
		textView.setText( title.trim( ) );
		textView.setOnClickListener( new View.OnClickListener( ){
			@Override
			public void onClick( View v ){
				// Changing the page fires onPageSelected on the forwarder, and that call refreshes
				// the tab highlight.
				viewPager.setCurrentItem( position );
			}
		} );

		// tabViews keeps the same order as the child views, so index i in either list refers to
		// page i.
		tabContainer.addView( tab, position, tabLayoutParams );
		tabViews.add( textView );
	}

	/**更新tab选中*/
	private void updateTabSelection( ){
		for ( int i = 0; i < tabCount; i++ ) {
			if ( i == viewPager.getCurrentItem( ) ) {
				tabViews.get( i ).setSelected( true );
			} else {
				tabViews.get( i ).setSelected( false );
			}
		}
	}

	/**生成所有的tab*/
	public void populateTabs( ){
		tabContainer.removeAllViews( );
		tabViews.clear( );
		// Every page title must be non-null, because toString and trim are called on it.
		tabCount = viewPager.getAdapter( ).getCount( );

		for ( int i = 0; i < tabCount; i++ ) {
			this.addTab( i, viewPager.getAdapter( ).getPageTitle( i ).toString( ) );
		}
		updateTabSelection( );

		// Child edges are unknown until layout has run, so the first scroll waits for the next
		// global layout. The listener then removes itself so it runs only once.
		getViewTreeObserver( ).addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener( ){
			@Override
			public void onGlobalLayout( ){
				getViewTreeObserver( ).removeGlobalOnLayoutListener( this );
				scrollToTab( viewPager.getCurrentItem( ), 0 );
			}
		} );
	}

	public int getUnderlineColor( ){
		return underlineColor;
	}

	@Override
	protected void onDraw( Canvas canvas ){
		super.onDraw( canvas );
		if ( isInEditMode( ) ) {
			return;
		}

		underlinePaint.setAntiAlias( true );
		underlinePaint.setStyle( Paint.Style.FILL );
		underlinePaint.setColor( underlineColor );
		canvas.drawRect( 0, getHeight( ) - 1, tabContainer.getWidth( ), getHeight( ), underlinePaint );
	}

	public void setOnPageChangeListener( ViewPager.OnPageChangeListener listener ){
		this.pageChangeListener = listener;
	}

	public void setUnderlineColor( int underlineColor ){
		this.underlineColor = underlineColor;
		invalidate( );
	}

	public void setUnderlineColorResource( int resId ){
		this.underlineColor = getResources( ).getColor( resId );
		invalidate( );
	}

	public void setViewPager( ViewPager viewPager ){
		this.viewPager = viewPager;
		if ( viewPager.getAdapter( ) == null ) {
			throw new IllegalStateException( "ViewPager does not have adapter instance." );
		}
		// This replaces any listener that was already set on the pager.
		viewPager.setOnPageChangeListener( pageChangeForwarder );
		populateTabs( );
	}

	private class PageChangeForwarder implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged( int state ){
			if ( pageChangeListener != null ) {
				pageChangeListener.onPageScrollStateChanged( state );
			}
		}

		@Override
		public void onPageScrolled( int position, float offset, int offsetPixels ){
			// The fraction is doubled and scaled by the current tab's width, so an offset of 0.25
			// on a 120-pixel tab gives 60 pixels.
			scrollToTab( position, (int) ( 2.0F * offset * tabContainer.getChildAt( position ).getWidth( ) ) );
			if ( pageChangeListener != null ) {
				pageChangeListener.onPageScrolled( position, offset, offsetPixels );
			}
		}

		@Override
		public void onPageSelected( int position ){
			updateTabSelection( );
			if ( pageChangeListener != null ) {
				pageChangeListener.onPageSelected( position );
			}
		}
	}
}
