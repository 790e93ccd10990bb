/*
 * Tests the software agreement screen, which loads the agreement text over the network and shows
 * it. One case loads it normally. The other removes the active network so loading fails, then
 * restores it and taps the text to reload.
 */
package com.obmetra.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoftwareProtocolActivityTest extends AppTest {

    @Test
    public void showsAgreementAsHtml() {
        SoftwareProtocolActivity screen = Robolectric.setupActivity(SoftwareProtocolActivity.class);
        // Loading is done once the loading view is gone.
        waitFor(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        TextView agreement = screen.findViewById(R.id.agreement);
        // The text starts with the agreement heading once the loaded content is shown.
        assertTrue(agreement.getText().toString().startsWith("用户协议："));
        assertEquals(screen.getString(R.string.check_agreement), screen.getTitle().toString());
    }

    @Test
    public void offlineShowsReloadHintAndTapReloads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the same test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the screen see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SoftwareProtocolActivity screen = Robolectric.setupActivity(SoftwareProtocolActivity.class);
        TextView agreement = screen.findViewById(R.id.agreement);
        assertEquals(screen.getString(R.string.request_open_net), ShadowToast.getTextOfLatestToast());
        assertEquals("加载失败，点击重新加载", agreement.getText().toString());
        // The failure text is clickable, and a tap starts another load.
        assertTrue(agreement.isClickable());

        shadowOf(cm).setActiveNetworkInfo(online);
        agreement.performClick();
        waitFor(() -> agreement.getText().toString().startsWith("用户协议："));
    }
}
