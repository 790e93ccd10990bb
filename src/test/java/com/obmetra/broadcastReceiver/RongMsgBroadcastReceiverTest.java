/*
 * Tests the unread badges for IM group messages on the driver's message tab and on the consignor's
 * chat button, and that tapping them opens the group conversation list. Each test logs in through
 * LoginActivityTest, waits for the IM connection, adds unread messages with receiveMessages, and
 * reads the BadgeView placed next to the target view.
 */
package com.obmetra.broadcastReceiver;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.baixun.carslocation.R;
import com.obmetra.activity.ConsignorMainActivity;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.LoginActivity;
import com.obmetra.activity.LoginActivityTest;
import com.obmetra.config.AppFlags;
import com.obmetra.tool.ImManagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.rong.imkit.RongIM;
import testsupport.AppTest;
import zxm.view.textview.BadgeView;

import static com.obmetra.tool.ImManagerTest.CONSIGNOR;
import static com.obmetra.tool.ImManagerTest.DRIVER;
import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RongMsgBroadcastReceiverTest extends AppTest {

    /** The text of the badge laid over the target, or null. */
    private static String badge(View target) {
        // The target's siblings are searched, and the first visible BadgeView among them supplies
        // the text.
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) return ((BadgeView) child).getText().toString();
        }
        return null;
    }

    @Test
    public void unreadGroupMessagesBadgeTheMessageTabAndItsChatEntry() {
        LoginActivityTest.login(new Intent(), DRIVER, "abc123");
        ImManagerTest.waitConnected();
        DriverMainActivity main = Robolectric.setupActivity(DriverMainActivity.class);
        main.findViewById(R.id.main_message).performClick();
        // One unread group message already exists once connected, so the entry first shows "1".
        waitFor(() -> main.findViewById(R.id.rong_message) != null && "1".equals(badge(main.findViewById(R.id.rong_message))));

        RongIM.getInstance().receiveMessages(GROUP, 2);
        View entry = main.findViewById(R.id.rong_message);
        // Two more messages make 1 + 2 = 3, on both the chat entry and the main message tab.
        waitFor(() -> "3".equals(badge(entry)));
        assertEquals("3", badge(main.findViewById(R.id.main_message)));

        entry.performClick();
        // The entry opens the sub-conversation list for GROUP conversations.
        assertEquals(GROUP, RongIM.getInstance().getStartedSubConversationList());
    }

    @Test
    public void consignorChatButtonAsksForLoginThenBadgesAndOpensGroups() {
        // appMode is set to 2 before the consignor home screen is built.
        AppFlags.appMode = 2;
        ConsignorMainActivity home = Robolectric.setupActivity(ConsignorMainActivity.class);
        View chat = home.findViewById(R.id.chat);
        chat.performClick();
        // Without a login the chat button starts LoginActivity and opens no conversation list.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(RongIM.getInstance().getStartedSubConversationList());

        LoginActivityTest.login(new Intent(), CONSIGNOR, "abc123");
        ImManagerTest.waitConnected();
        RongIM.getInstance().receiveMessages(GROUP, 4);
        // The earlier unread message plus the four new ones give 1 + 4 = 5 on the chat button.
        waitFor(() -> "5".equals(badge(chat)));
        chat.performClick();
        assertEquals(GROUP, RongIM.getInstance().getStartedSubConversationList());
    }
}
