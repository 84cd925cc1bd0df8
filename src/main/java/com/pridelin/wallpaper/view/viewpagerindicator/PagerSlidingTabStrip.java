/*
 * Draws a scrollable row of text tabs for a ViewPager and keeps it in step with the pager.
 * setViewPager registers an inner listener and builds one TextView per page. On every scroll frame
 * that listener updates currentPosition and currentPositionOffset, scrolls the row to keep the
 * active tab in view, and triggers a redraw. onDraw reads those two fields to place the indicator
 * between the current tab and the next one. Tabs are built only in notifyDataSetChanged, which
 * needs the pager to be set and must be called again whenever the adapter's page count or titles
 * change.
 */
package com.pridelin.wallpaper.view.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of the ViewPager, titled by PagerAdapter.getPageTitle. An
 * indicator is drawn under the current tab (following the swipe) and a thin underline runs under
 * the whole row. Tapping a tab selects its page. Page events of the pager are forwarded to the
 * listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    /**
     * Receives the pager's events first, then passes each one on to delegatePageListener.
     */
    private final PageListener pageListener = new PageListener();
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;

    /**
     * The page at the left of a swipe, and below it the fraction (0 to 1) moved toward the next
     * page. PageListener and notifyDataSetChanged write them; onDraw reads them.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    private final Paint rectPaint;
    private int indicatorColor = 0xFF666666;
    /**
     * ARGB values: the indicator is opaque grey, and the underline is black at alpha 0x1A, about
     * 10% opacity.
     */
    private int underlineColor = 0x1A000000;
    private int indicatorHeight;
    private int underlineHeight;
    private final int tabPadding;
    /**
     * How far left of a tab's edge the row scrolls, so part of the previous tab stays visible.
     */
    private final int scrollOffset;
    /**
     * The last value passed to scrollTo, kept so a scroll frame that asks for the same position
     * does not call scrollTo again.
     */
    private int lastScrollX = 0;

    /** true: the tabs share the strip's width equally; false: each tab wraps its title. */
    private boolean isMatchParent = false;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Lets tabsContainer stretch to the strip's full width; the weighted tabs of the
        // match-parent mode need that width to share.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this flag is cleared, and the indicator and underline
        // are drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        indicatorHeight = dp(4);
        underlineHeight = dp(1);
        tabPadding = dp(24);
        scrollOffset = dp(52);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Converts dp to pixels and truncates. At density 1.5, dp(4) is 6, dp(1) is 1 and dp(52) is
     * 78.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setIndicatorColorResource(int resId) {
        // Resolves the resource to an ARGB value now; invalidate makes the next onDraw use it.
        this.indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        this.underlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setIsMatchParent(boolean isMatchParent) {
        this.isMatchParent = isMatchParent;
        // The guard is needed because notifyDataSetChanged reads pager and would throw before
        // setViewPager. Without a pager, the new mode applies when the tabs are next built.
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Clears the old tabs first, so a rebuild never leaves duplicate tabs.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives zero tabs, and onDraw then draws nothing.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        // Resets the offset so the indicator sits fully under the pager's current item, not
        // partway toward the next tab.
        currentPositionOffset = 0f;
        // Posted rather than called directly because the tabs just added have not been laid out,
        // so their getLeft() would not yet give their place in the row.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per tab, so each click selects the page at that tab's
                // index.
                pager.setCurrentItem(position);
            }
        });
        LinearLayout.LayoutParams params;
        if (isMatchParent) {
            // Width 0 with weight 1 gives every tab an equal share of the row. Padding is dropped
            // so long titles keep as much room as possible.
            params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            tab.setPadding(0, 0, 0, 0);
        } else {
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
        }
        // Insertion at index position, on a container emptied first and filled in order from 0,
        // keeps child index equal to page index. getChildAt(position) everywhere else relies on
        // that.
        tabsContainer.addView(tab, position, params);
    }

    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        // Returns when there is no tab at this index, for example when the position lies past the
        // last tab.
        if (tab == null) {
            return;
        }
        int newScrollX = tab.getLeft() + offset;
        // Only the very first position (tab 0, offset 0) scrolls flush to the start. Example: a
        // tab at left 300 px with scrollOffset 78 gives 300 − 78 = 222, while tab 0 at offset 0
        // gives 0.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        // Returns early when there are no tabs, which leaves the underline undrawn as well.
        if (tabCount == 0) {
            return;
        }
        final int height = getHeight();

        // underline across the whole row
        rectPaint.setColor(underlineColor);
        // Spans the container's full width rather than the strip's, so the underline runs under
        // every tab, including those scrolled out of view.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // indicator under the current tab, moving towards the next one while swiping
        View currentTab = tabsContainer.getChildAt(currentPosition);
        if (currentTab == null) {
            return;
        }
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Blends the edges linearly toward the next tab. Example: current tab 0–100, next tab
        // 100–250, offset 0.4 gives left 0.4·100 + 0.6·0 = 40 and right 0.4·250 + 0.6·100 = 160.
        // The last tab has no next tab and skips the blend.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft()
                    + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight()
                    + (1f - currentPositionOffset) * lineRight;
        }
        rectPaint.setColor(indicatorColor);
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Updated on every frame of a swipe; this is the only place currentPosition follows
            // the pager while the user swipes.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Turns the fraction into pixels using the current tab's width. A 200 px tab at
                // offset 0.5 scrolls 100 px past that tab's left edge.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the swipe settles, snaps the row to the selected page's tab with no partial
                // offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only forwards the event. The indicator's position comes from onPageScrolled, not
            // from this selection.
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
