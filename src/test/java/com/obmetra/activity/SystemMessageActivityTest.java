/*
 * Tests the system message list. Three messages are pushed, two for the logged-in driver and one
 * for another number. Opening the screen must list only the driver's two, newest first, mark them
 * read and broadcast an unread count of 0. A long press, then confirming, deletes a message.
 */
package com.obmetra.activity;

import android.widget.ListView;

import com.baixun.carslocation.R;
import com.obmetra.contentprovider.MessageContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;

import static com.obmetra.activity.DriverSession.MOBILE;
import static com.obmetra.activity.DriverSession.push;
import static com.obmetra.activity.DriverSession.rowText;
import static com.obmetra.activity.DriverSession.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemMessageActivityTest extends AppTest {

    @Test
    public void listsTheUsersMessagesNewestFirstClearsTheBadgeAndDeletesAfterConfirmation() throws Exception {
        DriverSession.login(0);
        push(MOBILE, "sys_msg", "第一条", null);
        push(MOBILE, "sys_msg", "第二条", null);
        push("13900000009", "sys_msg", "别人的", null);

        SystemMessageActivity activity = Robolectric.setupActivity(SystemMessageActivity.class);
        ListView list = activity.findViewById(R.id.footloadlistview);
        // Two rows show that the other number's message is left out.
        waitFor(() -> rows(list) == 2);
        assertEquals("第二条", rowText(list, 0, R.id.msg_content));
        // Opening the list leaves no unread system messages for this driver.
        assertEquals(0, activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                "msg_type='sys_msg' and MSG_IS_READ=0 and target_mobile=?", new String[]{MOBILE}, null).getCount());
        // The count extra defaults to -1, so a broadcast that lacks it does not count as a match.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "com.baixun.carslocation.receive_system_message".equals(i.getAction()) && i.getIntExtra("un_read_msg_num", -1) == 0));

        // The long-click listener is called directly, with a view built by the adapter for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        DriverSession.confirm();
        // Deleting the newest message leaves only the first one pushed.
        waitFor(() -> rows(list) == 1);
        assertEquals("第一条", rowText(list, 0, R.id.msg_content));
    }
}
