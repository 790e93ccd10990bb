/*
 * Checks AppHelper's account actions from a logged-in screen: logout, switching account, and
 * sending an SMS through the backend gateway. Before each test a login runs through
 * LoginActivityTest.login, and the stored token must equal the backend user's, so every test
 * starts with a session the backend knows. Both logout actions clear the backend token
 * asynchronously, and their tests wait for that before reading the prefs and the started activity.
 */
package com.obmetra.tool;

import android.app.Activity;
import android.content.Intent;

import com.obmetra.activity.CloseAppActivity;
import com.obmetra.activity.DriverMainActivity;
import com.obmetra.activity.LoginActivity;
import com.obmetra.activity.LoginActivityTest;
import com.obmetra.activity.UpdatePasswordActivity;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out and switch account, as the "more settings" screens call them. */
public class AppHelperTest extends AppTest {
    private Activity screen;
    private State.User user;

    @Before
    public void login() {
        LoginActivityTest.login(new Intent(), "13800000001", "abc123");
        user = State.user("13800000001");
        // UpdatePasswordActivity serves only as the Activity context that the helpers are called
        // with.
        screen = Robolectric.setupActivity(UpdatePasswordActivity.class);
        assertEquals(user.token, UserPrefs.getUserToken(screen));
    }

    @Test
    public void logoutKeepsMobileAndPasswordAndClosesApp() {
        AppHelper.logout(screen);
        // The backend token empties once the logout request is answered; the local token and name
        // are read only after that.
        waitFor(() -> user.token.isEmpty());
        assertEquals("", UserPrefs.getUserToken(screen));
        assertEquals("", UserPrefs.getUserString(screen, "user_name"));
        Intent close = shadowOf(screen).getNextStartedActivity();
        assertEquals(CloseAppActivity.class.getName(), close.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK clears the app's task, leaving CloseAppActivity on its
        // own, and it finishes as soon as it is set up.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, close.getFlags());
        assertTrue(Robolectric.buildActivity(CloseAppActivity.class, close).setup().get().isFinishing());

        // Logout keeps the mobile number and password in the prefs, while switching account,
        // below, clears both.
        assertEquals("13800000001", UserPrefs.getUserString(screen, "user_mobile"));
        assertEquals("abc123", UserPrefs.getUserString(screen, "user_password"));
    }

    @Test
    public void smsTextReachesTheGatewayWhole() {
        // The text mixes Chinese, spaces and an ampersand; the gateway must record it unchanged,
        // so a split at the & or garbled characters would fail the match.
        String text = "验证码 1234 & 请勿泄露";
        AppHelper.sendSms(screen, "13800000001", "1234", text, null);
        waitFor(() -> State.sms().stream().anyMatch(s -> s[1].equals(text)));
    }

    @Test
    public void switchAccountClearsUserAndOpensLoginForDriverMain() {
        AppHelper.logoutToDriverMain(screen);
        waitFor(() -> user.token.isEmpty());
        assertEquals("", UserPrefs.getUserString(screen, "user_mobile"));
        assertEquals("", UserPrefs.getUserString(screen, "user_password"));
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told where to go next: the DriverMainActivity class, passed as a
        // Serializable under next_activity.
        assertEquals(DriverMainActivity.class, login.getSerializableExtra("next_activity"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
