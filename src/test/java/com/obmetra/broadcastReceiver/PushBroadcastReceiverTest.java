/*
 * Tests the push receiver with payloads sent through DriverSession.push, for the logged-in driver
 * and for another mobile number. For the driver's own mobile it stores the push client id, writes
 * coin counts into the user preferences, saves each message, sends a broadcast and posts a
 * notification for each message type. The helpers read a posted notification by id, find the
 * activity its content intent opens, count the rows in MessageContentProvider, and check for
 * broadcasts whose action starts with the app's package.
 */
package com.obmetra.broadcastReceiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.baixun.carslocation.R;
import com.igexin.sdk.PushManager;
import com.obmetra.activity.DriverSession;
import com.obmetra.activity.MyFindShareActivity;
import com.obmetra.activity.SourceListActivity;
import com.obmetra.activity.SystemMessageActivity;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.contentprovider.MessageContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.MOBILE;
import static com.obmetra.activity.DriverSession.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushBroadcastReceiverTest extends AppTest {
    /**
     * JUnit makes a new test instance for each test, so this field is read again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String opens(int notificationId) {
        return shadowOf(notifications().getNotification(notificationId).contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private String says(int notificationId) {
        return notifications().getNotification(notificationId).extras.getString(Notification.EXTRA_TEXT);
    }

    private int stored() {
        // With a null selection the count covers every stored message, including those for other
        // mobiles.
        return app.getContentResolver().query(MessageContentProvider.CONTENT_URI, null, null, null, null).getCount();
    }

    private boolean broadcast(String action) {
        // Only the action suffix is given to this helper, so "receive_system_message" matches
        // "com.baixun.carslocation.receive_system_message".
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ("com.baixun.carslocation." + action).equals(i.getAction()));
    }

    @Test
    public void keepsTheClientIdUpdatesCoinsAndNotifiesTheUsersMessages() throws Exception {
        DriverSession.login(0);
        // The client id is cleared first, then the main looper is idled after initialize, so a
        // non-empty value can only come from the callback the receiver handles.
        WeChatConfig.pushClientId = "";
        PushManager.getInstance().initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WeChatConfig.pushClientId.isEmpty());

        // A car_money payload stores its first value as gold_coin and its second as silver_coin.
        push(MOBILE, "car_money", "8", "3");
        assertEquals("8", UserPrefs.getUserString(app, "gold_coin"));
        assertEquals("3", UserPrefs.getUserString(app, "silver_coin"));

        push(MOBILE, "sys_msg", "系统维护通知", null);
        push(MOBILE, "order_notify", "附近有新货源", null);
        push(MOBILE, "share", "", null);
        // Four rows: the car_money payload plus the three message payloads, 1 + 3 = 4.
        assertEquals(4, stored());
        assertTrue(broadcast("receive_system_message") && broadcast("receive_source_message") && broadcast("receive_share_message"));
        // Notification ids depend on the type: 100 for sys_msg, 200 for order_notify and 300 for
        // share.
        assertEquals("系统维护通知", says(100));
        assertEquals(SystemMessageActivity.class.getName(), opens(100));
        assertEquals(SourceListActivity.class.getName(), opens(200));
        assertEquals(MyFindShareActivity.class.getName(), opens(300));
        // The share payload has empty text, so its notification shows the notify_share_commented
        // string instead.
        assertEquals(app.getString(R.string.notify_share_commented), says(300));
    }

    @Test
    public void aPayloadForAnotherMobileIsStoredButRaisesNothing() throws Exception {
        DriverSession.login(0);
        push("13900000009", "car_money", "99", "9");
        push("13900000009", "sys_msg", "别人的消息", null);
        // Both payloads for the other number are stored, but the coins keep "0", no notification
        // is posted and no broadcast is sent.
        assertEquals(2, stored());
        assertEquals("0", UserPrefs.getUserString(app, "gold_coin"));
        assertEquals(0, notifications().size());
        assertFalse(broadcast("receive_system_message"));
    }
}
