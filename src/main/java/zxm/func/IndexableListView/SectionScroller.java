/*
 * Draws a fading vertical bar of section labels along the list's right edge, plus a large label
 * for the selected section in the middle of the view. Touches on the bar are mapped through the
 * adapter's SectionIndexer to list rows. The state moves HIDDEN, SHOWING, SHOWN, HIDING, then back
 * to HIDDEN. A handler message that reschedules itself every 10 ms drives the state and the
 * progress value, which scales the alpha. setBounds must run before drawing or hit testing,
 * because bounds starts out null.
 */
package zxm.func.IndexableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/** 
 * 索引条效果
 * 滑动列表时显示索引条，一段时间后自动隐藏
 */

public class SectionScroller {
	// scroller states
	private final static int SS_HIDDEN = 0;
	private final static int SS_SHOWING = 1;
	private final static int SS_SHOWN = 2;
	private final static int SS_HIDING = 3;

	private float density;
	private float scaledDensity;
	private float padding; // padding around the letters
	private float barWidth;
	private float radius;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Set only by setBounds; drawOverlay, contains and sectionForY all read it.
	 */
	private RectF bounds;
	private int state = SS_HIDDEN;
	/**
	 * Animation fraction from 0 to 1; the bar alpha is 64 times this and the labels' alpha is 255
	 * times this.
	 */
	private float progress;
	private int currentSection = -1; // index of the selected section, -1 if
										// not selected
	private boolean dragging = false; // true if scroller is being dragged
										// with finger

	private ListView listView = null;
	private SectionIndexer sectionIndexer = null;
	private String[] sections = null;

	// UI thread handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (state) {
			case SS_SHOWING:
				// Closes 20% of the remaining gap per tick (0, 0.2, 0.36, 0.488 and so on). The
				// gap is 0.8 to the power n, which drops below 0.1 at tick 11, when progress snaps
				// to 1.
				progress += (1 - progress) * 0.2;
				if (progress > 0.9) {
					progress = 1;
					setState(SS_SHOWN);
				}
				listView.invalidate();
				// Also runs after SHOWN is set, so 10 ms later the SHOWN case below starts the
				// hide delay.
				scheduleMessage(10);
				break;

			case SS_SHOWN:
				// HIDING waits 3000 ms before its first fade step.
				setState(SS_HIDING);
				break;

