package com.obmetra.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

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

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFindShareActivityTest extends AppTest {

    @Test
    public void openingMineMarksSharesReadClearsTheBadgeAndGoesBack() {
        State.reset();
        State.user("13800000001").token = "mine-token";
        UserPrefs.userPrefs = null;
        UserPrefs.userEditor = null;
        UserPrefs.putUserStrings(RuntimeEnvironment.getApplication(), new String[]{"user_token", "user_mobile"},
                new String[]{"mine-token", "13800000001"});
        LocationHelper.stopLocation(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("msg_type", "share");
            row.put("msg_content", "有人评论了您的共享");
            row.put("target_mobile", "13800000001");
            row.put("MSG_IS_READ", 0);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MessageContentProvider.CONTENT_URI, row);
        }
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        ShareMsgBroadcastReceiver badge = ReflectionHelpers.getField(main, "shareMsgReceiver");
        waitFor(() -> badge.badgeView != null && badge.badgeView.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.badgeView.getText().toString());

        main.findViewById(R.id.main_find).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        while (!MyFindShareActivity.class.getName().equals(mine.getComponent().getClassName())) {
            mine = shadowOf(main).getNextStartedActivity();
        }
        mine.putExtra("back_activity", FindShareActivity.class);
        MyFindShareActivity activity = Robolectric.buildActivity(MyFindShareActivity.class, mine).setup().get();
        assertEquals("http://share.freightapp.example/my.html?token=mine-token",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        waitFor(() -> badge.badgeView.getVisibility() == View.GONE);
        Cursor unread = activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                "msg_type=? and MSG_IS_READ=?", new String[]{"share", "0"}, null);
        assertEquals(0, unread.getCount());
        unread.close();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindShareActivity.class.getName(), back.getComponent().getClassName());
        FindShareActivity find = Robolectric.buildActivity(FindShareActivity.class, back).setup().get();
        waitFor(() -> find.findViewById(R.id.webview) != null);
        assertEquals("http://share.freightapp.example/?token=mine-token&lat=" + LocationState.locationLatitude
                + "&lng=" + LocationState.locationLongitude,
                shadowOf((WebView) find.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
