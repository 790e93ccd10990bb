/*
 * Adds load-more paging to a ListView: an inflated footer with a progress bar and tip text sits
 * below the rows, and reaching it while scrolling shows the loading state and asks the
 * LoadListener for the next page. The host answers with finishLoad or finishLoadWithMessage, which
 * either drops the footer, keeps it as a no-data notice, or turns its tip into a clickable reload
 * link that calls showLoading. canLoadMore and stopFootLoad decide whether the footer may be
 * re-added, and the visible range goes to onScrollEnd when scrolling stops and once on first
 * display. A listener must be set before the list is laid out or scrolled, since every callback is
 * invoked on it directly.
 */
package zxm.view.listview;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrora.myandroidutil.R;

import app.util.Logger;

/**
 * 上拉加载更多的 listview
 */
public class FootLoadListView extends ListView implements AbsListView.OnScrollListener {
    private Context context;

    /**
     * Footer view
     */
    public View footerView;

    private TextView tipView;
    private ProgressBar progressBar;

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

    /**
     * Position of the first visible row and one past the last, taken from the latest onScroll;
     * lastVisible is lowered by one while the footer is in view so the reported range leaves it
     * out.
     */
    private int firstVisible;
    private int lastVisible;

    public FootLoadListView(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public FootLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public FootLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        // The footer is added here, before any adapter is set, so ListView wraps the adapter and
        // getAdapter().getCount() later includes the footer; the comparisons with
        // getFooterViewsCount() in finishLoadWithMessage rely on this.
        inflateFooter(context);
        addFooterView(footerView);
        progressBar = (ProgressBar) footerView.findViewById(R.id.progress);
        tipView = (TextView) footerView.findViewById(R.id.tip);

        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
            }
        });

        setOnScrollListener(this);
    }

    private void inflateFooter(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.zxm_listview_footer_layout, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.logDebug(this, "onScrollStateChanged--" + scrollState);
        // An idle list reports the range from the last onScroll; starting a drag re-arms
        // canLoadMore, which finishLoad clears so that removing the footer does not at once
        // trigger another load.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            loadListener.onScrollEnd(firstVisible, lastVisible);
        } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            canLoadMore = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Logger.logDebug(this, "onScroll--" + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);
        firstVisible = firstVisibleItem;
        lastVisible = firstVisibleItem + visibleItemCount;
        // The last visible row is the last item, which is the footer when it is attached; e.g.
        // first 4, visible 6, total 10 gives lastVisible 10, then 9 after discounting the footer.
        if (lastVisible == totalItemCount) {
            if (getFooterViewsCount() == 0) {
                // The footer was removed by a finished load; it comes back and the next page is
                // requested only after a new drag and while paging is not stopped.
                if (canLoadMore && !stopFootLoad) {
                    addFooterView(footerView);
                    tipView.setText(R.string.loading);
                    tipView.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    lastVisible--;
                    loadListener.onLoadMore();
                }
            } else {
                lastVisible--;
            }
        }

        // Fires the first time more rows than the footer are on screen, so the host learns the
        // initial visible range without scrolling; restartLoading re-arms it.
        if (autoLoadEnabled && visibleItemCount > getFooterViewsCount()) {
            autoLoadEnabled = false;
            loadListener.onScrollEnd(firstVisible, lastVisible);
            Logger.logDebug(this, "onScroll222--" + visibleItemCount + " " + lastVisible + " " + getFooterViewsCount());
        }
    }

    public void finishLoad(boolean success, String message) {
        finishLoadWithMessage(success, null, message);
    }

    public void finishLoadWithMessage(boolean success, String noDataMsg, String message) {
        // Rows beyond the footer count mean the adapter holds data; with data the footer is
        // removed and canLoadMore cleared until the next drag, with none the footer stays as a
        // fixed no-data notice and paging stops.
        if (success) {
            if (getAdapter().getCount() > getFooterViewsCount()) {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                if (getFooterViewsCount() != 0) {
                    canLoadMore = false;
                    removeFooterView(footerView);
                }
            } else {
                if (getFooterViewsCount() == 0) {
                    addFooterView(footerView);
                }
                String msg = TextUtils.isEmpty(noDataMsg) ? context.getString(R.string.no_data) : noDataMsg;
                tipView.setText(msg);
                tipView.setClickable(false);
                progressBar.setVisibility(View.GONE);
                setStopFootLoad(true);
            }
        } else {
            if (getAdapter().getCount() > getFooterViewsCount()) {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                canLoadMore = false;
                if (getFooterViewsCount() != 0) {
                    removeFooterView(footerView);
                }
                // Scrolls the content back by 10 pixels over 10 ms once the footer is gone after a
                // failed load.
                smoothScrollBy(-10, 10);
            } else {
                // A failure with no data turns the tip into blue underlined reload text; being
                // clickable, a tap on it calls showLoading and requests the page again.
                progressBar.setVisibility(View.GONE);
                String msg = TextUtils.isEmpty(noDataMsg) ? context.getString(R.string.reload) : noDataMsg;
                SpannableString sp = new SpannableString(msg);
                sp.setSpan(new ForegroundColorSpan(Color.BLUE), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new UnderlineSpan(), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tipView.setText(sp);
                tipView.setClickable(true);
            }
        }
    }

    public void showLoading() {
        tipView.setText(R.string.loading);
        tipView.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        loadListener.onLoadMore();
    }

    /**
     * Reinstates the footer, lifts stopFootLoad, shows loading and requests a page, then re-arms
     * the one-time range report for the new data.
     */
    public void restartLoading() {
        if (getFooterViewsCount() == 0) {
            addFooterView(footerView);
        }
        setStopFootLoad(false);
        showLoading();
        autoLoadEnabled = true;
    }

    public void setStopFootLoad(boolean stopFootLoad) {
        this.stopFootLoad = stopFootLoad;
    }

    public void setOnLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface LoadListener {
        void onScrollEnd(int firstVisibleItem, int lastVisibleItem);
        void onLoadMore();
    }
}
