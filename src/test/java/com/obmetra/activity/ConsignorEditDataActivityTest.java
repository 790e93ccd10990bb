/*
 * Checks that the consignor profile form saves its fields. After each login the form opens
 * prefilled with the stored name. The test edits name, sex, QQ and address, submits, and answers
 * the success dialog. It then checks that the name and sex landed in UserPrefs and that all four
 * fields landed on the server-side user in State.
 */
package com.obmetra.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;

import static org.junit.Assert.assertEquals;

public class ConsignorEditDataActivityTest extends ConsignorTestBase {
    private ConsignorEditDataActivity edit;

    @Before
    public void open() {
        loginConsignor();
        edit = Robolectric.buildActivity(ConsignorEditDataActivity.class).setup().get();
    }

    private void type(int id, String value) {
        ((EditText) edit.findViewById(id)).setText(value);
    }

    @Test
    public void savesProfileOnServerAndInPrefs() {
        assertEquals("李老板", text(edit, R.id.user_name));
        type(R.id.user_name, "王老板");
        edit.findViewById(R.id.woman).performClick();
        type(R.id.user_qq, "10001");
        type(R.id.user_address, "郑州市 金水区");
        edit.findViewById(R.id.submit).performClick();
        // Submission answers asynchronously, so the success dialog only exists after waiting.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("修改成功", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The screen finishes only once the success dialog's positive button is pressed, and the
        // check after it depends on that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);

        assertEquals("王老板 女", UserPrefs.getUserString(edit, "user_name") + " " + UserPrefs.getUserString(edit, "user_sex"));
        // Reading the backend user shows the change reached the server, not only the local prefs.
        State.User user = State.user("13800000002");
        assertEquals("王老板 女 10001 郑州市 金水区", user.username + " " + user.sex + " " + user.qq + " " + user.address);
    }

}
