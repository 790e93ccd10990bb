/*
 * Checks the consignor more-settings entries. The click helper reports either the message of a
 * dialog the entry raised or the class of the activity it started. The tests check that each entry
 * opens its screen, that the mode switch sets AppFlags.appMode to driver mode and opens the driver
 * home, and that the service line is dialled only after a confirm dialog. A last check feeds
 * PhoneDialHandler a non-JSON answer and expects the library's network-error toast.
 */
package com.obmetra.activity;

import android.content.DialogInterface;
import android.os.Message;

import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;
import com.obmetra.handler.PhoneDialHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorMoreSettingActivityTest extends ConsignorTestBase {
    private ConsignorMoreSettingActivity more;

    @Before
    public void open() {
        more = Robolectric.buildActivity(ConsignorMoreSettingActivity.class).setup().get();
    }

    private String click(int id) {
        more.findViewById(id).performClick();
        // An entry may raise a dialog or start an activity asynchronously, so either outcome ends
        // the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(more).peekNextStartedActivity() != null);
        // Dialogs are checked first; when none appeared, the started activity's class name is
        // returned and consumed.
        return ShadowAlertDialog.getLatestAlertDialog() != null ? message(ShadowAlertDialog.getLatestAlertDialog()) : started(more);
    }

    @Test
    public void entriesOpenTheirScreensAndSwitchToDriverMode() {
        assertEquals(ConsignorEditDataActivity.class.getName(), click(R.id.edit_data));
        assertEquals(UpdatePasswordActivity.class.getName(), click(R.id.change_password));
        assertEquals(GoldRechargeOnlineActivity.class.getName(), click(R.id.recharge_online));
        assertEquals(DriverMainActivity.class.getName(), click(R.id.switch_access));
        // Switching to the driver leaves AppFlags.appMode at 1.
        assertEquals(1, AppFlags.appMode);
    }

    @Test
    public void serviceLineIsDialledAfterAsking() {
        assertEquals("是否拨打电话 4000000000？", click(R.id.call_centre));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
        assertEquals("tel:4000000000", shadowOf(more).getNextStartedActivity().getDataString());

        Message page = Message.obtain(); // an answer that is no JSON, such as a proxy's error page
        page.obj = "<html><body>502 Bad Gateway</body></html>";
        // The handler is built and fed directly, so the non-JSON answer reaches its parsing
        // without any network call.
        new PhoneDialHandler(more, false, more.findViewById(R.id.call_centre)).handleMessage(page);
        assertEquals(more.getString(com.melrora.myandroidutil.R.string.report_net_error), ShadowToast.getTextOfLatestToast());
    }

}
