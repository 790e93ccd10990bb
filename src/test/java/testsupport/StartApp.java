package testsupport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmetra.activity.WelcomeAdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android would run it (README: the start command): the backend replacement up, the manifest's
 * Application created, its launcher activity launched, and each screen the app routes to followed; every screen is
 * written to screens/NN-Name.png and its visible texts are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        File dir = new File("screens");
        dir.mkdirs();
        // the first native drawing loads its libraries: done here, so that no screen's timers queue up meanwhile
        Bitmap warmUp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        new Canvas(warmUp).drawColor(0xFFFFFFFF);
        warmUp.compress(Bitmap.CompressFormat.PNG, 100, new java.io.ByteArrayOutputStream());
        List<String> shown = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(WelcomeAdActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 8; screen++) {
            shown.add(activity.getClass().getSimpleName());
            runFor(1500);
            show(activity, new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName())));
            Intent next = null;
            long end = System.currentTimeMillis() + 8000;
            while (next == null && System.currentTimeMillis() < end) {
                waitFor(() -> true);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && started.getComponent() != null) {
                    next = started;
                } else if (started == null) {
                    runFor(50);
                }
            }
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // a fresh install: the splash, the routing, the driver's home, and the login screen it asks for
        assertEquals(Arrays.asList("WelcomeAdActivity", "WelcomeActivity", "DriverMainActivity", "LoginActivity"),
                shown.subList(0, Math.min(4, shown.size())));
    }

    /** Lets time pass as on a device: the main looper keeps running. */
    private static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + "): " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
