// Stand-in for the RecyclerView fast-scroll library, which can't be had here. A strip (place it
// along the right edge of the list) showing a handle whose position follows the scroll position
// of the RecyclerView given to setRecyclerView; touching or dragging along the strip scrolls the
// list to the matching place. The handle is hidden while the list fits on screen. It reads no
// custom XML attributes: the handle takes the theme's accent colour.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Tracks the list through a scroll listener and a global-layout listener that setRecyclerView
 * attaches. Each calls update, which turns offset / (range − extent) into a 0–1 fraction, and
 * moveHandle turns that fraction into a translation along the strip. A touch sets dragging, which
 * mutes both listeners, and scrollTo maps the touch height to an item index. Only vertical
 * scrolling is handled and no bubble is drawn, unlike the library, whose scroller also serves
 * horizontal lists and shows a bubble with section titles from an adapter that implements
 * SectionTitleProvider.
 */
public class FastScroller extends FrameLayout {
    private static final int HANDLE_WIDTH_DP = 6;
    private static final int HANDLE_HEIGHT_DP = 48;
    private static final int MIN_WIDTH_DP = 24;

    private final View handle;
    private RecyclerView recyclerView;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!dragging) update();
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (!dragging) update();
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(MIN_WIDTH_DP * density));
        setClipChildren(false);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(accentColor(context));
        shape.setCornerRadius(HANDLE_WIDTH_DP * density / 2f);
        handle = new View(context);
        handle.setBackground(shape);
        handle.setVisibility(INVISIBLE);
        LayoutParams lp = new LayoutParams(Math.round(HANDLE_WIDTH_DP * density),
                Math.round(HANDLE_HEIGHT_DP * density), Gravity.END | Gravity.TOP);
        lp.setMarginEnd(Math.round(4 * density));
        addView(handle, lp);
    }

    private static int accentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
            this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        update();
    }

    private boolean scrollable() {
        RecyclerView rv = recyclerView;
        return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0
                && rv.computeVerticalScrollRange() > rv.computeVerticalScrollExtent();
    }

    /** Places the handle after the list's scroll position. */
    private void update() {
        if (!scrollable()) {
            handle.setVisibility(INVISIBLE);
            return;
        }
        RecyclerView rv = recyclerView;
        int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
        float fraction = Math.max(0f, Math.min(1f, rv.computeVerticalScrollOffset() / (float) range));
        handle.setVisibility(VISIBLE);
        moveHandle(fraction);
    }

    private void moveHandle(float fraction) {
        int track = getHeight() - handle.getHeight();
        handle.setTranslationY(Math.max(0, track) * fraction);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scrollable()) return false;
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                update();
                return true;
            default:
                return dragging;
        }
    }

    /** Scrolls the list to the place matching a touch at height y of this strip. */
    private void scrollTo(float y) {
        RecyclerView rv = recyclerView;
        if (rv == null || rv.getAdapter() == null) return;
        int count = rv.getAdapter().getItemCount();
        if (count == 0) return;
        float half = handle.getHeight() / 2f;
        float track = Math.max(1f, getHeight() - 2 * half);
        float fraction = Math.max(0f, Math.min(1f, (y - half) / track));
        moveHandle(fraction);
        int position = Math.min(count - 1, Math.round(fraction * (count - 1)));
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            rv.scrollToPosition(position);
        }
    }
}
