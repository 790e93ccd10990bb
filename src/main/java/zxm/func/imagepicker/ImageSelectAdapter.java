/*
 * Grid adapter that shows image paths and toggles each one in a caller-owned selection list when
 * tapped, refusing to go past maxCount. Each change in selection sends a broadcast with the action
 * "img_selected_status_change" and no extras, so receivers must reread the list. Images load
 * through the ImageLoader singleton, whose thread count and order come from whichever getInstance
 * call runs first.
 */
package zxm.func.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrora.myandroidutil.R;

import java.util.ArrayList;
import java.util.List;

import app.util.ScreenUtil;

/** 
 * 图片选择器图片列表
 */
public class ImageSelectAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	private List<String> paths;                 // 图片路径
	/**
	 * The caller's list, changed in place, so the caller sees the selections directly.
	 */
	private ArrayList<String> selectedPaths;    // 选中的图片路径列表
	/**
	 * Example: a 1080 px screen with 3 columns gives 360 px.
	 */
	private final int itemSize;                 // 显示的一项图片的大小
	private int maxCount;

	public ImageSelectAdapter(Context context, List<String> paths,
							  int maxCount, ArrayList<String> selectedPaths) {
		this.context = context;
		this.selectedPaths = selectedPaths;
		this.paths = paths;
		this.maxCount = maxCount;
		this.inflater = LayoutInflater.from(context);

		// 实际显示一项的大小等于屏幕宽度除以列数
		itemSize = ScreenUtil.getScreenWidth(this.context) / this.context
				.getResources().getInteger(R.integer.gridview_columns_count);
	}

	@Override
	public int getCount() {
		return this.paths.size();
	}

	@Override
	public Object getItem(int position) {
		return this.paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(
					R.layout.zxm_gridview_item_load_img,
					parent, false);
			viewHolder = new GridViewHolder();
            // 设置一项的宽高
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.id_item_image);
			// Before layout, ImageLoader finds width 0 and MATCH_PARENT in the params, so it reads
			// this max width by reflection and decodes at about item size.
			viewHolder.image.setMaxWidth(this.itemSize);
			viewHolder.image.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, this.itemSize));
			viewHolder.checkBox = (ImageButton) convertView
					.findViewById(R.id.id_item_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GridViewHolder) convertView.getTag();
		}

		// Every bind resets the image, checkbox and filter to the unselected look, because a
		// recycled view carries its previous state; the check near the end then applies the
		// selected look.
		viewHolder.image.setImageResource(R.drawable.zxm_ic_7_no_img_available);
		viewHolder.checkBox
				.setImageResource(R.drawable.zxm_ic_3_checkbox_1_uncheck);
		viewHolder.image.setColorFilter(null);

		// set image
		final String path = this.paths.get(position);
		// The arguments take effect only if this call creates the loader.
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).displayImage(path, viewHolder.image);

        // 点击阴影效果
        final GridViewHolder holder = viewHolder;
		// The listener is replaced on each bind so it captures this row's path and holder.
		viewHolder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// has check to uncheck
				if (selectedPaths.contains(path)) {
					selectedPaths.remove(path);
					holder.checkBox
							.setImageResource(R.drawable.zxm_ic_3_checkbox_1_uncheck);
					holder.image.setColorFilter(null);

                    context.sendBroadcast(new Intent("img_selected_status_change"));
				} else {
					// At the cap, a toast shows the limit and nothing changes.
					if (maxCount <= selectedPaths.size()) {
						Toast.makeText(context, String.format(
                                        context.getString(R.string.max_upload_pictures_count), maxCount),
                                Toast.LENGTH_LONG).show();
					} else {
						selectedPaths.add(path);
						holder.image.setColorFilter(
								Color.parseColor("#77000000"));
						holder.checkBox
								.setImageResource(R.drawable.zxm_ic_3_checkbox_1_check);

                        context.sendBroadcast(new Intent("img_selected_status_change"));
					}
				}

			}
		});

        // 判断是否选中
		if (this.selectedPaths.contains(path)) {
			viewHolder.image.setColorFilter(Color.parseColor("#77000000"));
			viewHolder.checkBox
					.setImageResource(R.drawable.zxm_ic_3_checkbox_1_check);
		}

		return convertView;
	}

	private class GridViewHolder {
		ImageView image;
		ImageButton checkBox;
	}
}
