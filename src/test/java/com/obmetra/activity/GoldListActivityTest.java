/*
 * Checks the coin ledger screen's paging against eleven balance changes of the seeded driver: the
 * first page must show ten rows, and a load-more call must bring the last row and a toast saying
 * all is loaded.
 */
package com.obmetra.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static com.obmetra.activity.GoldRechargeOnlineActivityTest.MOBILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GoldListActivityTest extends AppTest {
    /**
     * Matches a row's leading timestamp line, a date and time in yyyy-MM-dd HH:mm:ss form followed
     * by a newline.
     */
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n";

    /**
     * Counts data rows only, so the footer the list adds for loading more is not counted.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void ledgerPagesThroughCoinRecords() throws Exception {
        DriverSession.login(1);
        for (int coins = 2; coins <= 11; coins++) {
            State.setMoney(MOBILE, coins);
        }
        GoldListActivity a = Robolectric.setupActivity(GoldListActivity.class);
        assertEquals(a.getString(R.string.payment_details), a.getTitle().toString());
        ListView list = a.findViewById(R.id.footloadlistview);
        // Login set the balance to 1 and the loop raised it by one ten times, so eleven records
        // exist and the first page holds ten of them.
        waitFor(() -> rows(list) == 10);
        assertTrue(row(list, 0).matches(TIME + "类型：收入\n变动：1金币\n用途：充值"));

        a.onLoadMore();
        waitFor(() -> rows(list) == 11);
        assertEquals(a.getString(R.string.all_loaded), ShadowToast.getTextOfLatestToast());
    }
}
