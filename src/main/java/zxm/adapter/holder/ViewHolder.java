package zxm.adapter.holder;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Wraps one inflated list-item view, stores itself in the view's tag so a recycled view yields the
 * same holder, and caches child views by id so each findViewById lookup happens once per item
 * view.
 */
public class ViewHolder {

    private int position;
    private View itemView;
    private SparseArray<View> views = new SparseArray<>();

    public ViewHolder(Context context, int layoutRes, int position) {
        this.position = position;
        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // a parent.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);
        itemView.setTag(this);
    }

    public static ViewHolder obtain(Context context, int layoutRes, int position, View convertView) {
        if (convertView == null) {
            return new ViewHolder(context, layoutRes, position);
        } else { // Get the holder instance stored in the item view's tag
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A recycled holder gets the new position, since the same view now shows another row.
            holder.position = position;
            return holder;
        }
    }

    public View getItemView() {
        return itemView;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The return type is inferred at the call site and cast unchecked, so asking for the wrong
     * view type fails with a ClassCastException where the result is used.
     */
    public <T extends View> T findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

}
