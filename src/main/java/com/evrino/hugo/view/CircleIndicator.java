/*
 * setViewPager records the pager's current page and adds a listener that moves the highlight and
 * redraws on every page selection. The dot count is read from the pager's adapter at each measure
 * and draw. onMeasure sizes the view to fit the row plus padding, and onDraw centres the row in
 * the view. Radius and gap are fixed in dp when the view is built.
 */
package com.evrino.hugo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; the dot of the current page is drawn in the
 * highlight colour, the others in grey.
 */
public class CircleIndicator extends View {

    private static final int COLOR_SELECTED = Color.parseColor("#60D0C2");
    private static final int COLOR_NORMAL = Color.parseColor("#C8C8C8");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp and 8 dp, converted to pixels once; at density 2 they are 8 and 16 px.
     */
    private final float radius;
    private final float gap;
    private ViewPager viewPager;
    private int current;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
    }

    /** Follows pager's pages from now on; its adapter must be set first. */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Taken now so the right dot is lit before any swipe.
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        // The dot count decides the measured width, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /** The number of dots: the pager's page count, 0 without a pager or adapter. */
    private int getCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // At density 2, three dots give 3 × 16 + 2 × 16 = 80 px plus padding; max(0, count - 1)
        // keeps zero dots at zero width instead of minus one gap.
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or tighter parent limit win over the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // With no pager or adapter there is nothing to draw, and the row width would come out as
        // minus one gap.
        if (count == 0) {
            return;
        }
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        // Centres the row across the full width, padding ignored; the first centre sits one radius
        // in from the row's left edge.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // If current is at or beyond the count, no dot is lit.
            paint.setColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
