/*
 * Shows either the user's uploaded vehicle photo or a sample photo in one image view, and lets the
 * user replace the uploaded one. The upload path runs from onClick_uploadPic through the photo
 * picker to onActivityResult, which crops a picked or captured image into the same cache file. It
 * then uploads that file with a multipart task on a background thread, whose reply reaches
 * uploadHandler. The sample URL is fetched through samplePicHandler and kept in samplePicUrl once
 * the image loads. onClick_reload chooses what to show from the tapped view's text, so the texts
 * set on lookSampleView and reloadView steer the next tap.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmetra.config.ImageDirectory;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.TreeMap;

import app.update.MultipartTask;
import app.update.HttpGetTask;
import app.util.FileUtil;
import app.util.ImageUtil;

public class SetVehiclePicActivity extends AppCompatActivity {
    private TextView reloadView;
    private TextView lookSampleView;
    private TextView checkHintView;
    private TextView picLabelView;//已审核标签
    private ImageView picView;//车辆图片
    private ProgressBar loadingView;
    private Button uploadButton;// 上传按钮

    /**
     * Cache file shared by picking, capturing, cropping and uploading; created lazily and rebuilt
     * with the same name after the activity is recreated.
     */
    private File picFile;
    private String vehicleStatus;//审核状态
    /**
     * Stays null until a sample image has actually loaded, so after a failed load the URL is
     * fetched again on the next tap.
     */
    private String samplePicUrl;                      //车辆示例图片URL
    private final String picFileName = "vehicle.jpg"; //缓存图片的文件名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_set_vehicle_pic);
        setTitle(R.string.vehicle_pic);

        initViews();
        // onClick_reload branches on the view's current text, so this first load follows whatever
        // text lookSampleView has from the layout.
        onClick_reload(lookSampleView);//获取车辆图片、示例图片
    }

    private void initViews() {
        picView = findViewById(R.id.check_pic);//车辆图片
        uploadButton = findViewById(R.id.upload_pic);
        picLabelView = findViewById(R.id.pic_label);
        loadingView = findViewById(R.id.pic_loading);
        checkHintView = findViewById(R.id.check_hint);
        reloadView = findViewById(R.id.reload);
        lookSampleView = findViewById(R.id.look_sample);

        vehicleStatus = VehiclePrefs.getVehicleString(this, "vehicle_status");
        // Status "1" is the reviewed state, in which the screen only displays the photo: no upload
        // button and no sample link.
        if (vehicleStatus.equals("1")) {
            uploadButton.setVisibility(View.GONE);
            checkHintView.setText(R.string.vehicle_pic_checked_hint);
            lookSampleView.setVisibility(View.GONE);
        }
    }

    public void onClick_uploadPic(View view) {// 点击上传照片

        // The file is built once and reused, so each new photo overwrites the same cached file
        // name.
        if (picFile == null) {
            //获取图片存储目录
            String parentDir = FileUtil.getAppDirectory(this, ImageDirectory.getImagePath());
            if (parentDir == null) {
                Toast.makeText(this, R.string.report_sdcard_path_create_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            picFile = new File(parentDir, picFileName);
        }

        AppHelper.showPhotoPickerDialog(this, picFile, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled picks, captures and crops are ignored; the flow continues only on RESULT_OK.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (picFile == null)// 界面重建后，取回同一个缓存图片文件
            picFile = new File(FileUtil.getAppDirectory(this, ImageDirectory.getImagePath()), picFileName);

        switch (requestCode) {
            case ImageUtil.REQUEST_PICK://从相册中选择
                // A gallery pick is cropped from its returned URI into picFile; the capture branch
                // crops picFile in place, and only when that file exists.
                if (data != null)
                    ImageUtil.cropImage(this, data.getData(), picFile);
                break;
            case ImageUtil.REQUEST_CAPTURE:// 从相机中选择
                if (picFile.exists())
                    ImageUtil.cropImage(this, Uri.fromFile(picFile), picFile);
                break;
            case ImageUtil.REQUEST_CROP:// 裁剪完成
                // Only a finished crop that left the file on disk starts the upload.
                if (picFile.exists())
                    uploadPic();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The button is re-enabled on every reply, failures included, because uploadPic
            // disabled it before starting.
            uploadButton.setEnabled(true);
            uploadButton.setText(R.string.reupload_pic);

            String json = msg.obj.toString();
            // A reply equal to url_request_exception is treated as a network failure and only
            // shows a toast.
            if ("url_request_exception".equals(json)) {
                Toast.makeText(SetVehiclePicActivity.this, com.melrora.myandroidutil.R.string.report_net_error, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                String status = jsonObject.getString("status");
                String msgString = jsonObject.getString("msg");
                // Status "1" with msg "success" shows the local cropped file, switches the link
                // back to the sample, and stores the server's img value as vehicle_img for later
                // loads of the own photo. Msg "userfail" opens login with data as its message, any
                // other msg shows data, and any other status shows msg.
                if ("1".equals(status)) {
                    String data = jsonObject.getString("data");
                    if ("success".equals(msgString)) {
                        picView.setImageBitmap(BitmapFactory.decodeFile(picFile.getAbsolutePath()));
                        lookSampleView.setText(R.string.look_sample_pic);
                        AppHelper.showErrorDialog(R.string.vehicle_pic_uploaded_hint, SetVehiclePicActivity.this);
                        JSONObject jsonObjectData = JSONObject.parseObject(data);
                        VehiclePrefs.putVehicleString(SetVehiclePicActivity.this, "vehicle_img", jsonObjectData.getString("img"));
                    } else if ("userfail".equals(msgString)) {
                        AppHelper.startLoginActivity(SetVehiclePicActivity.this, data);
                    } else {
                        AppHelper.showErrorDialog(data, SetVehiclePicActivity.this);
                    }
                } else {
                    AppHelper.showErrorDialog(msgString, SetVehiclePicActivity.this);
                }
            } catch (Exception e) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error), SetVehiclePicActivity.this);
                AppHelper.reportException(json, e);
            }
        }
    };

    private void uploadPic() {
        String vehicleId = VehiclePrefs.getVehicleId(this);
        String token = UserPrefs.getUserToken(this);
        // Without a vehicle id the user is sent to login and nothing is uploaded.
        if (vehicleId.isEmpty()) {
            AppHelper.startLoginActivity(this, R.string.request_login_for_empty_id);
            return;
        }

        // Stays disabled until uploadHandler replies, so a second upload cannot start meanwhile.
        uploadButton.setEnabled(false);
        uploadButton.setText(R.string.uploading_pic);

        // A TreeMap keeps the form fields sorted by key.
        TreeMap<String, String> parameterMap = new TreeMap<>();
        parameterMap.put("token", token);
        parameterMap.put("id", vehicleId);
        // The cropped file is compressed in memory and handed to the task as a stream, sent under
        // picFileName.
        InputStream inputStream = new ByteArrayInputStream(ImageUtil.compressImage(picFile.getAbsolutePath(), 500, 512 * 1024));
        Runnable task = new MultipartTask("https://backend.example/editCarPic.html", "", parameterMap, inputStream, picFileName, uploadHandler);
        new Thread(task).start();
    }

    //重新加载车辆照片或示例图片
    @SuppressWarnings("deprecation")
    public void onClick_reload(View view) {
        String string = ((TextView) view).getText().toString();
        // reloadView's text is set through Html.fromHtml, so the hint is converted the same way
        // before comparing. A tap on the sample retry hint or on the look-sample link shows the
        // sample; any other text shows the own photo.
        if (string.equals(Html.fromHtml(getString(R.string.sample_pic_reload_hint)).toString())
                || string.equals(getString(R.string.look_sample_pic))) {// 查看示例图片
            reloadView.setVisibility(View.GONE);
            // Switching the link text makes its next tap take the own-photo branch.
            lookSampleView.setText(R.string.look_my_upload_pic);
            picLabelView.setVisibility(View.GONE);
            // The first time, the URL is fetched and the spinner stays until samplePicHandler
            // answers.
            if (samplePicUrl == null) {// 显示加载动画
                picView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                Runnable task = new HttpGetTask("http://backend.example/getConstant.html", "?key=carDemoPic", samplePicHandler);
                new Thread(task).start();
            } else {
                loadSamplePic(samplePicUrl);
            }
        } else {
            // The link offers the sample again while the stored vehicle_img URL is displayed.
            lookSampleView.setText(R.string.look_sample_pic);
            AppHelper.displayImageWithOptions(this, VehiclePrefs.getVehicleString(this, "vehicle_img"), picView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    loadingView.setVisibility(View.GONE);
                    reloadView.setVisibility(View.VISIBLE);
                    reloadView.setText(Html.fromHtml(getString(R.string.vehicle_pic_reload_hint)));
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    picView.setVisibility(View.VISIBLE);
                    // A load that yields no bitmap falls back to the default drawable.
                    if (bitmap == null)
                        picView.setImageDrawable(getResources().getDrawable(R.drawable.ds_ic_17));

                    // The reviewed label needs both a bitmap and status "1".
                    if (bitmap != null && vehicleStatus.equals("1"))// 已审核图片
                        picLabelView.setVisibility(View.VISIBLE);
                    else {
                        picLabelView.setVisibility(View.GONE);// 未审核或未上传
                    }
                }
            });
        }
    }

    /**
     * Displays the sample image from url and remembers url only after it has loaded.
     */
    private void loadSamplePic(String url) {
        AppHelper.displayImageWithOptions(this, url, picView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // The sample retry hint makes a tap on reloadView go back through the sample
                // branch of onClick_reload.
                reloadView.setVisibility(View.VISIBLE);
                reloadView.setText(Html.fromHtml(getString(R.string.sample_pic_reload_hint)));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                picView.setVisibility(View.VISIBLE);
                samplePicUrl = url;
            }
        });
    }

    private Handler samplePicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply may arrive after the activity has finished; its views are then left alone.
            if (isFinishing())
                return;

            loadingView.setVisibility(View.GONE);
            String json = msg.obj.toString();
            // A network failure or an unparsable reply shows the retry hint instead of an image,
            // while a server-side failure shows a dialog.
            if ("url_request_exception".equals(json)) {
                reloadView.setVisibility(View.VISIBLE);
                reloadView.setText(Html.fromHtml(getString(R.string.sample_pic_reload_hint)));
                return;
            }

            try {
                JSONObject jsonObject = JSONObject.parseObject(json);
                String status = jsonObject.getString("status");
                String msgString = jsonObject.getString("msg");
                if ("1".equals(status)) {
                    String data = jsonObject.getString("data");
                    if ("success".equals(msgString))
                        loadSamplePic(data);
                    else {
                        AppHelper.showErrorDialog(data, SetVehiclePicActivity.this);
                    }
                } else {
                    AppHelper.showErrorDialog(msgString, SetVehiclePicActivity.this);
                }
            } catch (Exception e) {
                reloadView.setVisibility(View.VISIBLE);
                reloadView.setText(Html.fromHtml(getString(R.string.sample_pic_reload_hint)));
                AppHelper.reportException(json, e);
            }
        }
    };
}
