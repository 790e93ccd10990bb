/*
 * Adapter that shows a list of DirectoryInfo rows, each with a cover image, name, image count and
 * a check mark. The check mark appears only on the row whose position equals selectedPosition.
 * Covers start as a placeholder and are then loaded through the shared ImageLoader.
 */
package zxm.func.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import java.util.List;

/**
 * 图片目录列表适配器
 */

public class DirectoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<DirectoryInfo> directories;
    /**
     * A value outside the list range shows no check mark on any row.
     */
    private int selectedPosition;   // 记录选中项

    public DirectoryAdapter(Context context, List<DirectoryInfo> directories, int selectedPosition) {
        this.context = context;
        // The list is kept by reference, and getCount and getView read it at call time.
        this.directories = directories;
        this.selectedPosition = selectedPosition;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Visible rows are not redrawn here; the caller has to refresh the list, for example with
        // notifyDataSetChanged.
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return this.directories.size();
    }

    @Override
    public Object getItem(int position) {
        return this.directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when there is no view to recycle; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.zxm_popupwindow_picker_dir_item,
                    parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.dir_first_image);
            holder.checkIcon = (ImageView) convertView
                    .findViewById(R.id.is_checked);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.dir_name);
            holder.countText = (TextView) convertView
                    .findViewById(R.id.dir_img_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 获取当前目录信息
        DirectoryInfo directory = this.directories.get(position);

        // 加载目录封面
        holder.thumbnail.setImageResource(R.drawable.zxm_ic_7_no_img_available);
        // The placeholder set just before this line stops a recycled row from showing the previous
        // directory's cover. displayImage tags the view with the path, so a late result for an
        // older path is dropped.
        ImageLoader.getInstance()
                .displayImage(directory.getFirstImagePath(), holder.thumbnail);

        // 显示目录名称
        holder.nameText.setText(directory.getName());

        // 显示目录下图片数量
        if (directory.getImageCount() != -1)
            holder.countText.setText(
                    directory.getImageCount()
                            + context.getString(R.string.piece));
        else
            holder.countText.setText("");

        // 当前一项为选中状态则显示对号
        if (this.selectedPosition == position) {
            // Visibility is set in both branches because a recycled row keeps whatever it was last
            // given.
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Stored as the row's tag so that rebinding skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView thumbnail;
        ImageView checkIcon;
        TextView nameText;
        TextView countText;
    }

}
