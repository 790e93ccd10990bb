/*
 * Collects a cargo listing (description, origin and destination or an in-city flag, vehicle length
 * and optional type, optional photo) and posts it as a signed multipart request on a background
 * thread. onResume inflates a phone-and-code login block only when no user token is stored, and
 * onClick_getVerificationCode makes the code that onClick_submit later compares against. The
 * picker screens, speech input and the photo pick, capture and crop chain all report back through
 * onActivityResult, which fills the form fields. The image view's tag marks whether a photo is
 * shown. submitHandler gets the server reply on the UI thread, re-enables the submit button, then
 * shows a dialog or opens login.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.speech.VoiceRecognitionService;
import com.baixun.carslocation.R;
import com.obmetra.config.ImageDirectory;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.handler.CountdownHandler;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.TreeMap;

import app.update.MultipartTask;
import app.util.FileUtil;
import app.util.ImageUtil;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.RequestSigner;
import zxm.picker.RegionPicker;

public class PublishSourceActivity extends AppCompatActivity {
    /**
     * Kept as the ViewStub reference after inflation; Android's ViewStub inflates on its first
     * setVisibility(VISIBLE) and afterwards passes visibility to the inflated view, which is why
     * onResume can toggle it on every resume.
     */
    private ViewStub loginStub;
    private ImageView goodsPicView;
    private RadioButton originButton, endButton, vehicleTypeButton, vehicleLengthButton;
    private EditText descriptionEdit, mobileEdit, verificationCodeEdit;
    private CheckBox cityTransportCheck;
    private Button getCodeButton, submitButton;

    /**
     * Created lazily on the first upload click and reused as both the camera target and the crop
     * output; the capture and crop cases in onActivityResult read it, so they depend on that click
     * having run first.
     */
    private File picFile;
    private final String goodsPicName = "goods.jpg";
    /**
     * Hold the number and code from the last send; onClick_submit accepts a login only when the
     * typed values equal both, and verificationCode is cleared at the start of each send attempt,
     * so a rejected number leaves no usable code.
     */
    private String mobilePhone = "", verificationCode = "";
    /**
     * Compile-time constants so they can serve as case labels in onActivityResult; they must
     * differ from ImageUtil's REQUEST_PICK, REQUEST_CAPTURE and REQUEST_CROP, which that switch
     * handles only in its default branch.
     */
    private final int vehicleTypeRequest = 1, vehicleLengthRequest = 2, speechRequest = 3;
    /**
     * One picker is shared by the origin and end buttons; each show replaces the dismiss callback,
     * so only the button just tapped gets its arrow reset.
     */
    private RegionPicker addressPopup;
    /**
     * Built once, in the first onResume without a token, after the login views have been looked
     * up, because it takes the phone field and the code button.
     */
    private Handler countdownHandler;
    /**
     * Created lazily by onClick_goodsDetail and released in onDestroy.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * 验证短信到达时自动识别验证码输入
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (verificationCodeEdit != null) {//已登录时没有验证码输入框
                // Takes the code from the broadcast's "verification_code" extra; the field stays
                // null whenever a token existed at every onResume, because the login stub was then
                // never inflated.
                verificationCodeEdit.setText(intent.getStringExtra("verification_code"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_publish_source);
        setTitle(R.string.publish_source);
        initViews();
        // Registered here and unregistered in onDestroy, so the receiver lasts the whole activity
        // lifetime; the location request lets LocationState supply the origin and in-city address.
        registerReceiver(smsReceiver, new IntentFilter("com.baixun.carslocation.auto_input_verification_code"));
        LocationHelper.requestLocation(this);
    }

    private void initViews() {
        ((RadioGroup) findViewById(R.id.rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Resets the arrow of every child except the newly checked one to the up icon;
                // children are cast to Button, so the group may hold only Button subclasses.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View v = group.getChildAt(i);
                    if (v.getId() != checkedId)
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                }
            }
        });
        originButton = (RadioButton) findViewById(R.id.origin2);
        // Prefills the origin only when an address is already known; the three parts are joined
        // with spaces, which onClick_submit later turns into dashes.
        if (!TextUtils.isEmpty(LocationState.locationAddress)) {
            originButton.setText(LocationState.locationProvince + " " + LocationState.locationCity + " " + LocationState.locationDistrict);
        }
        endButton = (RadioButton) findViewById(R.id.end2);
        vehicleTypeButton = (RadioButton) findViewById(R.id.vehicle_type);
        vehicleLengthButton = (RadioButton) findViewById(R.id.vehicle_length2);
        loginStub = (ViewStub) findViewById(R.id.viewstub);
        descriptionEdit = (EditText) findViewById(R.id.et);
        cityTransportCheck = (CheckBox) findViewById(R.id.city_transport);
        cityTransportCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Checking in-city sets both endpoints to the current district; with no known
                // address it unchecks itself, which re-enters this listener with false and
                // restores the prompt text, then asks for location again.
                if (isChecked) {
                    if (!TextUtils.isEmpty(LocationState.locationAddress)) {
                        cityTransportCheck.setText(LocationState.locationAddress);
                        endButton.setText(LocationState.locationProvince + " " + LocationState.locationCity + " " + LocationState.locationDistrict);
                        originButton.setText(LocationState.locationProvince + " " + LocationState.locationCity + " " + LocationState.locationDistrict);
                    } else {
                        cityTransportCheck.setChecked(false);
                        Toast.makeText(PublishSourceActivity.this, R.string.request_location_fail, Toast.LENGTH_LONG).show();
                        LocationHelper.requestLocation(PublishSourceActivity.this);
                    }
                } else {
                    cityTransportCheck.setText(R.string.city_transport_click_to_get_address);
                }
            }
        });
        goodsPicView = (ImageView) findViewById(R.id.goods_pic);
        submitButton = (Button) findViewById(R.id.submit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so logging in elsewhere and coming back hides the block; for a
        // logged-out user the stub is inflated and its fields are looked up here before any send
        // or submit uses them.
        if (UserPrefs.getUserToken(this).isEmpty()) {
            loginStub.setVisibility(View.VISIBLE);
            mobileEdit = (EditText) findViewById(R.id.mobilephone);
            verificationCodeEdit = (EditText) findViewById(R.id.verification_code);
            getCodeButton = (Button) findViewById(R.id.get_verification_code);
            if (countdownHandler == null) countdownHandler = new CountdownHandler(this, mobileEdit, getCodeButton);
        } else {
            loginStub.setVisibility(View.GONE);
        }
    }

    public void onClick_uploadPic(View v) {
        // A non-null tag means a cropped photo is shown (the crop result stores picFile there), so
        // the click offers delete or replace instead of a fresh pick.
        if (v.getTag() == null) {
            if (picFile == null) {
                // When the app directory cannot be made, returns without showing the picker;
                // picFile stays null and the next click tries again.
                String path = FileUtil.getAppDirectory(this, ImageDirectory.getImagePath());
                if (path == null) {
                    Toast.makeText(this, R.string.report_sdcard_path_create_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                picFile = new File(path, goodsPicName);
            }
            AppHelper.showPhotoPickerDialog(this, picFile, null);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_goods_pic)
                    .setPositiveButton(R.string.delete_pic, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the tag is what makes onClick_submit send no photo; the
                            // file on disk is left as it is.
                            goodsPicView.setImageDrawable(getResources().getDrawable(R.drawable.ds_ic_21_plus));
                            goodsPicView.setTag(null);
                        }
                    })
                    .setNegativeButton(R.string.reupload_pic, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppHelper.showPhotoPickerDialog(PublishSourceActivity.this, picFile, null);
                        }
                    })
                    .show();
        }
    }

    public void onClick_getVerificationCode(View v) {
        verificationCode = "";
        mobilePhone = mobileEdit.getText().toString();
        // Requires exactly eleven digits starting with 1, since matches checks the whole string; a
        // ten-digit entry fails here before the network check.
        if (!mobilePhone.matches("1\\d{10}")) {
            Toast.makeText(this, R.string.mobilephone_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }
        // Locks the number and the button while CountdownHandler, started by message -1, counts
        // down.
        getCodeButton.setEnabled(false);
        mobileEdit.setEnabled(false);
        countdownHandler.sendEmptyMessage(-1);
        // 四位验证码，范围 1000-9999
        verificationCode = (new SecureRandom().nextInt(9000) + 1000) + "";
        // The code above comes from nextInt(9000), which yields 0 to 8999, plus 1000, giving 1000
        // to 9999 (a draw of 0 gives 1000, 8999 gives 9999); it is put into the SMS template and
        // sent, and kept for comparison on submit.
        String text = String.format(getString(R.string.verification_code_sms_template), verificationCode);
        AppHelper.sendSms(this, mobilePhone, verificationCode, text);
    }

    public void onClick_login(View v) {
        AppHelper.startLoginActivity(this, R.string.request_login);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick_submit(View v) {
        String origin, end, length, token;
        // A TreeMap keeps keys sorted, so RequestSigner sees the parameters in a fixed order
        // whatever order they were put in.
        TreeMap<String, String> params = new TreeMap<String, String>();
        String desc = descriptionEdit.getText().toString();
        // Each failed check returns before the submit button is disabled, so the form stays usable
        // after the toast.
        if (desc.isEmpty()) {
            Toast.makeText(this, R.string.goods_description_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("memo", URLEncoder.encode(desc));

        if (!cityTransportCheck.isChecked()) {
            origin = originButton.getText().toString();
            if (origin.isEmpty()) {
                Toast.makeText(this, R.string.request_selete_origin, Toast.LENGTH_SHORT).show();
                return;
            }
            end = endButton.getText().toString();
            if (end.isEmpty()) {
                Toast.makeText(this, R.string.request_selete_end, Toast.LENGTH_SHORT).show();
                return;
            }
            // Spaces become dashes before encoding; a label "A B C" is sent as "A-B-C", the same
            // shape the in-city branch builds.
            params.put("province", URLEncoder.encode(origin.replaceAll(" ", "-")));
            params.put("end_province", URLEncoder.encode(end.replaceAll(" ", "-")));
        } else {
            // In-city ignores the endpoint buttons and builds province straight from
            // LocationState; street is added only when known.
            params.put("in_city", "1");
            params.put("province", URLEncoder.encode(LocationState.locationProvince + "-" + LocationState.locationCity + "-" + LocationState.locationDistrict));
            if (!TextUtils.isEmpty(LocationState.locationStreet)) {
                params.put("street", URLEncoder.encode(LocationState.locationStreet));
            }
        }
        // Coordinates are sent only when neither equals Double.MIN_VALUE, the value this check
        // treats as having no fix.
        if (LocationState.locationLatitude != Double.MIN_VALUE && LocationState.locationLongitude != Double.MIN_VALUE) {
            params.put("lat", LocationState.locationLatitude + "");
            params.put("lng", LocationState.locationLongitude + "");
        }

        length = vehicleLengthButton.getText().toString();
        if (length.isEmpty()) {
            Toast.makeText(this, R.string.request_select_vehicle_length, Toast.LENGTH_SHORT).show();
            return;
        }
        // Maps the two open-ended labels to ranges, more than 13 m to "13,-1" and less than 5 m to
        // "0,5"; any other label has the dash string replaced by a comma, so a label of 6, dash, 8
        // becomes "6,8".
        length = length.equals(getString(R.string.more_than_13m)) ? "13,-1" : (length.equals(getString(R.string.less_than_5m)) ? "0,5" : length.replace(getString(R.string.dash), ","));
        params.put("length", length);

        // A stored token replaces phone and code; without one, all three checks below must pass
        // and the number and code are sent as mobile and password.
        token = UserPrefs.getUserToken(this);
        if (!token.isEmpty()) {
            params.put("token", token);
        } else {
            String mobile = mobileEdit.getText().toString();
            if (mobile.isEmpty()) {
                Toast.makeText(this, R.string.mobilephone_input_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            String verification_code = verificationCodeEdit.getText().toString();
            if (verification_code.isEmpty()) {
                Toast.makeText(this, R.string.verification_code_input_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both typed values must equal those from the last send; editing the number after
            // sending, or never sending, fails here.
            if (!mobile.equals(mobilePhone) || !verification_code.equals(verificationCode)) {
                Toast.makeText(this, R.string.report_mobile_or_verification_code_error, Toast.LENGTH_SHORT).show();
                return;
            }
            params.put("mobile", mobilePhone);
            params.put("password", verificationCode);
        }

        // Disabled only after every check has passed; submitHandler re-enables it when the reply
        // arrives.
        submitButton.setEnabled(false);
        submitButton.setText(R.string.submitting);
        String desired_vehicle_type = vehicleTypeButton.getText().toString();
        // Vehicle type is optional; an unlimited choice was stored as empty text, so no cartype is
        // added.
        if (!desired_vehicle_type.isEmpty()) params.put("cartype", URLEncoder.encode(desired_vehicle_type));

        // Signed last, after every other key is in the map, so the signature covers all sent
        // values except itself.
        params.put("sign", RequestSigner.sign(params));
        // A photo is attached only when the tag marks one as shown and the file still exists; it
        // is compressed into memory by ImageUtil with arguments 500 and 512*1024 and sent under
        // goodsPicName.
        if (goodsPicView.getTag() != null && picFile.exists()) {
            // 上传货物图片
            byte[] bytes = ImageUtil.compressImage(picFile.getAbsolutePath(), 500, 512 * 1024);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            new Thread(new MultipartTask("https://api.cargo.example/addGoods.html", "", params, bais, goodsPicName, submitHandler)).start();
        } else {
            // Without a photo the same task runs with a null stream and name; either way the reply
            // reaches submitHandler.
            new Thread(new MultipartTask("https://api.cargo.example/addGoods.html", "", params, null, null, submitHandler)).start();
        }
    }

    public void onClick_origin(View v) {
        // Turns the arrow down while the picker is open; the dismiss callback set below turns it
        // back up.
        originButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        if (addressPopup == null) addressPopup = new RegionPicker(this, null);
        addressPopup.show((TextView) v, getString(R.string.request_selete_origin));
        addressPopup.setDismissCallback(new RegionPicker.RegionPickerDismissCallback() {
            @Override
            public void onDismiss() {
                originButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
            }
        });
    }

    public void onClick_end(View v) {
        endButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        if (addressPopup == null) addressPopup = new RegionPicker(this, null);
        addressPopup.show((TextView) v, getString(R.string.request_selete_end));
        addressPopup.setDismissCallback(new RegionPicker.RegionPickerDismissCallback() {
            @Override
            public void onDismiss() {
                endButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
            }
        });
    }

    /**
     * This picker is allowed an unlimited choice, which onActivityResult turns into empty text;
     * the arrow returns up when an OK result arrives.
     */
    public void onClick_vehicleType(View v) {
        vehicleTypeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        Intent intent = new Intent(this, SetVehicleTypeActivity.class);
        intent.putExtra("SUPPORT_UNLIMITED", true);
        startActivityForResult(intent, vehicleTypeRequest);
    }

    /**
     * Unlike the type picker, this one is asked to offer neither unlimited nor self-defined
     * lengths.
     */
    public void onClick_vehicleLength(View v) {
        vehicleLengthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_down);
        Intent intent = new Intent(this, SetVehicleLengthActivity.class);
        intent.putExtra("SUPPORT_UNLIMITED", false);
        intent.putExtra("SUPPORT_SELF_DEFINED", false);
        startActivityForResult(intent, vehicleLengthRequest);
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer if one was made and removes the receiver registered in onCreate
        // before the activity is torn down.
        if (speechRecognizer != null) speechRecognizer.destroy();
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    public void onClick_goodsDetail(View v) {
        // The recognizer is built once, but recognition runs through the activity started for the
        // speech action below; the extras pass raw sound resources for start, end, success, error
        // and cancel.
        if (speechRecognizer == null) speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
        Intent intent = new Intent();
        intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
        intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
        intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
        intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
        intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
        intent.setAction("com.baidu.action.RECOGNIZE_SPEECH");
        startActivityForResult(intent, speechRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case vehicleTypeRequest:
                if (data != null) {
                    String result = data.getStringExtra("RESULT");
                    // An unlimited answer clears the button text, which onClick_submit treats as
                    // no vehicle type.
                    if (getString(R.string.unlimited).equals(result))
                        vehicleTypeButton.setText("");
                    else
                        vehicleTypeButton.setText(result);
                }
                vehicleTypeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                break;
            case vehicleLengthRequest:
                if (data != null) {
                    String result = data.getStringExtra("RESULT");
                    if (getString(R.string.unlimited).equals(result))
                        vehicleLengthButton.setText("");
                    else
                        vehicleLengthButton.setText(result);
                }
                vehicleLengthButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ds_ic_23_up);
                break;
            case speechRequest:
                // The first recognized phrase goes in at the cursor: with text "hello" (length 5)
                // and the cursor at 5 or absent (-1) it is appended, with the cursor at 2 it is
                // inserted there.
                ArrayList<String> results = data.getStringArrayListExtra("results_recognition");
                int selectStart = descriptionEdit.getSelectionStart();
                Editable edit = descriptionEdit.getEditableText();
                if (selectStart < 0 || selectStart >= edit.length())
                    edit.append(results.get(0));
                else
                    edit.insert(selectStart, results.get(0));
                break;
            default:
                // Photo requests from ImageUtil's pick, capture and crop flow: a picked or
                // captured image is cropped into picFile, and the crop result is displayed.
                switch (requestCode) {
                    case ImageUtil.REQUEST_PICK:
                        if (data != null) {
                            Uri uri = data.getData();
                            ImageUtil.cropImage(this, uri, picFile);
                        }
                        break;
                    case ImageUtil.REQUEST_CAPTURE:
                        if (picFile.exists()) {
                            Uri uri = Uri.fromFile(picFile);
                            ImageUtil.cropImage(this, uri, picFile);
                        }
                        break;
                    case ImageUtil.REQUEST_CROP:
                        if (picFile.exists()) {
                            Logger.logDebug(this, "----------------" + Uri.fromFile(picFile));
                            // Setting a placeholder drawable first clears the URI that ImageView
                            // remembers, so setImageURI reloads picFile even though the URI is the
                            // same after a recrop; the tag then marks the photo for upload.
                            goodsPicView.setImageDrawable(getResources().getDrawable(R.drawable.ds_ic_21_plus));
                            goodsPicView.setTag(null);
                            goodsPicView.setImageURI(Uri.fromFile(picFile));
                            goodsPicView.setTag(picFile);
                        }
                }

        }
    }

    /**
     * Created on the main thread, so the message from MultipartTask is handled on the UI thread,
     * where the views may be touched.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips all UI work once the activity is finishing, because the reply can arrive after
            // the user has left.
            if (isFinishing())
                return;

            submitButton.setEnabled(true);
            submitButton.setText(R.string.submit);
            String resultStr = msg.obj.toString();
            // This string is how the task reports a failed request instead of a server reply.
            if ("url_request_exception".equals(resultStr)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), PublishSourceActivity.this);
                return;
            }

            try {
                JSONObject result = JSONObject.parseObject(resultStr);
                String status = result.getString("status");
                String resultMsg = result.getString("msg");
                // Status "1" with msg "success" means the listing was stored; "userfail" sends the
                // user to log in with the server's text; any other msg shows data, and a status
                // other than "1" shows msg.
                if ("1".equals(status)) {
                    String resultData = result.getString("data");
                    if ("success".equals(resultMsg)) {
                        // 通知刷新货源列表
                        sendBroadcast(new Intent("com.baixun.carslocation.refresh_consignor_publish_source_list"));

                        // 发布货源成功，显示返回信息
                        new AlertDialog.Builder(PublishSourceActivity.this)
                                .setTitle(R.string.dialog_title)
                                .setCancelable(false)
                                .setMessage(resultData)
                                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog cannot be cancelled, so this button is the
                                        // only way out; logged-in users go on to
                                        // ConsignorCenterActivity, and the form closes either way.
                                        if (!UserPrefs.getUserToken(PublishSourceActivity.this).isEmpty())
                                            startActivity(new Intent(PublishSourceActivity.this, ConsignorCenterActivity.class));
                                        finish();
                                    }
                                })
                                .show();
                    } else if ("userfail".equals(resultMsg)) {
                        // 登录失效
                        AppHelper.startLoginActivity(PublishSourceActivity.this, resultData);
                    } else {
                        AppHelper.showErrorDialog(resultData, PublishSourceActivity.this);
                    }
                } else {
                    AppHelper.showErrorDialog(resultMsg, PublishSourceActivity.this);
                }
            } catch (Exception e) {
                // A reply that cannot be parsed shows the generic network error and reports the
                // raw reply together with the exception.
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), PublishSourceActivity.this);
                AppHelper.reportException(resultStr, e);
            }
        }
    };
}
