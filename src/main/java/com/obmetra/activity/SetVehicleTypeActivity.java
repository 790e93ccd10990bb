/*
 * Shows vehicle types as a three-column grid of icon and name, and returns the tapped name under
 * the "RESULT" extra with RESULT_OK. The SUPPORT_UNLIMITED extra, false by default, picks which
 * pair of name and icon arrays is used; home finishes without a result.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.baixun.carslocation.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetVehicleTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_gridview);
        setTitle(R.string.vehicle_type);

        initGrid();
    }


    private void initGrid() {
        Resources res = getResources();
        String[] vehicleTypeNames;
        TypedArray vehicleTypeIcons;
        // The name and icon arrays are read as parallel lists, so entry i of one must match entry
        // i of the other.
        if (getIntent().getBooleanExtra("SUPPORT_UNLIMITED", false)) {
            vehicleTypeNames = res.getStringArray(R.array.vehicle_type__support_unlimited);
            vehicleTypeIcons = res.obtainTypedArray(R.array.vehicle_type_icon__support_unlimited);
        } else {
            vehicleTypeNames = res.getStringArray(R.array.vehicle_type);
            vehicleTypeIcons = res.obtainTypedArray(R.array.vehicle_type_icon);
        }

        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < vehicleTypeNames.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("vehicleTypeName", vehicleTypeNames[i]);
            // getResourceId gives 0 when the icon entry holds no resource.
            map.put("vehicleTypeIcon", vehicleTypeIcons.getResourceId(i, 0));
            list.add(map);
        }
        // Recycled once every id has been copied into the maps; the TypedArray is not read after
        // this.
        vehicleTypeIcons.recycle();

        // The from and to arrays pair by position: the icon id binds to R.id.icon and the name to
        // R.id.name.
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.ds_item_2, new String[]{"vehicleTypeIcon", "vehicleTypeName"}, new int[]{R.id.icon, R.id.name});

        GridView gridView = findViewById(R.id.gridview);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Grid positions follow the list order, which follows the names array, so the
                // position maps straight to a name.
                data.putExtra("RESULT", vehicleTypeNames[position]);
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
