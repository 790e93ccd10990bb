package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorMoreSettingActivityTest extends AppTest {
    private ConsignorMoreSettingActivity more;

    @Before
    public void open() {
        ConsignorMainActivityTest.reset();
        more = Robolectric.buildActivity(ConsignorMoreSettingActivity.class).setup().get();
    }

    private String clickAndNext(int id) {
        more.findViewById(id).performClick();
        return shadowOf(more).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreensAndSwitchToDriverMode() {
        assertEquals(ConsignorEditDataActivity.class.getName(), clickAndNext(R.id.edit_data));
        assertEquals(UpdatePasswordActivity.class.getName(), clickAndNext(R.id.change_password));
        assertEquals(GoldRechargeOnlineActivity.class.getName(), clickAndNext(R.id.recharge_online));
        assertEquals(DriverMainActivity.class.getName(), clickAndNext(R.id.switch_access));
        assertEquals(1, AppFlags.appMode);
    }

    @Test
    public void serviceLineIsFetchedAndDialledAfterAsking() {
        more.findViewById(R.id.call_centre).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否拨打电话 4000000000？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
        Intent dial = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void updateCheckOffersNewerVersion() {
        State.versionCode = 2;
        more.findViewById(R.id.update_app).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 " + State.versionName + "，是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
