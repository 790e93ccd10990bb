package com.obmetra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baixun.carslocation.R;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.tool.LocationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindShareFragmentTest extends AppTest {

    @Test
    public void findTabShowsTheShareSiteForTheUserAndPosition() {
        State.reset();
        State.user("13800000001").token = "find-token";
        UserPrefs.userPrefs = null;
        UserPrefs.userEditor = null;
        UserPrefs.putUserStrings(RuntimeEnvironment.getApplication(), new String[]{"user_token", "user_mobile"},
                new String[]{"find-token", "13800000001"});
        LocationHelper.stopLocation(RuntimeEnvironment.getApplication());
        DriverMainActivity activity = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        waitFor(() -> LocationState.locationLatitude != Double.MIN_VALUE);

        activity.findViewById(R.id.main_find).performClick();
        waitFor(() -> activity.findViewById(R.id.webview) != null);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("http://share.freightapp.example/?token=find-token&lat=" + LocationState.locationLatitude
                + "&lng=" + LocationState.locationLongitude, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "http://share.freightapp.example/list.html"));
        assertEquals("http://share.freightapp.example/list.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.other.example/a.html"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Uri.parse("http://www.other.example/a.html"), browser.getData());
    }
}
