/*
 * Image picker that lists JPEG and PNG files from the device's MediaStore in a grid, groups them
 * by parent directory and returns the chosen paths to its caller. loadAllImages and loadImages
 * query MediaStore on a background thread and post the found paths through loadHandler, which
 * appends them to imagePaths on the main thread and refreshes the grid. The directory popup
 * switches the grid between the "all pictures" entry and a single directory by calling loadImages.
 * selectedImages is the shared selection: the grid adapter, the preview activity round trip and
 * the final result all use it, and the "img_selected_status_change" broadcast refreshes the submit
 * and preview labels from its size.
 */
package zxm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melrora.myandroidutil.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zxm.func.imagepicker.DirectoryAdapter;
import zxm.func.imagepicker.DirectoryInfo;
import zxm.func.imagepicker.ImageSelectAdapter;
import app.util.ScreenUtil;
import app.util.WindowAlpha;

public class SelectImgActivity extends Activity {

    private ProgressDialog progressDialog;
    private Button submitButton;
    private TextView previewView;
    private TextView dirNameView;
    private GridView gridView;
    private int maxCount;
    private ImageSelectAdapter imageAdapter;
    /**
     * Backing list of the grid adapter; it is cleared and refilled in place so the adapter keeps
     * seeing the same list object.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Filled by loadAllImages; index 0 is the "all pictures" entry when any image was found, which
     * the popup's click handler relies on.
     */
    private List<DirectoryInfo> imageDirs = new ArrayList<>();
    /**
     * Replaced by the intent's list in onCreate before initViews hands it to ImageSelectAdapter.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    private PopupWindow dirPopup;
    private View bottomLayout;

    /**
     * Recomputes the footer labels from selectedImages on every "img_selected_status_change"
     * broadcast; with 3 selected the preview label reads the preview text followed by "(3)" and is
     * enabled, with 0 it is disabled and shows the plain text.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int size = selectedImages.size();
            submitButton.setText(String.format(getString(R.string.complete), size, maxCount));
            if (size == 0) {
                previewView.setEnabled(false);
                previewView.setText(R.string.preview);
            } else {
                previewView.setEnabled(true);
                previewView.setText(getString(R.string.preview) + "(" + size + ")");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxm_activity_local_img_loader);
        // Must run before initViews, because the adapter is built from maxCount and
        // selectedImages.
        maxCount = getIntent().getIntExtra("max_selected_count", 0);
        selectedImages = (ArrayList<String>) getIntent().getSerializableExtra("img_selected_list");
        initViews();
        loadAllImages();
        // The receiver is registered before the first broadcast so that this broadcast sets the
        // initial label texts.
        registerReceiver(statusReceiver, new IntentFilter("img_selected_status_change"));
        sendBroadcast(new Intent("img_selected_status_change"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
    }

    public void onClick_dirName(View view) {
        showDirPopup();
    }

    /**
     * Click toggles the popup: a showing popup is dismissed, an existing hidden one is shown
     * again, and only the first call builds it.
     */
    private void showDirPopup() {
        if (dirPopup != null && dirPopup.isShowing()) {
            dirPopup.dismiss();
            return;
        }
        if (dirPopup != null) {
            dirPopup.showAsDropDown(bottomLayout);
            // The window is dimmed to 40% while the popup is up; the dismiss listener below
            // restores full alpha.
            WindowAlpha.setAlpha(this, 0.4f);
            return;
        }
        View outerView = getLayoutInflater().inflate(R.layout.zxm_popupwindow_picker_dir, null);
        final ListView listView = (ListView) outerView.findViewById(R.id.listview);
        final DirectoryAdapter adapter = new DirectoryAdapter(this, imageDirs, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on the already selected directory only closes the popup.
                int currentPosition = adapter.getSelectedPosition();
                if (currentPosition == position) {
                    dirPopup.dismiss();
                    return;
                }
                // Row 0 is the synthetic "all pictures" entry; the empty path makes loadImages run
                // the unfiltered query.
                if (position == 0) {
                    loadImages("");
                    dirNameView.setText(R.string.all_pictures);
                } else {
                    DirectoryInfo directory = imageDirs.get(position);
                    loadImages(directory.getPath());
                    dirNameView.setText(directory.getName());
                }
                // Only rows currently on screen exist as children of the list, and child index
                // equals adapter position minus the first visible position, so the old check mark
                // is cleared only when that row is visible.
                int visibleFirst = listView.getFirstVisiblePosition();
                int visibleLast = listView.getLastVisiblePosition();
                if (currentPosition >= visibleFirst && currentPosition <= visibleLast) {
                    parent.getChildAt(currentPosition - visibleFirst).findViewById(R.id.is_checked).setVisibility(View.GONE);
                }
                adapter.setSelectedPosition(position);
                // The clicked row is visible, so its child index is always in range.
                parent.getChildAt(position - visibleFirst).findViewById(R.id.is_checked).setVisibility(View.VISIBLE);
                // Dismissal waits 100 ms so the new check mark is drawn before the popup closes.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dirPopup.dismiss();
                    }
                }, 100);
            }
        });
        // The popup is sized to its rows but capped at 70% of the screen: 10 rows of 60 px give
        // 600 px, while on a 1920 px screen the cap is 1344 px.
        int rowsHeight = (int) (imageDirs.size() * getResources().getDimension(R.dimen.picker_dir_item_height));
        int contentHeight = Math.min(rowsHeight, (int) (ScreenUtil.getScreenHeight(this) * 0.7));
        dirPopup = new PopupWindow(outerView, ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
        // An empty background drawable together with focusable lets a touch outside the popup
        // dismiss it.
        dirPopup.setBackgroundDrawable(new BitmapDrawable());
        dirPopup.setFocusable(true);
        dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowAlpha.setAlpha(SelectImgActivity.this, 1f);
            }
        });
        dirPopup.setAnimationStyle(R.style.popwindow_anim_style);
        dirPopup.showAsDropDown(bottomLayout);
        WindowAlpha.setAlpha(this, 0.4f);
    }

    public void onClick_back(View view) {
        finish();
    }

    /**
     * The selected list is passed as both the selection and the list to page through, so the
     * preview shows only the chosen images; the result returns under request code 10005.
     */
    public void onClick_preview(View view) {
        startActivityForResult(new Intent(this, PreviewImgActivity.class)
                .putExtra("img_selected_list", selectedImages)
                .putExtra("img_all_list", selectedImages)
                .putExtra("max_selected_count", maxCount), 10005);
    }

    public void onClick_ok(View view) {
        Intent intent = new Intent();
        intent.putExtra("img_selected_list", selectedImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent result) {
        super.onActivityResult(reqCode, resCode, result);
        // The list is emptied and refilled rather than replaced so the list object given to
        // ImageSelectAdapter keeps its identity.
        if (reqCode == 10005 && resCode == RESULT_OK) {
            selectedImages.clear();
            selectedImages.addAll((ArrayList<String>) result.getSerializableExtra("img_selected_list"));
            imageAdapter.notifyDataSetChanged();
            sendBroadcast(new Intent("img_selected_status_change"));
        }
    }

    /**
     * An empty result only shows a toast and leaves the grid as it is.
     */
    protected void refreshImageList() {
        if (imagePaths.size() == 0) {
            Toast.makeText(this, R.string.no_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Message 1 means a loader thread finished, with the paths it found. It is handled on the main
     * thread, so the dialog, the adapter and its list can be touched here.
     */
    private Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                progressDialog.dismiss();
                imagePaths.addAll((List<String>) msg.obj);
                refreshImageList();
            }
        }

    };

    private void initViews() {
        submitButton = (Button) findViewById(R.id.submit);
        previewView = (TextView) findViewById(R.id.preview);
        bottomLayout = findViewById(R.id.bottom_layout);
        gridView = (GridView) findViewById(R.id.gridview);
        imageAdapter = new ImageSelectAdapter(this, imagePaths, maxCount, selectedImages);
        gridView.setAdapter(imageAdapter);
        dirNameView = (TextView) findViewById(R.id.dir_name);
    }

    /**
     * The grid is emptied before the query starts, so it shows nothing while the progress dialog
     * is up.
     */
    private void loadImages(final String path) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.report_unavailable_sdcard, Toast.LENGTH_SHORT).show();
            return;
        }
        imagePaths.clear();
        imageAdapter.notifyDataSetChanged();
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        new Thread() {
            @Override
            public void run() {
                List<String> found = new ArrayList<>();
                // The empty path means all pictures, filtered to files of at least 10240 bytes;
                // otherwise the path becomes a LIKE prefix, which also matches subdirectories and
                // sibling directories sharing the prefix.
                boolean selectAll = path.isEmpty();
                String selection = selectAll ? " ( _size>=10240 )" : " ( _data like ? )";
                selection += " and " + " ( mime_type=? or mime_type=? )";
                String[] selectionArgs = selectAll
                        ? new String[]{"image/jpeg", "image/png"}
                        : new String[]{path + "%", "image/jpeg", "image/png"};
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                        selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // With path "/sdcard/DCIM" (12 chars), "/sdcard/DCIM/a.jpg" has its last
                        // slash at index 12 and is kept, while "/sdcard/DCIM/Camera/b.jpg" has it
                        // at 19 and is dropped.
                        String pathFound = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // keep only images lying directly in the chosen directory
                        if (selectAll || pathFound.lastIndexOf("/") == path.length()) {
                            found.add(pathFound);
                        }
                    }
                    cursor.close();
                }
                // The list is handed to the main thread as message 1, where loadHandler appends it
                // to imagePaths.
                loadHandler.obtainMessage(1, found).sendToTarget();
            }
        }.start();
    }

    private void loadAllImages() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.report_unavailable_sdcard, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        new Thread() {
            @Override
            public void run() {
                List<String> found = new ArrayList<>();
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                        " ( _size>=10240 ) and ( mime_type=? or mime_type=? ) ", new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    // Directories are recorded once each; the first image met in a directory is
                    // its newest, since rows arrive by modification date descending.
                    Set<String> dirPaths = new HashSet<>();
                    while (cursor.moveToNext()) {
                        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        found.add(imagePath);
                        File parentFile = new File(imagePath).getParentFile();
                        // Directories whose listing fails are skipped, which keeps the later
                        // list(filter) call from returning null.
                        if (parentFile != null && parentFile.list() != null) {
                            String dirPath = parentFile.getAbsolutePath();
                            if (dirPaths.contains(dirPath))
                                continue;
                            else dirPaths.add(dirPath);
                            DirectoryInfo directory = new DirectoryInfo();
                            directory.setPath(dirPath);
                            directory.setFirstImagePath(imagePath);
                            // The count comes from the files on disk with a lowercase .png, .jpeg
                            // or .jpg ending, not from the query rows, so it ignores the size
                            // filter.
                            directory.setImageCount(parentFile.list(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return filename.endsWith(".png") || filename.endsWith(".jpeg") || filename.endsWith(".jpg");
                                }
                            }).length);
                            imageDirs.add(directory);
                        }
                    }
                    // The synthetic entry is put at index 0 with count -1 and the newest image as
                    // cover; with no images there is no such entry.
                    if (!found.isEmpty()) {
                        DirectoryInfo fakeDir = new DirectoryInfo();
                        fakeDir.setPath("/" + getString(R.string.all_pictures));
                        fakeDir.setImageCount(-1);
                        fakeDir.setFirstImagePath(found.get(0));
                        imageDirs.add(0, fakeDir);
                    }
                    cursor.close();
                }
                loadHandler.obtainMessage(1, found).sendToTarget();
            }
        }.start();
    }

}
