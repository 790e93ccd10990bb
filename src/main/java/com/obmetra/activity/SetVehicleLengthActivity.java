/*
 * Shows vehicle length choices in a grid and returns the chosen text to the caller under the
 * "RESULT" extra with RESULT_OK. Two intent flags decide which string array fills the grid. The
 * self-defined entry opens a dialog with minimum and maximum fields, checks them, and returns the
 * two values joined by the dash string. Pressing home finishes without setting a result, so the
 * caller gets the default canceled result.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.baixun.carslocation.R;

public class SetVehicleLengthActivity extends AppCompatActivity {
    /**
     * Backing array of the grid, also read by position in the click listener, so it must stay the
     * same array the adapter was built from.
     */
    private String[] options;
    /**
     * Holds the dialog's inflated layout so the positive button reads the fields of the dialog
     * currently shown; each tap on the self-defined cell replaces it with a fresh layout.
     */
    private View inputView;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_set_vehicle_length);
        setTitle(R.string.vehicle_length_unit_mi);

        initList();
    }

    private void initList() {
        Resources resources = getResources();
        // Both extras default to true, so the unlimited list is used unless the caller passes
        // false; the self-defined list needs SUPPORT_UNLIMITED false, and the plain list with its
        // hint needs both extras false.
        if (getIntent().getBooleanExtra("SUPPORT_UNLIMITED", true)) {
            options = resources.getStringArray(R.array.vehicle_length_support_unlimited);
        } else if (getIntent().getBooleanExtra("SUPPORT_SELF_DEFINED", true)) {
            options = resources.getStringArray(R.array.vehicle_length_support_self_defined);
        } else {
            options = resources.getStringArray(R.array.vehicle_length);
            findViewById(R.id.hint).setVisibility(View.VISIBLE);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.ds_textview3, options);
        gridView = findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matches by displayed text, so only an entry equal to the self_defined string
                // opens the dialog; every other entry is returned as it stands.
                if (getString(R.string.self_defined).equals(options[position])) {
                    inputView = getLayoutInflater().inflate(R.layout.ds_popup_input_vehicle_length, null);
                    new AlertDialog.Builder(SetVehicleLengthActivity.this)
                            .setTitle(R.string.self_defined_vehicle_length)
                            .setCancelable(false)
                            .setView(inputView)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText etOrigin = inputView.findViewById(R.id.origin);
                                    EditText etEnd = inputView.findViewById(R.id.end);
                                    String origin = etOrigin.getText().toString();
                                    String end = etEnd.getText().toString();

                                    // Checks run in order: empty minimum, empty maximum, then
                                    // numeric order; for example 5 and 3, or 4 and 4, show the
                                    // error toast because the minimum must be strictly below the
                                    // maximum. The dialog has closed after the button either way,
                                    // so the user taps the self-defined cell again to retry.
                                    if (origin.isEmpty()) {
                                        Toast.makeText(SetVehicleLengthActivity.this, R.string.request_vehicle_length_minimum, Toast.LENGTH_SHORT).show();
                                    } else if (end.isEmpty()) {
                                        Toast.makeText(SetVehicleLengthActivity.this, R.string.request_vehicle_length_maximum, Toast.LENGTH_SHORT).show();
                                    } else if (Integer.parseInt(origin) >= Integer.parseInt(end)) {
                                        Toast.makeText(SetVehicleLengthActivity.this, R.string.report_vehicle_length_error, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent data = new Intent();
                                        // Builds the range from the raw input, e.g. 4 and 9 give
                                        // "4", then the dash string, then "9".
                                        data.putExtra("RESULT", origin + getString(R.string.dash) + end);
                                        setResult(Activity.RESULT_OK, data);
                                        finish();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    // Stops here so the self-defined label itself is never returned as a result.
                    return;
                }

                Intent data = new Intent();
                data.putExtra("RESULT", options[position]);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
