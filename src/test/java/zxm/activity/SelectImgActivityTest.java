/*
 * Robolectric tests of the image picker and its preview screen, run against a fake media store.
 * MediaProvider keeps image rows in an in-memory SQLite table, and mountStorage registers it under
 * the MediaStore authority before each test. Each test writes real image files to the shadow
 * external storage, lists them in the provider, and starts SelectImgActivity with a maximum count.
 * It then runs the main looper through waitFor and drives taps. The preview screen is built from
 * the intent the picker started, sent through a parcel, and its result is passed back the same
 * way.
 */
package zxm.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import testsupport.AppTest;
import zxm.func.imagepicker.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectImgActivityTest extends AppTest {

    /** The device's media store: image rows in SQLite, queried with the caller's selection. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Belongs to this provider instance; it is created in onCreate, so each registration
         * starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so no rows carry over between tests.
            db = SQLiteDatabase.create(null);
            // The columns are the ones image() fills through the MediaStore constants; _id is
            // assigned by SQLite on insert.
            db.execSQL("create table images (_id integer primary key, _data text, _size integer, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored, and the caller's projection, selection, arguments and sort order
            // go to SQLite as given, so the activity's own query decides which rows come back and
            // in what order.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, which is appended to the uri
            // either way.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        /**
         * Not needed by these tests, so these calls do nothing.
         */
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void mountStorage() {
        // The picker reads this state; noImagesOrNoStorageIsReported later switches it to removed
        // to get the error toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The content resolver now routes MediaStore queries and inserts to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Writes a noise image of the given sides and lists it in the media store. */
    private String image(String path, int width, int height, String format, long date) throws Exception {
        // Paths are relative to the shadow external storage directory, so "DCIM/Camera/a.jpg"
        // lands in a folder named Camera.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The random pixels are seeded with the date, so each image is the same on every run.
        picture.setRGB(0, 0, width, height, new Random(date).ints(width * height).toArray(), 0, width);
        ImageIO.write(picture, format, file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The size is the real file length; the 4×4 tiny.png gives the smallest row, and the tests
        // expect it to be left out of the all-images list but shown in its own folder.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        // "jpg" maps to image/jpeg; any other format becomes image/<format>, such as image/png.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (format.equals("jpg") ? "jpeg" : format));
        // The dates set the grid order, newest first: in the first test the all-images grid is a
        // (300), c (200), b (100).
        values.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /**
     * setup() takes the activity through create, start and resume, so its loading begins before
     * this returns.
     */
    private static SelectImgActivity start(int max) {
        return Robolectric.buildActivity(SelectImgActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectImgActivity.class)
                        .putExtra("max_selected_count", max)
                        .putExtra("img_selected_list", new ArrayList<String>())).setup().get();
    }

    /** An intent as the receiving side gets it on a device: through a parcel. */
    private static Intent delivered(Intent intent) {
        // Writing and reading back through a Parcel gives the receiver a deserialized copy of the
        // extras, not the sender's objects.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before it is read, or reading starts past the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapCell(GridView grid, int index) {
        // The tap goes to the image inside the cell, and the single waitFor pass runs whatever
        // that tap posts.
        grid.getChildAt(index).findViewById(R.id.id_item_image).performClick();
        waitFor(() -> true);
    }

    @Test
    public void picksImagesByFolderPreviewsAndReturnsThem() throws Exception {
        image("DCIM/Camera/a.jpg", 200, 200, "jpg", 300);
        image("DCIM/Camera/b.png", 200, 200, "png", 100);
        String c = image("Pictures/c.png", 200, 200, "png", 200);
        image("Pictures/tiny.png", 4, 4, "png", 400);

        SelectImgActivity activity = start(2);
        GridView grid = activity.findViewById(R.id.gridview);
        // Of the four images, tiny.png is left out, so three cells: a, c and b.
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("完成(0/2)", text(activity, R.id.submit));
        assertFalse(activity.findViewById(R.id.preview).isEnabled());

        // Picks a and c, which reaches the limit of 2, so tapping b is refused with a toast.
        tapCell(grid, 0);
        tapCell(grid, 1);
        assertEquals("完成(2/2)", text(activity, R.id.submit));
        assertEquals("预览(2)", text(activity, R.id.preview));
        tapCell(grid, 2);
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", text(activity, R.id.submit));

        activity.findViewById(R.id.dir_name).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView dirs = (ListView) popup.getContentView();
        waitFor(() -> dirs.getChildCount() == 3);
        // The window is dimmed to 0.4 while the folder popup shows and is back to 1 once the popup
        // is dismissed.
        assertEquals(0.4f, activity.getWindow().getAttributes().alpha, 0f);
        assertEquals("所有图片", ((TextView) dirs.getChildAt(0).findViewById(R.id.dir_name)).getText().toString());
        View camera = dirs.getChildAt(1);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.dir_name)).getText().toString());
        assertEquals("2张", ((TextView) camera.findViewById(R.id.dir_img_count)).getText().toString());
        // The Camera folder holds a and b, hence "2张" and two grid items.
        dirs.performItemClick(camera, 1, 1);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // Advances the looper clock by 100 ms so that delayed work posted by the selection runs
        // before the popup is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(popup.isShowing());
        assertEquals("Camera", text(activity, R.id.dir_name));
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);

        activity.findViewById(R.id.preview).performClick();
        Intent previewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreviewImgActivity preview = Robolectric.buildActivity(PreviewImgActivity.class, delivered(previewIntent)).setup().get();
        // The preview shows the two selected images, starting at the first one (a); unchecking it
        // leaves only c selected.
        assertEquals("1/2", text(preview, R.id.title));
        CheckBox check = preview.findViewById(R.id.checkbox);
        assertTrue(check.isChecked());
        check.performClick();
        assertEquals("完成(1/2)", text(preview, R.id.submit));
        preview.findViewById(R.id.submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        shadowOf(activity).receiveResult(previewIntent, Activity.RESULT_OK, delivered(shadowOf(preview).getResultIntent()));
        waitFor(() -> text(activity, R.id.submit).equals("完成(1/2)"));
        assertEquals("预览(1)", text(activity, R.id.preview));
        activity.findViewById(R.id.submit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only c remains after the preview dropped a.
        assertEquals(Arrays.asList(c), shadowOf(activity).getResultIntent().getSerializableExtra("img_selected_list"));
    }

    @Test
    public void folderShowsOnlyItsOwnImagesAndAllPicturesOnlyLargeOnes() throws Exception {
        image("Pictures/c.png", 200, 200, "png", 200);
        image("Pictures/tiny.png", 4, 4, "png", 400);
        String old = image("Pictures/old/d.png", 200, 200, "png", 500);
        SelectImgActivity activity = start(9);
        GridView grid = activity.findViewById(R.id.gridview);
        // In the all-images list d (500) comes before c (200), and tiny (400) is not listed.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(old, grid.getAdapter().getItem(0));

        activity.findViewById(R.id.dir_name).performClick();
        ListView dirs = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> dirs.getChildCount() == 3);
        // Child 2 is Pictures; its grid holds tiny and c but not d, which sits in the subfolder
        // old.
        View pictures = dirs.getChildAt(2);
        assertEquals("Pictures", ((TextView) pictures.findViewById(R.id.dir_name)).getText().toString());
        Field loadHandler = SelectImgActivity.class.getDeclaredField("loadHandler");
        loadHandler.setAccessible(true);
        Handler loader = (Handler) loadHandler.get(activity);
        dirs.performItemClick(pictures, 2, 2);
        // The loader thread is done, the main thread has not run since: the grid's list is not yet touched.
        for (int i = 0; i < 1000 && !loader.hasMessages(1); i++) Thread.sleep(5);
        // Message 1 is pending on the picker's load handler while the grid adapter is still empty.
        assertTrue(loader.hasMessages(1));
        assertEquals(0, grid.getAdapter().getCount());
        // Inside the folder, tiny.png is listed, newest first: tiny (400) before c (200).
        waitFor(() -> grid.getChildCount() == 2 && grid.getAdapter().getItem(0).toString().endsWith("/tiny.png"));
        assertTrue(grid.getAdapter().getItem(1).toString().endsWith("/c.png"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.dir_name).performClick();
        // Going back to the first entry restores the all-images list headed by d.
        dirs.performItemClick(dirs.getChildAt(0), 0, 0);
        waitFor(() -> grid.getChildCount() == 2 && old.equals(grid.getAdapter().getItem(0)));
        assertEquals("所有图片", text(activity, R.id.dir_name));
    }

    @Test
    public void photoTakenTurnedShowsUprightFromItsFirstLoad() throws Exception {
        // The image is 200 wide and 100 high; EXIF rotate-90 means it should be shown upright as
        // 100 wide and 200 high.
        String photo = image("DCIM/Camera/turned.jpg", 200, 100, "jpg", 600);
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().displayImage(photo, view);
        waitFor(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The first bitmap the loader hands to the view is already rotated.
        assertTrue(shown.getHeight() > shown.getWidth());
    }

    @Test
    public void noImagesOrNoStorageIsReported() {
        // The provider has no rows here, so the picker reports that no images were found.
        start(3);
        waitFor(() -> "没有找到图片".equals(ShadowToast.getTextOfLatestToast()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SelectImgActivity activity = start(3);
        // With storage removed the toast is shown during setup, without any looper wait, and the
        // grid stays empty.
        assertEquals("存储卡不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }
}
