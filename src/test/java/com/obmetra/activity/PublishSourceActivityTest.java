package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.State;
import testsupport.AppTest;
import zxm.view.listview.FootLoadListView;

import static com.obmetra.activity.ConsignorMainActivityTest.latestPopup;
import static com.obmetra.activity.VehicleListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishSourceActivityTest extends AppTest {
    private PublishSourceActivity publish;

    @Before
    public void resetState() {
        ConsignorMainActivityTest.reset();
    }

    private PublishSourceActivity start() {
        publish = Robolectric.buildActivity(PublishSourceActivity.class).setup().get();
        waitFor(() -> !TextUtils.isEmpty(LocationState.locationId));
        return publish;
    }

    /** Starts a picker for a result and answers it as the picker would. */
    private Intent answer(int id, Intent result) {
        publish.findViewById(id).performClick();
        Intent request = shadowOf(publish).getNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    private String submitRefusal() {
        publish.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog submitted() {
        publish.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("货源发布成功", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(publish::isFinishing);
        return done;
    }

    @Test
    public void guestPublishesCityTransportWithSpokenDescriptionAndSmsCode() {
        start();
        CheckBox city = publish.findViewById(R.id.city_transport);
        city.performClick();
        assertEquals(LocationState.locationId, city.getText().toString());
        Intent length = answer(R.id.vehicle_length2, new Intent().putExtra("RESULT", "6-8"));
        assertEquals(SetVehicleLengthActivity.class.getName(), length.getComponent().getClassName());
        assertFalse(length.getBooleanExtra("SUPPORT_UNLIMITED", true));
        ArrayList<String> heard = new ArrayList<>(Collections.singletonList("钢材20吨"));
        Intent speech = answer(R.id.voice, new Intent().putStringArrayListExtra("results_recognition", heard));
        assertEquals("com.baidu.action.RECOGNIZE_SPEECH", speech.getAction());
        assertEquals("钢材20吨", ((EditText) publish.findViewById(R.id.et)).getText().toString());

        ((EditText) publish.findViewById(R.id.mobilephone)).setText("13900000007");
        publish.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> State.sms().stream().anyMatch(s -> s[0].equals("13900000007")));
        List<String[]> sms = State.sms();
        Matcher code = Pattern.compile("\\d{4}").matcher(sms.get(sms.size() - 1)[1]);
        assertTrue(code.find());
        ((EditText) publish.findViewById(R.id.verification_code)).setText("0000".equals(code.group()) ? "1111" : "0000");
        assertEquals("手机号或验证码错误", submitRefusal());
        ((EditText) publish.findViewById(R.id.verification_code)).setText(code.group());
        submitted();
        Intent next = shadowOf(publish).getNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
        assertNotNull(State.user("13900000007"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refusesIncompleteFormThenPublishesWithPhotoAndOpensCenter() throws Exception {
        ConsignorMainActivityTest.loginConsignor();
        start();
        assertNull(publish.findViewById(R.id.mobilephone));
        TextView origin = publish.findViewById(R.id.origin2);
        origin.setText("");
        assertEquals("请输入货物描述", submitRefusal());
        ((EditText) publish.findViewById(R.id.et)).setText("钢材10吨");
        assertEquals("请选择出发地", submitRefusal());
        origin.performClick();
        latestPopup().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertFalse(origin.getText().toString().isEmpty());
        assertEquals("请选择目的地", submitRefusal());
        publish.findViewById(R.id.end2).performClick();
        latestPopup().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("请选择车长", submitRefusal());
        answer(R.id.vehicle_length2, new Intent().putExtra("RESULT", "13米以上"));
        answer(R.id.vehicle_type, new Intent().putExtra("RESULT", "平板车"));

        publish.findViewById(R.id.goods_pic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(publish).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(Paths.get("src/main/res/drawable-mdpi/ds_ic_24.png"), photo.toPath());
        shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(photo, publish.findViewById(R.id.goods_pic).getTag());

        submitted();
        Intent next = shadowOf(publish).getNextStartedActivity();
        assertEquals(ConsignorCenterActivity.class.getName(), next.getComponent().getClassName());
        ConsignorCenterActivity center = Robolectric.buildActivity(ConsignorCenterActivity.class, next).setup().get();
        FootLoadListView list = center.findViewById(R.id.order_msg);
        waitFor(() -> rows(list) == 3);
        JSONObject published = (JSONObject) list.getAdapter().getItem(0);
        assertEquals("钢材10吨", published.getString("memo"));
        assertEquals("平板车", published.getString("type"));
        assertEquals("13,-1", published.getString("length"));
        assertFalse(published.getString("img").isEmpty());
    }
}
