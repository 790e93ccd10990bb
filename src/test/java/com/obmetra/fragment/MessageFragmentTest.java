/*
 * Tests the driver's message tab: it shows the service notice, counts unread messages per type as
 * badges, closes every cursor it queries, and opens the system, source and blackboard entries.
 * Messages are pushed through DriverSession first, and a wrapping provider registered under the
 * app's authority records each cursor it hands out.
 */
package com.obmetra.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.activity.BlackboardActivity;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.DriverSession;
import com.obmetra.activity.SourceListActivity;
import com.obmetra.activity.SystemMessageActivity;
import com.obmetra.contentprovider.MessageContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.MOBILE;
import static com.obmetra.activity.DriverSession.push;
import static com.obmetra.activity.DriverSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageFragmentTest extends AppTest {

    private static String badge(View target) {
        // The badge is taken as the second child of the entry's parent, read as a TextView.
        return ((TextView) ((ViewGroup) target.getParent()).getChildAt(1)).getText().toString();
    }

    private static String opens(DriverMainActivity main, int entry) {
        main.findViewById(entry).performClick();
        // Only the activity that this click starts is read; older intents must already be drained.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheServiceNoticeAndUnreadBadgesAndOpensItsEntries() throws Exception {
        DriverSession.login(0);
        // Two sys_msg and one order_notify give a badge of "2" on system messages and "1" on
        // source messages.
        push(MOBILE, "sys_msg", "一", null);
        push(MOBILE, "sys_msg", "二", null);
        push(MOBILE, "order_notify", "三", null);
        List<Cursor> queried = new ArrayList<>();
        // The subclass is registered under the app's provider authority, so the fragment's queries
        // go through it and every returned cursor is kept.
        ContentProviderController.of(new MessageContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                Cursor c = super.query(uri, projection, selection, args, order);
                queried.add(c);
                return c;
            }
        }).create("com.baixun.carslocation.MessageContentProvider");
        DriverMainActivity main = Robolectric.setupActivity(DriverMainActivity.class);
        main.findViewById(R.id.main_message).performClick();
        // The tab counts as ready once its text contains the service hours line.
        waitFor(() -> main.findViewById(R.id.text) != null && text(main, R.id.text).contains("客服时间"));
        assertEquals("2", badge(main.findViewById(R.id.system_message)));
        assertEquals("1", badge(main.findViewById(R.id.source_message)));
        // the badges' counts leave no cursor open
        assertFalse(queried.isEmpty());
        for (Cursor c : queried) assertTrue(c.isClosed());

        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The started queue was drained just before, so each call reads the activity opened by its
        // own entry.
        assertEquals(SystemMessageActivity.class.getName(), opens(main, R.id.system_message));
        assertEquals(SourceListActivity.class.getName(), opens(main, R.id.source_message));
        assertEquals(BlackboardActivity.class.getName(), opens(main, R.id.blackboard));
    }
}
