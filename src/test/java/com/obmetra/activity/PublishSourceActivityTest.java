/*
 * Tests publishing a freight source in two ways: as a guest who proves a phone number with an SMS
 * code, and as a logged-in consignor who must fill every field. Helpers answer the pickers'
 * requests for a result, read the toast a submit leaves, and run a full publish that ends in the
 * success dialog. Both tests first wait for a location address, since city transport fills from
 * it.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.speech.VoiceRecognitionService;
import com.baidu.voicerecognition.android.ui.BaiduASRDigitalDialog;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import backend.State;
import zxm.view.listview.FootLoadListView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PublishSourceActivityTest extends ConsignorTestBase {
    private PublishSourceActivity publish;

    private void start() {
        publish = Robolectric.buildActivity(PublishSourceActivity.class).setup().get();
        waitFor(() -> !TextUtils.isEmpty(LocationState.locationAddress));
    }

    /** Starts the activity a view asks for a result, and answers it. */
    private void answer(int id, Intent result) {
        publish.findViewById(id).performClick();
        // Takes the intent the click started for a result and answers it with RESULT_OK and the
        // given data, as the picker screen would.
        Intent request = shadowOf(publish).getNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(request, Activity.RESULT_OK, result);
    }

    private void type(int id, String value) {
        ((EditText) publish.findViewById(id)).setText(value);
    }

    private String submit() {
        publish.findViewById(R.id.submit).performClick();
        // A refused submit only shows a toast, so the latest toast tells which field was missing.
        return ShadowToast.getTextOfLatestToast();
    }

    private void published() {
        // The dialog seen before submitting is kept, so the wait ends only when a new dialog
        // appears and not on an older one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        submit();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("货源发布成功", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(publish::isFinishing);
    }

    @Test
    public void guestPublishesCityTransportWithSpokenDescriptionAndSmsCode() {
        start();
        publish.findViewById(R.id.city_transport).performClick();
        assertEquals(LocationState.locationAddress, text(publish, R.id.city_transport));
        answer(R.id.vehicle_length2, new Intent().putExtra("RESULT", "6-8"));
        // The queued phrase becomes what the speech service recognizes. The voice button's request
        // must resolve to the recognition dialog, whose result is relayed back to the form.
        VoiceRecognitionService.queueResult("钢材20吨");
        publish.findViewById(R.id.voice).performClick();
        Intent speech = shadowOf(publish).getNextStartedActivityForResult().intent;
        ResolveInfo dialog = publish.getPackageManager().resolveActivity(speech, 0);
        assertEquals(BaiduASRDigitalDialog.class.getName(), dialog.activityInfo.name);
        Activity heard = Robolectric.buildActivity(BaiduASRDigitalDialog.class, new Intent(speech)).setup().get();
        shadowOf(publish).receiveResult(speech, shadowOf(heard).getResultCode(), shadowOf(heard).getResultIntent());
        assertEquals("钢材20吨", text(publish, R.id.et));

        type(R.id.mobilephone, "13900000007");
        publish.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> State.sms().stream().anyMatch(s -> s[0].equals("13900000007")));
        List<String[]> sms = State.sms();
        // The code is taken from the last SMS sent to the number by keeping only its digits.
        type(R.id.verification_code, sms.get(sms.size() - 1)[1].replaceAll("\\D", ""));
        published();
        // The screen after publishing is started by an intent with no component, and the backend
        // now holds a user for the guest's number.
        assertNull(shadowOf(publish).getNextStartedActivity().getComponent());
        assertNotNull(State.user("13900000007"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refusesIncompleteFormThenPublishesWithPhotoAndOpensCenter() throws Exception {
        loginConsignor();
        start();
        assertNull(publish.findViewById(R.id.mobilephone));
        TextView origin = publish.findViewById(R.id.origin2);
        origin.setText("");
        // Each submit reports the first missing field, in the order description, origin,
        // destination, vehicle length, so each step fills one field and submits again.
        assertEquals("请输入货物描述", submit());
        type(R.id.et, "钢材10吨");
        assertEquals("请选择出发地", submit());
        origin.performClick();
        latestPopup().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("请选择目的地", submit());
        publish.findViewById(R.id.end2).performClick();
        latestPopup().getContentView().findViewById(R.id.popupwindow_ok).performClick();
        assertEquals("请选择车长", submit());
        answer(R.id.vehicle_length2, new Intent().putExtra("RESULT", "13米以上"));
        answer(R.id.vehicle_type, new Intent().putExtra("RESULT", "平板车"));

        publish.findViewById(R.id.goods_pic).performClick();
        // The negative button of the photo dialog leads to the camera request here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(publish).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera's output file is filled with a bundled PNG, as a taken photo would be. The
        // result carries no data because the picture is already in that file, and the crop request
        // that follows is answered the same way.
        Files.copy(Paths.get("src/main/res/drawable-mdpi/ds_ic_24.png"), photo.toPath());
        shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(publish).getNextStartedActivityForResult().intent;
        shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(photo, publish.findViewById(R.id.goods_pic).getTag());

        published();
        Intent next = shadowOf(publish).getNextStartedActivity();
        FootLoadListView list = Robolectric.buildActivity(ConsignorCenterActivity.class, next).setup().get().findViewById(R.id.order_msg);
        waitFor(() -> rows(list) == 3);
        JSONObject source = (JSONObject) list.getAdapter().getItem(0);
        // The first source in the list holds the typed description, the chosen vehicle type and
        // the length choice 13米以上 stored as 13,-1; its img is non-empty, so the photo was recorded
        // with it.
        assertEquals("钢材10吨 平板车 13,-1", source.getString("memo") + " " + source.getString("type") + " " + source.getString("length"));
        assertFalse(source.getString("img").isEmpty());
    }
}
