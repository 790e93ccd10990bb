/*
 * Checks LocationService. A connectivity broadcast starts it, it runs in the foreground, and on
 * its timer it uploads the vehicle's position to the backend State, but only after the vehicle has
 * moved far enough from the last upload. Positions are fed through system properties that
 * LocationHelper reads when asked for a fix. stop clears those properties and destroys the
 * service, so later tests start without either.
 */
package com.obmetra.service;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.obmetra.activity.DriverSession;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.LocationHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LocationService> controller;
    private State.Vehicle vehicle;

    private void signIn() throws Exception {
        // The service uploads for the vehicle whose id is in VehiclePrefs, so the backend vehicle
        // and that pref are set together.
        vehicle = State.addVehicle(DriverSession.login("13900000005"), "厢式货车", "豫A00005", "10", "9.6");
        VehiclePrefs.putVehicleString(app, "vehicle_id", String.valueOf(vehicle.id));
    }

    /** The location stand-in's position, then a fix taken. */
    private void moveTo(double lat, double lng) {
        System.setProperty("stubs.location.lat", String.valueOf(lat));
        System.setProperty("stubs.location.lng", String.valueOf(lng));
        // requestLocation takes a fix at the coordinates just set; running the looper once lets
        // the fix arrive before the caller goes on.
        LocationHelper.requestLocation(app);
        waitFor(() -> true);
    }

    @After
    public void stop() {
        System.clearProperty("stubs.location.lat");
        System.clearProperty("stubs.location.lng");
        if (controller != null) controller.destroy();
    }

    @Test
    public void connectivityChangeStartsServiceThatUploadsOnItsTimer() throws Exception {
        signIn();
        // The broadcast only records a service start in the shadow, so the started intent is taken
        // from there and used to build the service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        moveTo(34.80, 113.65);
        controller = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        // The service posts its foreground notification with id 1 during startCommand.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        // The first upload has no earlier point to measure from, so the position reaches the
        // backend vehicle without any movement.
        waitFor(() -> vehicle.lat == 34.80);
        assertEquals(113.65, vehicle.lng, 0);
        controller.get().onStartCommand(null, 0, 2); // a sticky restart brings no intent
        // Even after the restart with a null intent, the foreground notification's tap intent must
        // still point at the service.
        PendingIntent tap = shadowOf(controller.get()).getLastForegroundNotification().contentIntent;
        assertEquals(LocationService.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void uploadsOnlyAfterMovingFiveKilometres() throws Exception {
        signIn();
        controller = Robolectric.buildService(LocationService.class).create();
        // The private timerHandler is taken so that each upload attempt runs on a message with
        // what 1, without waiting for the timer.
        Handler tick = ReflectionHelpers.getField(controller.get(), "timerHandler");
        moveTo(34.70, 113.60);
        tick.sendEmptyMessage(1);
        // uploaded, and the service has taken the answer: 34.70 is its last uploaded point
        waitFor(() -> vehicle.lat == 34.70 && (double) ReflectionHelpers.getField(controller.get(), "lastLatitude") == 34.70);
        moveTo(34.73, 113.60); // 3.3 km from the last upload
        tick.sendEmptyMessage(1);
        // The sleep lets an upload started on another thread finish, so an unchanged latitude
        // means no upload was made, not one still in flight.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(34.70, vehicle.lat, 0);
        moveTo(34.76, 113.60); // 6.7 km from the last upload
        tick.sendEmptyMessage(1);
        // Distance is measured from 34.70, the last upload, not from the skipped 34.73 fix: 0.06
        // degrees of latitude at about 111 km per degree is 6.7 km.
        waitFor(() -> vehicle.lat == 34.76);
    }
}
