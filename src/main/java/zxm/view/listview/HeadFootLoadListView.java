/*
 * Combines load-more paging with pull-to-refresh on a ListView. The footer reaches the listener
 * the same way as in FootLoadListView: hitting it during a scroll shows a loading tip and calls
 * onLoadMore, and tapping its tip does the same. A header sits above the rows, hidden by a
 * negative top padding equal to its measured height; onTouchEvent tracks a drag that starts while
 * the first position is visible, handleTouchMove moves the header with the finger and advances
 * refreshState, and updateHeaderState redraws arrow, spinner and text for each state. Lifting the
 * finger past the threshold calls onRefresh, and the host must call finishRefresh to hide the
 * header again.
 */
package zxm.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import zxm.util.ViewUtil;

/**
 * 可以上拉加载更多&&下拉刷新的 listview
 */
public class HeadFootLoadListView extends ListView implements AbsListView.OnScrollListener {
    private Context context;

    /**
     * Footer view
     */
    public View footerView;

    private TextView footerTip;
    private ProgressBar footerProgress;

    /**
     * can load more data
     */
    private boolean canLoadMore = true;

    /**
     * report the visible range once when first shown
     */
    private boolean autoLoadEnabled = true;

    /**
     * stop footer load next page data
     */
    private boolean stopFootLoad = false;

    private LoadListener loadListener;

    private int firstVisible;
    private int lastVisible;
    /**
     * Latest scroll state from onScrollStateChanged; the pull state moves to release only while
     * this reports a touch scroll.
     */
    private int scrollState;

    // *************************** 以下为刷新部分 ***********************************

    private View headerView;
    private TextView headerTip;
    private ImageView arrowView;
    private ProgressBar headerProgress;

    /**
     * Measured height of the header view
     */
    private int headerHeight;

    private RotateAnimation rotateUp;
    private RotateAnimation rotateDown;

    /**
     * pulling is set only by a down event while the first position is visible; startY is that
     * event's y and the origin of every pull distance.
     */
    private boolean pulling;
    private int startY;

    /**
     * The pull-to-refresh state machine runs normal → pull → release → refreshing, and back to
     * normal on finishRefresh. Release falls back to pull when the drag shrinks.
     */
    private final int stateNormal = 0;
    /**
     * These final fields serve as switch case labels, which compiles because they are constants.
     */
    private final int statePull = 1;
    private final int stateRelease = 2;
    private final int stateRefreshing = 3;
    private int refreshState;

    public HeadFootLoadListView(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public HeadFootLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public HeadFootLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        initHeader(context);
        initFooter(context);

        // headerHeight is read right after ViewUtil.measure; the hidden offset, the header's
        // position while dragging and the release threshold all count from it.
        ViewUtil.measure(headerView);
        headerHeight = headerView.getMeasuredHeight();

        addHeaderView(headerView);
        addFooterView(footerView);
        // A top padding of minus the full height pushes the header above the list, so it shows
        // nothing until pulled.
        setHeaderPadding(-headerHeight);
        setOnScrollListener(this);
    }

