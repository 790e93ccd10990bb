/*
 * A ListView that draws a SectionScroller index bar over itself while fast scroll is enabled.
 * Drawing, touches, adapter changes and size changes are each passed on to the scroller when it
 * exists. Touches go to the scroller first; the list handles only those the scroller does not
 * consume. A fling brings a hidden bar back into view.
 */
package zxm.func.IndexableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/** 
 * 带字母索引条的ListView
 * 使用时需要自己实现实现一个SectionIndexer接口的adapter
 */

public class IndexableListView extends ListView {

	/**
	 * Replaces ListView's own fast-scroll flag. The sectionScroller field is non-null exactly
	 * while the last setFastScrollEnabled call passed true.
	 */
	private boolean fastScroll = false;
	private SectionScroller sectionScroller = null;
	/**
	 * Created on the first touch that reaches it and reused after that.
	 */
	private GestureDetector gestureDetector = null;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFastScrollEnabled() {
		return fastScroll;
	}

	/**
	 * Enabling creates the scroller once and reuses it. Disabling hides and drops it, so enabling
	 * again builds a new one. A new scroller takes the list's present size; onSizeChanged passes
	 * on later ones.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScroll = enabled;
		if (fastScroll) {
			if (sectionScroller == null) {
				sectionScroller = new SectionScroller(getContext(), this);
				sectionScroller.setBounds(getWidth(), getHeight(), getWidth(), getHeight());
			}
		} else {
			if (sectionScroller != null) {
				sectionScroller.hide();
				sectionScroller = null;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The list is drawn before the overlay so the bar and the big label sit on top of the
		// rows.
		super.draw(canvas);

		if (sectionScroller != null)
			sectionScroller.drawOverlay(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A press or drag on the visible bar is consumed here, so the list neither scrolls nor
		// feeds the gesture detector for it.
		if (sectionScroller != null && sectionScroller.handleTouch(ev))
			return true;

		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
										  float velocityY) {
					if (sectionScroller != null)
						sectionScroller.show();
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});
		}
		// The detector sees every unconsumed event so it can spot a fling. Its result is ignored,
		// and the list still handles the event.
		gestureDetector.onTouchEvent(ev);

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming touches inside the bar keeps child rows from taking the press, so the events
		// reach onTouchEvent and the scroller.
		if (sectionScroller != null && sectionScroller.contains(ev.getX(), ev.getY())) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		// The scroller rereads its section labels from the new adapter. Before fast scroll is
		// enabled, the scroller's constructor picks the adapter up instead.
		if (sectionScroller != null)
			sectionScroller.setAdapter(adapter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (sectionScroller != null)
			sectionScroller.setBounds(w, h, oldw, oldh);
	}
}
