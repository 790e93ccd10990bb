/*
 * Full-screen preview of a list of image paths that lets the user tick or untick each one and
 * returns the resulting selection. onCreate reads the paths, the current selection and the limit
 * from the launching intent, then builds a ViewPager whose pages are ZoomImageView instances
 * loaded through ImageLoader. A page-change listener keeps currentIndex, the "n/total" title and
 * the checkbox in step with the visible page, and the check handler edits selectedImages against
 * that index. onClick_ok hands the edited list back as the "img_selected_list" result extra.
 */
package zxm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import java.util.ArrayList;
import java.util.List;

import zxm.func.imagepicker.ImageLoader;
import zxm.view.ZoomImageView;

public class PreviewImgActivity extends Activity {

    private ViewPager viewPager;
    private TextView titleView;
    private Button submitButton;
    private CheckBox checkBox;
    private int maxCount;
    /**
     * Views are cached by position; destroyItem only detaches a view from the pager, so a page
     * that scrolls back into range is re-added from this list instead of being decoded again.
     */
    private List<ZoomImageView> pageViews = new ArrayList<>();
    private ArrayList<String> selectedImages = new ArrayList<>();
    private List<String> allImages;
    /**
     * Index of the visible page in allImages; it starts at 0, which matches the first page the
     * pager shows.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxm_activity_preview_img);
        // A missing extra gives 0, which only feeds the counter text on the submit button.
        maxCount = getIntent().getIntExtra("max_selected_count", 0);
        selectedImages = (ArrayList<String>) getIntent().getSerializableExtra("img_selected_list");
        allImages = (ArrayList<String>) getIntent().getSerializableExtra("img_all_list");
        initViews();
    }

    public void onClick_back(View view) {
        finish();
    }

    /**
     * Bound to the checkbox and possibly to other views; when the checkbox itself is clicked it
     * has already toggled, so only other views flip it here before the selection is updated from
     * its new state.
     */
    public void onClick_checkImg(View view) {
        if (!(view instanceof CheckBox)) {
            checkBox.setChecked(!checkBox.isChecked());
        }
        if (checkBox.isChecked()) {
            selectedImages.add(allImages.get(currentIndex));
        } else {
            selectedImages.remove(allImages.get(currentIndex));
        }
        // The complete label is filled with the selected count and the limit, for example 2 and 9.
        submitButton.setText(String.format(getString(R.string.complete), selectedImages.size(), maxCount));
    }

    public void onClick_ok(View view) {
        Intent intent = new Intent();
        intent.putExtra("img_selected_list", selectedImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setText(String.format(getString(R.string.complete), selectedImages.size(), maxCount));
        titleView = (TextView) findViewById(R.id.title);
        // The title starts at page one; onPageSelected rewrites it for later pages.
        titleView.setText("1/" + allImages.size());
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        // allImages must hold at least one path, or get(0) throws.
        checkBox.setChecked(selectedImages.contains(allImages.get(0)));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return allImages.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A slot is filled only on the first visit; later visits reuse the cached view.
                if (position >= pageViews.size() || pageViews.get(position) == null) {
                    ZoomImageView imageView = new ZoomImageView(PreviewImgActivity.this);
                    ImageLoader.getInstance().displayImage(allImages.get(position), imageView);
                    pageViews.add(position, imageView);
                }
                ZoomImageView imageView = pageViews.get(position);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the view itself as the page key, so identity comparison
                // is enough.
                return arg0 == arg1;
            }

        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Positions are zero-based, so position 2 of 5 images shows "3/5".
                titleView.setText((position + 1) + "/" + allImages.size());
                checkBox.setChecked(selectedImages.contains(allImages.get(position)));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

}
