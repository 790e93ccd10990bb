package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.State;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzG6ShotTest extends ConsignorTestBase {
    static void shot(Activity a, String name) throws Exception {
        waitFor(() -> true);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/g6/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        loginConsignor();
        State.Vehicle v = busyVehicle();
        ConsignorMainActivity home = ConsignorMainActivityTest.startHome();
        shot(home, "home");
        shot(VehicleDetailActivityTest.open(new Intent().putExtra("vehicle_id", String.valueOf(v.id))), "detail");
        Activity center = Robolectric.buildActivity(ConsignorCenterActivity.class).setup().get();
        waitFor(() -> rows(center.findViewById(com.baixun.carslocation.R.id.order_msg)) == 2);
        shot(center, "center");
        State.Source s = State.addSource(State.user("13800000002"), "河南省-郑州市", "河南省-洛阳市", "水泥");
        s.status = "2"; s.driver = v.owner;
        shot(ConsignorOrderDetailActivityTest.open(new Intent().putExtra("source_id", String.valueOf(s.id))), "order");
        shot(Robolectric.buildActivity(PublishSourceActivity.class).setup().get(), "publish");
        shot(Robolectric.buildActivity(ConsignorMoreSettingActivity.class).setup().get(), "more");
        shot(Robolectric.buildActivity(ConsignorEditDataActivity.class).setup().get(), "edit");
        Activity list = Robolectric.buildActivity(VehicleListActivity.class, new Intent().putExtra("latitude", 34.75).putExtra("longitude", 113.61)).setup().get();
        waitFor(() -> rows(list.findViewById(com.baixun.carslocation.R.id.footloadlistview)) == 2);
        shot(list, "list");
    }
}
