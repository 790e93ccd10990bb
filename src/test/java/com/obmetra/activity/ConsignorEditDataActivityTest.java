package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConsignorEditDataActivityTest extends AppTest {

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
        ConsignorMainActivityTest.loginConsignor();
    }

    @Test
    public void savesProfileOnServerAndInPrefs() {
        ConsignorEditDataActivity edit = Robolectric.buildActivity(ConsignorEditDataActivity.class).setup().get();
        EditText name = edit.findViewById(R.id.user_name);
        assertEquals("李老板", name.getText().toString());
        name.setText("王老板");
        edit.findViewById(R.id.woman).performClick();
        ((EditText) edit.findViewById(R.id.user_qq)).setText("10001");
        ((EditText) edit.findViewById(R.id.user_address)).setText("郑州市 金水区");
        edit.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修改成功", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);

        assertEquals("王老板", UserPrefs.getUserString(edit, "user_name"));
        assertEquals("女", UserPrefs.getUserString(edit, "user_sex"));
        State.User user = State.user("13800000002");
        assertEquals("王老板", user.username);
        assertEquals("女", user.sex);
        assertEquals("10001", user.qq);
        assertEquals("郑州市 金水区", user.address);
    }

    @Test
    public void emptyNicknameIsRefused() {
        ConsignorEditDataActivity edit = Robolectric.buildActivity(ConsignorEditDataActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.user_name)).setText("");
        edit.findViewById(R.id.submit).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertEquals("李老板", State.user("13800000002").username);
    }
}