			case SS_HIDING:
				// Shrinks by 20% per tick (1, 0.8, 0.64 and so on) and snaps to 0 after 11 ticks.
				// The one extra message scheduled after HIDDEN finds no matching case and does
				// nothing.
				progress -= progress * 0.2;
				if (progress < 0.1) {
					progress = 0;
					setState(SS_HIDDEN);
				}
				listView.invalidate();
				scheduleMessage(10);
				break;
			}
		}
	};

	public SectionScroller(Context context, ListView listView) {
		this.density = context.getResources().getDisplayMetrics().density;
		this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		this.listView = listView;
		// A null or non-indexing adapter leaves sections null, and then only the bar background is
		// drawn.
		setAdapter(this.listView.getAdapter());
		
		// init data
		barWidth = 20 * density;
		padding = 10 * density;
		radius = 5 * density;
	}

	public void drawOverlay(Canvas canvas) {
		if (state == SS_HIDDEN)
			return;

		// paint rounded rect
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha((int) (64 * progress));
		paint.setAntiAlias(true);

		canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);
		// With no sections, only the bar background is drawn.
		if (sections == null || sections.length <= 0)
			return;

		// show current section name?
		if (currentSection >= 0) {
			int alpha = 96;

			// get the section name and it's size
			// paint section name background
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setAlpha(alpha);
			p.setAntiAlias(true);
			p.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

			// paint section name
			Paint letterPaint = new Paint();
			letterPaint.setColor(Color.WHITE);
			letterPaint.setAntiAlias(true);
			letterPaint.setTextSize(50 * scaledDensity);
			// The big label box is a square of side sh + 2*radius, centred in the view. Example:
			// sh 60, radius 10, view 400x800 gives an 80x80 box at left 160, top 360. sw only
			// centres the text horizontally.
			float sw = letterPaint.measureText(sections[currentSection]);
			float sh = letterPaint.descent() - letterPaint.ascent();

			RectF rect = new RectF((viewWidth - sh - 2 * radius) / 2, 
					(viewHeight - sh - 2 * radius) / 2,
					(viewWidth - sh - 2 * radius) / 2 + sh + 2 * radius, 
					(viewHeight - sh - 2 * radius) / 2 + sh + 2 * radius);
			canvas.drawRoundRect(rect, 5 * density, 5 * density, p);
			canvas.drawText(sections[currentSection],
					rect.left + (rect.width() - sw) / 2 - 1,
					rect.top + radius - letterPaint.ascent() + 1, letterPaint);
		}

		// paint section names in bookmark area
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setAlpha((int) (255 * progress));
		p.setAntiAlias(true);
		p.setTextSize(12 * scaledDensity);

		// get section height to display
		float sectionHeight = (bounds.height() - 2 * padding) / sections.length;
		float paddingTop = (sectionHeight - (p.descent() - p.ascent())) / 2;
		for (int i = 0; i < sections.length; i++) {
			// get section name width
			float sw = p.measureText(sections[i]);
			// Each label is centred across barWidth. The baseline is the slot top plus paddingTop
			// minus ascent, and ascent is negative.
			canvas.drawText(sections[i], bounds.left + (barWidth - sw) / 2,
					bounds.top + padding + i * sectionHeight + paddingTop - p.ascent(), p);
		}
	}

	/**
	 * handle touch event
	 */
	public boolean handleTouch(MotionEvent ev) {
		// True only for a press on the visible bar and for moves during a drag, so
		// IndexableListView skips the list's own handling for those.
		boolean processedHere = false;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A hidden bar ignores presses; it has to be shown first, for example by a fling.
			if (state == SS_HIDDEN)
				break;

			if (contains(ev.getX(), ev.getY())) {
				// SHOWN cancels pending messages, so the bar neither fades nor hides while the
				// finger is down.
				setState(SS_SHOWN);
				dragging = true;
				currentSection = sectionForY(ev.getY());
				// The slot index from sectionForY is turned into a list row by the adapter's
				// getPositionForSection.
				listView.setSelection(sectionIndexer.getPositionForSection(currentSection));
				processedHere = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// Setting -1 stops drawOverlay from painting the big centred label.
				currentSection = -1;
			}

			// Lifting the finger starts the 3-second wait before the fade.
			if (state == SS_SHOWN)
				setState(SS_HIDING);
			break;

		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Moves outside the bar keep the last section but are still consumed, so the list
				// does not scroll mid-drag.
				if (contains(ev.getX(), ev.getY())) {
					currentSection = sectionForY(ev.getY());
					listView.setSelection(sectionIndexer.getPositionForSection(currentSection));
				}
				processedHere = true;
			}
			break;
		}

		return processedHere;
	}

	/**
	 * 设置显示的区域
	 */
	public void setBounds(int w, int h, int oldw, int oldh) {
		// The view size is kept for centring the big label; oldw and oldh are not used.
		viewWidth = w;
		viewHeight = h;

		// Example: w 480, h 800 and density 2 give padding 20 and barWidth 40, so the bar spans
		// left 420 to right 460 and top 20 to bottom 780.
		bounds = new RectF(w - padding - barWidth, padding, w - padding, h - padding);
	}

	/**
	 * start showing scroller
	 */
	public void show() {
		// From HIDDEN this starts the fade-in. From HIDING it resets progress to 1 and restarts
		// the 3-second wait. In SHOWING or SHOWN nothing changes.
		if (state == SS_HIDDEN)
			setState(SS_SHOWING);
		else if (state == SS_HIDING)
			setState(SS_HIDING);
	}

	public void hide() {
		// Acts only in SHOWN, and then starts the delayed fade rather than removing the bar at
		// once.
		if (state == SS_SHOWN)
			setState(SS_HIDING);
	}

	/**
	 * 生成显示的字母
	 * 
	 * @param adapter
	 */
	public void setAdapter(Adapter adapter) {
		// Any other adapter leaves the previous indexer and sections in place.
		if (adapter instanceof SectionIndexer) {
			this.sectionIndexer = (SectionIndexer) adapter;
			// getSections must return an actual String[]; any other array type throws
			// ClassCastException here.
			this.sections = (String[]) this.sectionIndexer.getSections();
		}
	}

	/**
	 * change state of the scroller
	 */
	private void setState(int state) {
		// Values outside 0..3 are ignored.
		if (state < SS_HIDDEN || state > SS_HIDING)
			return;

		this.state = state;
		switch (state) {
		case SS_HIDDEN:
			// cancel any messages
			handler.removeMessages(0);
			break;

		case SS_SHOWING:
			// start animation
			progress = 0;
			scheduleMessage(0);
			break;

		case SS_SHOWN:
			// cancel any messages
			handler.removeMessages(0);
			break;

		case SS_HIDING:
			// start animation
			progress = 1;
			scheduleMessage(3000); // delay start animation
			break;
		}
	}

	public boolean contains(float x, float y) {
		// x is checked only against the left edge, so the padding strip to the right of the bar
		// also counts as a hit.
		return x >= bounds.left && y >= bounds.top && y <= bounds.top + bounds.height();
	}

	private int sectionForY(float y) {
		if (sections == null || sections.length == 0)
			return 0;

		// Above the first slot gives 0, and at or below the bottom of the last slot gives the last
		// index. Otherwise the offset is divided by the slot height: top 20, padding 20, slot 17.7
		// and y 100 give 60/17.7 = 3.39, so section 3.
		if (y < (bounds.top + padding))
			return 0;
		else if (y >= bounds.top + bounds.height() - padding)
			return sections.length - 1;
		else
			return (int) (((y - bounds.top) - padding) / ((bounds.height() - 2 * padding) / sections.length));
	}

	/**
	 * 延迟发送下一条动画消息
	 */
	private void scheduleMessage(long delay) {
		// Cancel any currrent timers
		handler.removeMessages(0);

		// Send a message to start next session
		handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}
}
