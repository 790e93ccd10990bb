/*
 * Exercises the login screen against the test backend. A correct login saves the server's token
 * and user data in preferences and sends the push client id. It then starts the activity named by
 * the next_activity extra, or only finishes when another screen lies beneath. A wrong password
 * shows the server's message and keeps the form usable. The public login() helper lets other tests
 * drive the form.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.igexin.sdk.PushManager;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /** Fresh server state and no cached preferences of an earlier test. */

    /** Logs in through the login screen, as every screen that needs a user does. */
    public static LoginActivity login(Intent intent, String mobile, String password) {
        return submit(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), mobile, password);
    }

    private static LoginActivity submit(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.input_mobilephone)).setText(mobile);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Success finishes the screen and failure shows a dialog, so waiting for either covers
        // both outcomes without knowing which one to expect.
        waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return login;
    }

    @Test
    public void loginSavesUserAndOpensNextActivity() {
        PushManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The push client id must be known before logging in, because the test later expects the
        // backend user to carry it.
        waitFor(() -> !WeChatConfig.pushClientId.isEmpty());
        Intent intent = new Intent().putExtra("next_activity", UpdatePasswordActivity.class);
        LoginActivity login = login(intent, "13800000001", "abc123");

        assertTrue(login.isFinishing());
        State.User user = State.user("13800000001");
        assertEquals(user.token, UserPrefs.getUserToken(login));
        assertFalse(user.token.isEmpty());
        assertEquals("张师傅", UserPrefs.getUserString(login, "user_name"));
        assertEquals("abc123", UserPrefs.getUserString(login, "user_password"));
        assertEquals(UpdatePasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WeChatConfig.pushClientId, user.clientid);
    }

    @Test
    public void withAScreenUnderLoginAndNoNextActivityLoginOnlyFinishes() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Telling Robolectric the screen is not the task root means another screen sits under it;
        // with no next_activity extra, login then only finishes and starts nothing.
        shadowOf(login).setIsTaskRoot(false);
        assertTrue(submit(login, "13800000001", "abc123").isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = login(new Intent(), "13800000001", "wrong1");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码错误", shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        // After a failure the login button must be usable again, and no token may have been saved.
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertEquals("", UserPrefs.getUserToken(login));
    }

    @Test
    public void formIsPrefilledAndLinksHandNextActivityOn() {
        // The saved mobile and password are what the form fills itself with on start.
        UserPrefs.putUserStrings(RuntimeEnvironment.getApplication(),
                new String[]{"user_mobile", "user_password"}, new String[]{"13800000002", "abc123"});
        Intent intent = new Intent().putExtra("next_activity", SoftwareProtocolActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.input_mobilephone)).getText().toString());
        assertEquals("abc123", ((EditText) login.findViewById(R.id.input_password)).getText().toString());

        login.findViewById(R.id.forget_password).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Both links pass the next_activity extra on, so the screen chosen before login is still
        // reached after a reset or a registration.
        assertEquals(SoftwareProtocolActivity.class, next.getSerializableExtra("next_activity"));

        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.register).performClick();
        next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SoftwareProtocolActivity.class, next.getSerializableExtra("next_activity"));
    }
}
