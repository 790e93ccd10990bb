/*
 * Screen for registering a new vehicle or editing the current one, with the mode taken from the
 * is_add_vehicle extra. In edit mode initViews fills the form from VehiclePrefs and locks it when
 * the stored status is "1". The type and license values come back from child screens through
 * onActivityResult, and the city comes from a picker. onClick_submit validates the fields in
 * order, builds a signed parameter list and posts it on a background thread to the add or edit
 * endpoint, handing over addHandler or editHandler. That handler re-enables submit, acts on the
 * JSON status and msg, and may set resultChanged, which onBackPressed reads together with
 * vehicleStatus.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.service.LocationService;
import com.obmetra.tool.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import zxm.picker.ProvinceCityPicker;
import app.util.NetworkUtil;
import app.util.Logger;
import app.util.RequestSigner;
import app.util.ProcessUtil;
import app.update.HttpPostTask;

/**
 * 添加或编辑车辆信息
 */
public class DriverEditVehicleActivity extends AppCompatActivity {

    /**
     * Form inputs; the type and license inputs are also filled from child screens in
     * onActivityResult, and the city input by cityPicker.
     */
    private EditText typeInput;
    private EditText licenseInput;
    private EditText lengthInput;
    private EditText loadInput;
    private EditText residentCityInput;

    /**
     * Text captured by the last submit; editHandler writes these same fields to VehiclePrefs on
     * success, and the submit button stays disabled while a request is in flight, so they still
     * hold the submitted values then.
     */
    private String vehicleType;
    private String licenseNumber;
    private String vehicleLength;
    private String vehicleLoad;
    private String residentCity;

    private Button submitButton;
    /**
     * Created on the first city tap and reused on later taps.
     */
    private ProvinceCityPicker cityPicker;

