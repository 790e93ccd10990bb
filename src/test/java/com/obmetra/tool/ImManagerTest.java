/*
 * Checks ImManager's link to the RongIM library. Logging in fetches an IM token from the backend
 * and connects with it, and connecting sets an unread listener that counts group messages. Group
 * and member names fill the library's caches, and a token the IM no longer accepts produces a
 * toast. waitConnected is public and static so that other tests can use the first counted message
 * as proof of connection; it leaves unreadCount at 1, and later counts build on that.
 */
package com.obmetra.tool;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baixun.carslocation.R;
import com.obmetra.activity.LoginActivityTest;
import com.obmetra.config.UserPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import backend.State;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import testsupport.AppTest;

import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImManagerTest extends AppTest {
    public static final String DRIVER = "13800000001", CONSIGNOR = "13800000002";

    /** Runs the looper until the connection has set the unread listener: a first group message is counted. */
    public static void waitConnected() {
        // Each pass injects one group message, and none is counted before the listener is set; the
        // check demands exactly 1, so it fails if more than one injected message is counted.
        waitFor(() -> {
            RongIM.getInstance().receiveMessages(GROUP, 1);
            return ImManager.unreadCount == 1;
        });
    }

    @Test
    public void loginConnectsWithTheBackendsTokenAndSetsTheUnreadListener() {
        LoginActivityTest.login(new Intent(), DRIVER, "abc123");
        waitConnected();
        assertFalse(State.user(DRIVER).imToken.isEmpty());
        RongIM.getInstance().receiveMessages(GROUP, 2);
        // The 1 from waitConnected plus the 2 just received gives 3, and no toast means the
        // connection reported no error.
        assertEquals(3, ImManager.unreadCount);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void groupAndMemberNamesFillTheImCaches() {
        State.Group group = State.addGroup("车队群", "cdq", DRIVER, CONSIGNOR);
        String member = String.valueOf(State.user(CONSIGNOR).id);
        // Before login the library holds nothing for the group, so a filled cache afterwards comes
        // from ImManager's lookups.
        assertNull(RongIM.getInstance().getGroupInfo(group.id));
        LoginActivityTest.login(new Intent(), DRIVER, "abc123");
        waitConnected();

        waitFor(() -> RongIM.getInstance().getGroupInfo(group.id) != null);
        assertEquals("车队群", RongIM.getInstance().getGroupInfo(group.id).getName());
        waitFor(() -> RongIM.getInstance().getGroupUserInfo(group.id, member) != null);
        GroupUserInfo info = RongIM.getInstance().getGroupUserInfo(group.id, member);
        // The member's group nickname is the consignor's name as seeded in the backend.
        assertEquals("李老板", info.getNickname());
        assertEquals(group.id, info.getGroupId());
    }

    @Test
    public void tokenTheImNoLongerAcceptsShowsItsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        State.User driver = State.user(DRIVER);
        driver.token = "driver-token";
        // The token is set both on the backend user and in the prefs, so ImManager.init finds a
        // session without going through the login screen.
        UserPrefs.putUserString(app, "user_token", driver.token);
        // Idling first drains anything already queued, so the loop below sees a busy looper only
        // once the IM token's answer has been posted.
        shadowOf(Looper.getMainLooper()).idle();
        ImManager.init(app);
        // The IM token has come back (its answer waits on the main looper); then the IM service stops accepting it.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue(i < 1500);
            Thread.sleep(10);
        }
        // Reissuing the backend's IM token makes the one the client already holds stale, and the
        // failed connect must show the invalid-token report.
        driver.imToken = "reissued";
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.report_rong_im_token_invalid), ShadowToast.getTextOfLatestToast());
    }
}