    /**
     * 初始化头部刷新组件
     */
    private void initHeader(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.zxm_listview_header_layout, null);
        headerTip = (TextView) headerView.findViewById(R.id.tip);
        arrowView = (ImageView) headerView.findViewById(R.id.arrow);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.progress);

        rotateUp = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotateUp.setDuration(500);
        // fillAfter keeps the arrow at its final angle once the 500 ms rotation ends; rotateDown
        // reverses rotateUp about the same centre.
        rotateUp.setFillAfter(true);

        rotateDown = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotateDown.setDuration(500);
        rotateDown.setFillAfter(true);
    }

    /**
     * 初始化底部刷新组件
     */
    private void initFooter(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.zxm_listview_footer_layout, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.progress);
        footerTip = (TextView) footerView.findViewById(R.id.tip);
        footerTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFooterLoading();
            }
        });
    }

    private void setHeaderPadding(int top) {
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
                headerView.getPaddingBottom());

        headerView.invalidate();
    }

    /************************** 以下为上拉加载相关实现 *****************************************/
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored for handleTouchMove; the rest matches the footer handling of FootLoadListView.
        this.scrollState = scrollState;
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            loadListener.onScrollEnd(firstVisible, lastVisible);
        } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            canLoadMore = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        lastVisible = firstVisibleItem + visibleItemCount;
        // totalItemCount counts the header too: header, 8 rows and footer give 10, so with all
        // shown lastVisible is 10, lowered to 9 to leave out the footer.
        if (lastVisible == totalItemCount) {
            if (getFooterViewsCount() == 0) {
                if (canLoadMore && !stopFootLoad) {
                    addFooterView(footerView);
                    footerTip.setText(R.string.loading);
                    footerTip.setClickable(false);
                    footerProgress.setVisibility(View.VISIBLE);
                    lastVisible--;
                    loadListener.onLoadMore();
                }
            } else {
                lastVisible--;
            }
        }

        // Reports the initial visible range once, as soon as more items than the footer are on
        // screen.
        if (autoLoadEnabled && visibleItemCount > getFooterViewsCount()) {
            autoLoadEnabled = false;
            loadListener.onScrollEnd(firstVisible, lastVisible);
        }
    }

    /************************** 以下为下拉刷新相关实现 *****************************************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call at the end runs for every action, so the list still scrolls normally
        // while the header is dragged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch that begins with position 0, the header, visible can start a pull.
                if (firstVisible == 0) {
                    pulling = true;
                    startY = (int) event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting in release starts the refresh and hands it to the host; lifting in pull
                // snaps the header shut. A refresh in progress is left alone until finishRefresh.
                if (refreshState == stateRelease) {
                    refreshState = stateRefreshing;
                    pulling = false;
                    updateHeaderState();
                    loadListener.onRefresh();
                } else if (refreshState == statePull) {
                    refreshState = stateNormal;
                    pulling = false;
                    updateHeaderState();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void handleTouchMove(MotionEvent event) {
        // Ignores moves not begun at the top and every move during a refresh, so a second pull
        // cannot start another refresh.
        if (!pulling || refreshState == stateRefreshing) {
            return;
        }

        // The header's top follows the finger less its height: with headerHeight 120, a 100-pixel
        // drag gives -20 (partly shown) and 170 gives 50, past the 40-pixel release threshold.
        int pullDistance = (int) event.getY() - startY;
        int headerTop = pullDistance - headerHeight;

        switch (refreshState) {
            case stateNormal:
                // The first downward move only switches to pull; the header is positioned from the
                // next move on.
                if (pullDistance > 0) {
                    refreshState = statePull;
                    updateHeaderState();
                }
                break;

            case statePull:
                setHeaderPadding(headerTop);
                // Besides the 40-pixel threshold, the list must be in a touch scroll as recorded
                // by onScrollStateChanged.
                if (headerTop > 40 && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    refreshState = stateRelease;
                    updateHeaderState();
                }
                break;

            case stateRelease:
                setHeaderPadding(headerTop);
                // Dragging back under the threshold returns to the pull prompt and flips the arrow
                // back.
                if (headerTop < 40) {
                    refreshState = statePull;
                    updateHeaderState();
                } else if (pullDistance <= 0) {
                    refreshState = stateNormal;
                    pulling = false;
                    updateHeaderState();
                }
                break;
        }
    }

    private void updateHeaderState() {
        switch (refreshState) {
            case stateNormal:
                // Back to the fully hidden offset; finishRefresh also lands here.
                setHeaderPadding(-headerHeight);
                arrowView.clearAnimation();
                break;

            case statePull:
                arrowView.setVisibility(View.VISIBLE);
                // clearAnimation drops the rotation left in place by fillAfter before the opposite
                // one is attached.
                arrowView.clearAnimation();
                arrowView.setAnimation(rotateDown);
                headerProgress.setVisibility(View.GONE);
                headerTip.setText(R.string.pull_refresh);
                break;

            case stateRelease:
                arrowView.setVisibility(View.VISIBLE);
                arrowView.clearAnimation();
                arrowView.setAnimation(rotateUp);
                headerProgress.setVisibility(View.GONE);
                headerTip.setText(R.string.loosen_refresh);
                break;

            case stateRefreshing:
                // While refreshing the header rests fully shown with 10 pixels of top padding, and
                // the spinner replaces the arrow.
                setHeaderPadding(10);
                arrowView.setVisibility(View.GONE);
                arrowView.clearAnimation();
                headerProgress.setVisibility(View.VISIBLE);
                headerTip.setText(R.string.refreshing);
                break;
        }
    }

    /**
     * 底部显示加载中，并通知加载更多
     */
    public void showFooterLoading() {
        // Also run by the footer tip's click handler; it calls onLoadMore whatever canLoadMore and
        // stopFootLoad hold.
        footerTip.setText(R.string.loading);
        footerTip.setClickable(false);
        footerProgress.setVisibility(View.VISIBLE);
        loadListener.onLoadMore();
    }

    /**
     * 刷新完成，隐藏头部
     */
    public void finishRefresh() {
        // The host calls this when the work started by onRefresh ends; the normal state hides the
        // header, and pulling was already cleared when the refresh began.
        refreshState = stateNormal;
        updateHeaderState();
    }

    public void setStopFootLoad(boolean stopFootLoad) {
        // True keeps onScroll from re-adding the footer and requesting more pages.
        this.stopFootLoad = stopFootLoad;
    }

    public void setOnLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface LoadListener {
        void onRefresh();
        void onLoadMore();
        void onScrollEnd(int firstVisibleItem, int lastVisibleItem);
    }
}