    /**
     * Read from the is_add_vehicle extra; true selects the addCar request, addHandler and the
     * give-up dialog on back.
     */
    private boolean isAddVehicle = false;
    /**
     * Set by either handler when the server rejects the data; once true, back returns
     * RESULT_FIRST_USER and finishes without the forced or dialog checks.
     */
    private boolean resultChanged = false;
    /**
     * Stored status in edit mode; it stays empty in add mode, so every "1" comparison there is
     * false.
     */
    private String vehicleStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_driver_edit_vehicle);
        setTitle(R.string.edit_vehicle_data);
        initViews();
    }

    private void initViews() {
        typeInput = (EditText) findViewById(R.id.vehicle_type);
        licenseInput = (EditText)findViewById(R.id.license_number);
        lengthInput = (EditText) findViewById(R.id.vehicle_length);
        loadInput = (EditText) findViewById(R.id.vehicle_load);
        residentCityInput = (EditText) findViewById(R.id.resident_city);
        submitButton = (Button) findViewById(R.id.submit);

        Intent intent = getIntent();
        // A missing extra defaults to false, which means edit mode.
        isAddVehicle = intent.getBooleanExtra("is_add_vehicle", false);
        if (! isAddVehicle) {
            String type = VehiclePrefs.getVehicleString(this, "vehicle_type");
            // A stored type equal to this literal is not shown, so the field stays empty and
            // submit rejects it until a type is picked.
            if (! type.isEmpty() && ! "货车".equals(type)) {
                typeInput.setText(type);
            }
            lengthInput.setText(VehiclePrefs.getVehicleString(this, "vehicle_length"));
            licenseInput.setText(VehiclePrefs.getVehicleString(this, "vehicle_num"));
            loadInput.setText(VehiclePrefs.getVehicleString(this, "vehicle_weight"));
            residentCityInput.setText(VehiclePrefs.getVehicleString(this, "vehicle_resident_city"));
            vehicleStatus = VehiclePrefs.getVehicleString(this, "vehicle_status");
            // Status "1" shows the checked hint and label, hides submit and disables every input,
            // making the screen read-only; any other value leaves it editable.
            if (vehicleStatus.equals("1")) {
                ((TextView)findViewById(R.id.hint)).setText(R.string.vehicle_pic_checked_hint);
                TextView label = (TextView)findViewById(R.id.label);
                label.setText(R.string.checked);
                label.setVisibility(View.VISIBLE);

                submitButton.setVisibility(View.GONE);
                typeInput.setEnabled(false);
                licenseInput.setEnabled(false);
                lengthInput.setEnabled(false);
                loadInput.setEnabled(false);
                residentCityInput.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow goes through onBackPressed so the same forced, result and dialog
        // rules apply.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void onClick_vehicleType(View view) {
        Intent intent = new Intent(this, SetVehicleTypeActivity.class);
        // Request code 1 is matched in onActivityResult to fill the type input.
        startActivityForResult(intent, 1);
    }

    public void onClick_licenseNumber(View view) {
        Intent intent = new Intent(this, SetLicenseNumberActivity.class);
        // Request code 2 is matched in onActivityResult to fill the license input.
        startActivityForResult(intent, 2);
    }

    /**
     * Checks each field in order and stops at the first failure with one toast, so only one
     * message shows at a time; values are taken as typed, without trimming.
     */
    public void onClick_submit(View view) {
        vehicleType = typeInput.getText().toString();
        if (vehicleType.isEmpty()) {
            Toast.makeText(this, R.string.request_vehicle_type, Toast.LENGTH_SHORT).show();
            return;
        }

        licenseNumber = licenseInput.getText().toString();
        if (licenseNumber.isEmpty()) {
            Toast.makeText(this, R.string.license_number_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        vehicleLength = lengthInput.getText().toString();
        if (vehicleLength.isEmpty()) {
            Toast.makeText(this, R.string.request_vehicle_length, Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepted length is 1 to 25 inclusive: "0.8" fails the lower check, "25" passes, "25.5"
        // fails the upper check, and text such as "abc" is caught by the parse.
        double length = 0.0;
        try {
            length = Double.parseDouble(vehicleLength);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.report_vehicle_length_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (length < 1) {
            Toast.makeText(this, R.string.report_vehicle_length_too_short_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (length > 25) {
            Toast.makeText(this, R.string.report_vehicle_length_overlong_error, Toast.LENGTH_SHORT).show();
            return;
        }

        vehicleLoad = loadInput.getText().toString();
        if (vehicleLoad.isEmpty()) {
            Toast.makeText(this, R.string.request_vehicle_load, Toast.LENGTH_SHORT).show();
            return;
        }
        // Load must be above 0 and at most 100: "0" is rejected, "100" accepted, "100.1" rejected.
        double weight = 0.0;
        try {
            weight = Double.parseDouble(vehicleLoad);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.report_vehicle_load_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (weight <= 0) {
            Toast.makeText(this, R.string.report_vehicle_load_too_light_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (weight > 100) {
            Toast.makeText(this, R.string.report_vehicle_load_overload_error, Toast.LENGTH_SHORT).show();
            return;
        }

        residentCity = residentCityInput.getText().toString();
        if (residentCity.isEmpty()) {
            Toast.makeText(this, R.string.request_resident_city, Toast.LENGTH_SHORT).show();
            return;
        }

        // Free-text fields are URL-encoded, while length and load are sent as the raw validated
        // strings.
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("cartype", URLEncoder.encode(vehicleType)));
        parameters.add(new BasicNameValuePair("carnum", URLEncoder.encode(licenseNumber)));
        parameters.add(new BasicNameValuePair("weight", vehicleLoad));
        parameters.add(new BasicNameValuePair("length", vehicleLength));
        parameters.add(new BasicNameValuePair("resident", URLEncoder.encode(residentCity)));

        // The network check comes after validation, so input errors are reported even when
        // offline; a type of -1 is treated as no connection.
        if (NetworkUtil.getNetworkType(this) == -1) {
            Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT).show();
            return;
        }

        String token = UserPrefs.getUserToken(this);
        if (isAddVehicle) {
            // Disabling submit before the thread starts stops a second tap from sending a
            // duplicate request; the handler turns it back on.
            submitButton.setEnabled(false);
            submitButton.setText(R.string.submitting);

            // The add request also carries comeform "2" and the last address held in
            // LocationState.
            parameters.add(new BasicNameValuePair("token", UserPrefs.getUserToken(this)));
            parameters.add(new BasicNameValuePair("comeform", "2"));
            parameters.add(new BasicNameValuePair("address", URLEncoder.encode(LocationState.locationAddress)));
            // The signature is computed over the list as it stands, so it must be appended last;
            // anything added after it would not be covered.
            parameters.add(new BasicNameValuePair("sign", RequestSigner.sign(parameters)));

            String url = "https://api.cargo.example/addCar.html";
            String cookie = "";
            // The post runs off the main thread and its reply reaches addHandler.
            new Thread(new HttpPostTask(url, cookie, parameters, addHandler)).start();
        } else {
            // The edit request identifies the record by the stored vehicle id.
            String vehicleId = VehiclePrefs.getVehicleId(this);
            submitButton.setEnabled(false);
            submitButton.setText(R.string.submitting);

            parameters.add(new BasicNameValuePair("id", vehicleId));
            parameters.add(new BasicNameValuePair("token", token));
            parameters.add(new BasicNameValuePair("sign", RequestSigner.sign(parameters)));

            String url = "https://api.cargo.example/editCar.html";
            String cookie = "";
            // The edit reply goes to editHandler, which saves the submitted fields on success.
            new Thread(new HttpPostTask(url, cookie, parameters, editHandler)).start();
        }
    }

    public void onClick_residentCity(View view) {
        if (cityPicker == null) {
            cityPicker = new ProvinceCityPicker(this, null);
        }
        try {
            // A failure while showing the picker is logged instead of propagated, so the tap does
            // not crash the screen.
            cityPicker.show((TextView)view, getString(R.string.request_resident_city));
        } catch (Exception e) {
            Logger.logException(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen can return no data, so the result code is checked before any
        // extra is read.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2) {
            licenseInput.setText(data.getStringExtra("RESULT"));
        } else if (requestCode == 1) {
            typeInput.setText(data.getStringExtra("RESULT"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back-handling order: a server rejection always lets the user leave; otherwise the forced
        // check comes first, then the add-mode dialog, then a plain finish.
        if (resultChanged) {
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        Intent intent = getIntent();
        boolean forced_do = intent.getBooleanExtra("forced_do", false);
        // With forced_do set, leaving is blocked with a toast until the stored status is "1"; in
        // add mode the status is empty, so the screen can then only be left once resultChanged is
        // true.
        if (forced_do && ! vehicleStatus.equals("1")) {
            Toast.makeText(this, R.string.request_complete_vehicle, Toast.LENGTH_SHORT).show();
        } else {
            if (isAddVehicle) {
                // In add mode the user is asked first: continue only closes the dialog, give up
                // logs the user out through AppHelper.
                new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
                        .setCancelable(false).setMessage(R.string.giveup_register_hint)
                        .setPositiveButton(R.string.continue_register, null)
                        .setNegativeButton(R.string.giveup_register, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppHelper.logout(DriverEditVehicleActivity.this);
                            }
                        }).show();
                return;
            }
            // Edit mode without forced blocking returns RESULT_FIRST_USER to the caller.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Handles the edit reply; it is created with the activity on the main thread, so its messages
     * run there and may touch views.
     */
    private Handler editHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // If the activity is already closing the reply is dropped, with no button or dialog
            // updates.
            if (isFinishing()) {
                return;
            }

            submitButton.setEnabled(true);
            submitButton.setText(R.string.submit);

            // "url_request_exception" marks a failed request rather than a server reply, so it is
            // checked before any JSON parsing.
            String data = message.obj.toString();
            if ("url_request_exception".equals(data)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
                        DriverEditVehicleActivity.this);
                return;
            }

            try {
                // Text that is not valid JSON throws here and lands in the catch, which shows the
                // network error and reports the raw reply.
                JSONObject json = JSONObject.parseObject(data);
                String status = json.getString("status");
                String msg = json.getString("msg");

                // Only status "1" with msg "success" counts as success; msg "userfail" opens login
                // with data as its message; any other msg, or any other status, shows the server
                // text and sets resultChanged.
                if ("1".equals(status)) {
                    String result = json.getString("data");
                    if ("success".equals(msg)) {
                        // Keys and values pair by index, so the two orders must stay aligned; for
                        // example vehicle_num is third in keys and licenseNumber third in values.
                        String[] keys = {"vehicle_type", "vehicle_length", "vehicle_num",
                                "vehicle_weight", "vehicle_resident_city"};
                        String[] values = {vehicleType, vehicleLength, licenseNumber, vehicleLoad, residentCity};
                        VehiclePrefs.putVehicleStrings(DriverEditVehicleActivity.this, keys, values);

                        new AlertDialog.Builder(DriverEditVehicleActivity.this).setTitle(R.string.dialog_title)
                                .setCancelable(false).setMessage(R.string.update_success)
                                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the screen without calling setResult.
                                        finish();
                                    }
                                }).show();
                    } else if ("userfail".equals(msg)) {
                        AppHelper.startLoginActivity(DriverEditVehicleActivity.this, result);
                    } else {
                        resultChanged = true;
                        AppHelper.showErrorDialog(result, DriverEditVehicleActivity.this);
                    }
                } else {
                    resultChanged = true;
                    AppHelper.showErrorDialog(msg, DriverEditVehicleActivity.this);
                }
            } catch (Exception e) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
                        DriverEditVehicleActivity.this);
                AppHelper.reportException(data, e);
            }
        }
    };

    /**
     * Handles the add reply on the main thread with the same guard, sentinel and status rules as
     * editHandler, but stores the server's data instead of the form fields.
     */
    private Handler addHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (isFinishing()) {
                return;
            }

            submitButton.setEnabled(true);
            submitButton.setText(R.string.submit);

            String data = message.obj.toString();
            if ("url_request_exception".equals(data)) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
                        DriverEditVehicleActivity.this);
                return;
            }

            try {
                JSONObject json = JSONObject.parseObject(data);
                String status = json.getString("status");
                String msg = json.getString("msg");

                if ("1".equals(status)) {
                    String result = json.getString("data");
                    if ("success".equals(msg)) {
                        // saveVehicleInfo stores the returned data in VehiclePrefs and is given
                        // this handler; a false return stops here, with no service start, trace or
                        // dialog.
                        if (! VehiclePrefs.saveVehicleInfo(DriverEditVehicleActivity.this, result, this)) {
                            return;
                        }

                        // LocationService is started only when it is not already running, so a
                        // second registration does not start it twice.
                        if (! ProcessUtil.isServiceRunning(DriverEditVehicleActivity.this, LocationService.class.getName())) {
                            Intent startIntent = new Intent(DriverEditVehicleActivity.this, LocationService.class);
                            startService(startIntent);
                        }

                        // The trace is keyed by the license number read back from VehiclePrefs
                        // after the save, not by the licenseNumber field.
                        AppHelper.startTrace(DriverEditVehicleActivity.this, VehiclePrefs.getVehicleString(
                                DriverEditVehicleActivity.this, "vehicle_num"));

                        new AlertDialog.Builder(DriverEditVehicleActivity.this).setTitle(R.string.dialog_title)
                                .setCancelable(false).setMessage(R.string.register_vehicle_success)
                                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the main driver screen; this activity is not
                                        // finished here.
                                        Intent intent = new Intent(DriverEditVehicleActivity.this, DriverMainActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
                    } else if ("userfail".equals(msg)) {
                        AppHelper.startLoginActivity(DriverEditVehicleActivity.this, result);
                    } else {
                        resultChanged = true;
                        AppHelper.showErrorDialog(result, DriverEditVehicleActivity.this);
                    }
                } else {
                    resultChanged = true;
                    AppHelper.showErrorDialog(msg, DriverEditVehicleActivity.this);
                }
            } catch (Exception e) {
                AppHelper.showErrorDialog(getString(com.melrora.myandroidutil.R.string.report_net_error),
                        DriverEditVehicleActivity.this);
                AppHelper.reportException(data, e);
            }
        }
    };
}
