/*
 * Follows one driver through the share pages: the consignor's share page before any position is
 * known, the unread share badge on the main screen, the find tab's web page and its link handling,
 * the user's own shares page that marks share messages read, and the back step to the page named
 * by back_activity. Share page URLs carry the login token and, once a position is known, its
 * latitude and longitude, so the expected page is built from the location state.
 */
package com.obmetra.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baixun.carslocation.R;
import com.obmetra.broadcastReceiver.ShareMsgBroadcastReceiver;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.contentprovider.MessageContentProvider;
import com.obmetra.tool.LocationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The find tab (FindShareFragment), the share badge, MyFindShareActivity and the consignor's FindShareActivity. */
public class MyFindShareActivityTest extends AppTest {
    @Test
    public void findTabThenMineMarksSharesReadClearsTheBadgeAndGoesBack() throws Exception {
        DriverSession.login(0);
        String token = UserPrefs.getUserToken(RuntimeEnvironment.getApplication());
        // Location is stopped, and login saved Double.MIN_VALUE as the latitude and longitude, so
        // the first page URL must carry the token alone.
        LocationHelper.stopLocation(RuntimeEnvironment.getApplication());
        // no fix yet: the consignor's share page opens without a position
        FindShareActivity early = Robolectric.buildActivity(FindShareActivity.class).setup().get();
        waitFor(() -> early.findViewById(R.id.webview) != null);
        assertEquals("https://share.freightapp.example/?token=" + token, shadowOf((WebView) early.findViewById(R.id.webview)).getLastLoadedUrl());
        for (int i = 0; i < 2; i++) {
            // Two unread share messages for the driver, which the badge must count as 2.
            ContentValues row = new ContentValues();
            row.put("msg_type", "share");
            row.put("target_mobile", "13800000001");
            row.put("MSG_IS_READ", 0);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MessageContentProvider.CONTENT_URI, row);
        }
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        ShareMsgBroadcastReceiver badge = ReflectionHelpers.getField(main, "shareMsgReceiver");
        // Waits for both the badge and a real latitude, because the expected page URL is built
        // from the position.
        waitFor(() -> badge.badgeView != null && badge.badgeView.getVisibility() == View.VISIBLE
                && LocationState.locationLatitude != Double.MIN_VALUE);
        assertEquals("2", badge.badgeView.getText().toString());
        String page = "https://share.freightapp.example/?token=" + token + "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude;

        main.findViewById(R.id.main_find).performClick();
        waitFor(() -> main.findViewById(R.id.webview) != null);
        WebView web = main.findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client keeps pages of the share host inside the web view (false) and hands any other
        // host to an outside viewer (true), as the ACTION_VIEW intent checked below shows.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://share.freightapp.example/list.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.other.example/a.html"));
        Intent mine = null, browser = null;
        // Drains every queued start and keeps the browser intent and the one for
        // MyFindShareActivity, whatever order they came in.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) browser = i;
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MyFindShareActivity.class.getName())) mine = i;
        }
        assertEquals(Uri.parse("http://www.other.example/a.html"), browser.getData());

        mine.putExtra("back_activity", FindShareActivity.class);
        MyFindShareActivity activity = Robolectric.buildActivity(MyFindShareActivity.class, mine).setup().get();
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the user's shares marks share messages read, so the badge hides and no unread
        // share row remains.
        waitFor(() -> badge.badgeView.getVisibility() == View.GONE);
        Cursor unread = activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                "msg_type=? and MSG_IS_READ=?", new String[]{"share", "0"}, null);
        assertEquals(0, unread.getCount());
        unread.close();

        // Back finishes the screen and starts the activity given as back_activity, which now loads
        // the page with the known position.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindShareActivity.class.getName(), back.getComponent().getClassName());
        FindShareActivity find = Robolectric.buildActivity(FindShareActivity.class, back).setup().get();
        waitFor(() -> find.findViewById(R.id.webview) != null);
        assertEquals(page, shadowOf((WebView) find.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
