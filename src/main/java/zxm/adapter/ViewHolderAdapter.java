package zxm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import zxm.adapter.holder.ViewHolder;

/**
 * Base list adapter over a caller-owned List that recycles item views through ViewHolder; a
 * subclass supplies only convert to bind one item into its holder's views.
 */
public abstract class ViewHolderAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> items;
    private int layoutRes;

    public ViewHolderAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        // The list is kept by reference, so changes made by the caller appear after
        // notifyDataSetChanged.
        this.items = items;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView brings back the holder stored in its tag; otherwise a fresh
        // layout is inflated.
        ViewHolder holder = ViewHolder.obtain(context, layoutRes, position, convertView);
        convert(holder, items.get(position));
        return holder.getItemView();
    }

    public abstract void convert(ViewHolder holder, T item);

}
