/*
 * Tests for the splash ad screen, which is the package's launcher activity. They cover the skip
 * counter, skipping through WelcomeActivity and DriverMainActivity to the login request, moving on
 * by itself when there is no "start" ad, starting nothing after back is pressed during the
 * countdown, and opening the ad page in WebpageActivity with back continuing to WelcomeActivity.
 * The next helper reads the started intents of an activity and throws away the ones that do not
 * match.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.tool.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeAdActivityTest extends AppTest {


    private static WelcomeAdActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launch intent must point at WelcomeAdActivity, and the activity is then
        // built with that same intent.
        assertEquals(WelcomeAdActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeAdActivity.class, launcher).setup().get();
    }

    /** The activity of the class expected among those started (a permission request may come in between). */
    private static Intent next(Activity activity, Class<?> expected) {
        // Each read removes an intent from the started queue, so intents before the match are gone
        // for good; an intent without a component never matches.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) return next;
        }
        // The queue ran out before an activity of the expected class was found.
        throw new AssertionError(expected.getSimpleName() + " not started");
    }

    @Test
    public void startShowsAdWithSkipCounterAndSkipLeadsToLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        WelcomeAdActivity splash = launch();
        TextView skip = splash.findViewById(R.id.skip);
        // The counter reads "跳过 " followed by a single digit from 1 to 5.
        waitFor(() -> skip.isShown() && skip.getText().toString().matches("跳过 [1-5]"));

        skip.performClick();
        // Skipping finishes the splash and starts WelcomeActivity.
        assertTrue(splash.isFinishing());
        Intent intent = next(splash, WelcomeActivity.class);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // WelcomeActivity finishes at once and forwards to DriverMainActivity; with no user logged
        // in, that screen starts LoginActivity and shows the request_login toast.
        assertTrue(welcome.isFinishing());
        intent = next(welcome, DriverMainActivity.class);
        Activity driverMain = Robolectric.buildActivity(DriverMainActivity.class, intent).setup().get();
        next(driverMain, LoginActivity.class);
        assertTrue(ShadowToast.showedToast(driverMain.getString(R.string.request_login)));
    }

    @Test
    public void withoutAdTheSplashMovesOnByItself() throws Exception {
        // With the "start" ad removed from the backend, the splash finishes without a tap and the
        // skip view stays GONE.
        State.ads.remove("start");
        WelcomeAdActivity splash = launch();
        waitFor(splash::isFinishing);
        next(splash, WelcomeActivity.class);
        assertEquals(View.GONE, splash.findViewById(R.id.skip).getVisibility());
    }

    @Test
    public void backDuringTheCountdownOpensNothingLater() throws Exception {
        // Built without the launcher intent; only the countdown behaviour is under test here.
        ActivityController<WelcomeAdActivity> controller = Robolectric.buildActivity(WelcomeAdActivity.class).setup();
        WelcomeAdActivity splash = controller.get();
        waitFor(() -> splash.findViewById(R.id.skip).isShown());
        splash.onBackPressed();
        // Back is followed by a full teardown, then a real seven-second sleep and a waitFor, so
        // any countdown still pending has had the time to fire.
        controller.pause().stop().destroy();
        Thread.sleep(7000);
        waitFor(() -> true);
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            // An intent without a component compares as null, so only a start of WelcomeActivity
            // fails the test.
            assertNotEquals(WelcomeActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void tapOnAdOpensWebpageAndBackGoesOn() {
        WelcomeAdActivity splash = launch();
        waitFor(() -> splash.findViewById(R.id.skip).isShown());

        splash.findViewById(R.id.ad).performClick();
        assertTrue(splash.isFinishing());
        Intent intent = next(splash, WebpageActivity.class);
        // The ad's link travels in target_url, and the WebView loads that same URL.
        assertEquals("http://www.freight.example/", intent.getStringExtra("target_url"));
        WebpageActivity page = Robolectric.buildActivity(WebpageActivity.class, intent).setup().get();
        assertEquals("http://www.freight.example/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // Back from the ad page starts WelcomeActivity once, and nothing is started after it.
        page.onBackPressed();
        next(page, WelcomeActivity.class);
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
