/*
 * Asks for a license plate number and returns it to the screen that started this one for a result,
 * in the RESULT extra with RESULT_OK.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baixun.carslocation.R;

/**
 * 输入车牌号，以RESULT返回
 */
public class SetLicenseNumberActivity extends AppCompatActivity {
    private EditText licenseInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_set_license_number);
        setTitle(R.string.driver_label_plate);

        licenseInput = (EditText) findViewById(R.id.license_number);
    }

    public void onClick_submit(View view) {
        // Trimmed and upper-cased, so " ab123 " comes back as "AB123". toUpperCase follows the
        // default locale.
        String licenseNumber = licenseInput.getText().toString().trim().toUpperCase();
        if (licenseNumber.isEmpty()) {
            Toast.makeText(this, R.string.license_number_input_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent data = new Intent();
        data.putExtra("RESULT", licenseNumber);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through home or Back sets no result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
