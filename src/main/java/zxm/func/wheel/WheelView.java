/*
 * Draws a vertical wheel of adapter texts and turns drags and flings into changes of the current
 * item. Drags call moveItems directly; flings start a Scroller whose progress computeScroll feeds
 * into the same method. moveItems keeps offset within about half a row of the current slot, moving
 * currentItem through moveTo, which clamps and notifies listeners. When a gesture ends, settle
 * scrolls the remaining offset to zero so the current item rests between the two drawn lines.
 */
package zxm.func.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items with the current item in the middle. Dragging or flinging moves
 * it; it settles on the nearest item, and every change of the current item is reported.
 */
public class WheelView extends View {

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Row height is 2.2 times the text size: 18sp at density 2 is 36px, giving 79px rows.
     */
    private final int itemHeight;
    private ArrayWheelAdapter<?> adapter;
    private int visibleItems = 5;
    private int currentItem;
    // How far the items have moved up past the current item's resting place, in pixels.
    private float offset;
    /**
     * Scroller position already applied, so computeScroll passes only each frame's change to
     * moveItems.
     */
    private int lastScrollerY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        itemHeight = (int) (textPaint.getTextSize() * 2.2f);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                moveItems(distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // Starting at 0 with velocity negated, a fling up gives growing y and moves items
                // up, matching onScroll's distanceY; the wide bounds leave stopping to moveItems
                // at either end.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                invalidate();
                return true;
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        offset = 0;
        moveTo(index);
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void moveTo(int index) {
        // With no items the index clamps to 0. Listeners hear only real changes, including those
        // from setCurrentItem.
        index = Math.max(0, Math.min(index, count() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /** Moves the items up by dy pixels (down when negative), stopping at the first and last item. */
    private void moveItems(float dy) {
        offset += dy;
        // Whole rows crossed come out of offset: itemHeight 79, currentItem 2, offset 30 and dy 60
        // give offset 90, one step, item 3 and offset 11.
        int steps = Math.round(offset / itemHeight);
        int target = Math.max(0, Math.min(currentItem + steps, count() - 1));
        offset -= (target - currentItem) * itemHeight;
        moveTo(target);
        // At either end any overshoot is dropped and a fling stopped, so the wheel cannot be
        // pulled past the first or last item.
        if ((currentItem <= 0 && offset < 0) || (currentItem >= count() - 1 && offset > 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector handles ACTION_UP first, so a fling it starts leaves the scroller running
        // and settling happens later in computeScroll.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    private void settle() {
        if (Math.abs(offset) < 1) {
            offset = 0;
        } else {
            lastScrollerY = 0;
            // The int cast leaves under a pixel: offset 30.6 scrolls 30, and the 0.6 left is
            // zeroed by the settle call that follows.
            scroller.startScroll(0, 0, 0, (int) -offset, 200);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveItems(y - lastScrollerY);
            lastScrollerY = y;
            if (scroller.isFinished()) {
                settle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (int i = 0; i < count(); i++) {
            textWidth = Math.max(textWidth, textPaint.measureText(adapter.getItemText(i).toString()));
        }
        // Widest item text plus padding plus one row height of extra room.
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight() + itemHeight;
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // Moves the baseline so each text is vertically centred on its row's y.
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        // One extra row beyond each side is drawn so rows sliding in at the edges appear; 5
        // visible items give indices -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count()) {
                continue;
            }
            float y = centerY + i * itemHeight - offset;
            // With half 3 and offset 0 the next row is 1/3.5 away, giving alpha 255 × (1 − 0.8 ×
            // 0.286), about 196; the farthest rows reach 51.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            textPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
            canvas.drawText(adapter.getItemText(index).toString(), centerX, y + baseline, textPaint);
        }
        // These lines bound the slot where the current item rests.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }
}
