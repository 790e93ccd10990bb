package com.obmetra.tool;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baixun.carslocation.R;
import com.obmetra.activity.LoginActivityTest;
import com.obmetra.config.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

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

    /** The IM state of a new app process: no manager, connection, caches or counts. */
    public static void fresh() throws Exception {
        Field manager = ImManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        ImManager.unreadCount = 0;
        RongIM.setGroupInfoProvider(null, false);
        RongIM.setGroupUserInfoProvider(null, false);
        for (Field f : RongIM.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == int.class) f.setInt(RongIM.getInstance(), 0);
            else if (Map.class.isAssignableFrom(f.getType())) ((Map<?, ?>) f.get(RongIM.getInstance())).clear();
            else f.set(RongIM.getInstance(), null);
        }
    }

    /** Runs the looper until the connection has set the unread listener: a first group message is counted. */
    public static void waitConnected() {
        waitFor(() -> {
            RongIM.getInstance().receiveMessages(GROUP, 1);
            return ImManager.unreadCount == 1;
        });
    }

    /** The IM state of a new process before each test, and none left for later tests. */
    @Before
    @After
    public void clean() throws Exception {
        fresh();
    }

    @Test
    public void loginConnectsWithTheBackendsTokenAndSetsTheUnreadListener() {
        LoginActivityTest.login(new Intent(), DRIVER, "abc123");
        waitConnected();
        assertFalse(State.user(DRIVER).imToken.isEmpty());
        RongIM.getInstance().receiveMessages(GROUP, 2);
        assertEquals(3, ImManager.unreadCount);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void groupAndMemberNamesFillTheImCaches() {
        State.Group group = State.addGroup("车队群", DRIVER, CONSIGNOR);
        String member = String.valueOf(State.user(CONSIGNOR).id);
        assertNull(RongIM.getInstance().getGroupInfo(group.id));
        LoginActivityTest.login(new Intent(), DRIVER, "abc123");
        waitConnected();

        waitFor(() -> RongIM.getInstance().getGroupInfo(group.id) != null);
        assertEquals("车队群", RongIM.getInstance().getGroupInfo(group.id).getName());
        waitFor(() -> RongIM.getInstance().getGroupUserInfo(group.id, member) != null);
        GroupUserInfo info = RongIM.getInstance().getGroupUserInfo(group.id, member);
        assertEquals("李老板", info.getNickname());
        assertEquals(group.id, info.getGroupId());
    }

    @Test
    public void tokenTheImNoLongerAcceptsShowsItsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        State.User driver = State.user(DRIVER);
        driver.token = "driver-token";
        UserPrefs.putUserString(app, "user_token", driver.token);
        shadowOf(Looper.getMainLooper()).idle();
        ImManager.init(app);
        // The IM token has come back (its answer waits on the main looper); then the IM service stops accepting it.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue(i < 1500);
            Thread.sleep(10);
        }
        driver.imToken = "reissued";
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.report_rong_im_token_invalid), ShadowToast.getTextOfLatestToast());
    }
}
