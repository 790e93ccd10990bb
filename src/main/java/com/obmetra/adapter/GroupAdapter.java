/*
 * Binds group rows (name, member count, joined state) and filters them by typed text. The list
 * passed in doubles as the displayed list: the first getFilter call copies it into allItems, and
 * each filter pass rebuilds the displayed list in place from that copy. The row button carries the
 * group id and name as a Bundle tag, or an empty string when there is no id, for click handling
 * done elsewhere.
 */
package com.obmetra.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;

import java.util.ArrayList;
import java.util.List;

import zxm.adapter.ViewHolderAdapter;
import zxm.adapter.holder.ViewHolder;

public class GroupAdapter extends ViewHolderAdapter<JSONObject> implements Filterable{
    
    private Context context = null;
    private GroupFilter                       filter;
    /**
     * The same list object given to the superclass, so changing it in place changes what the
     * adapter shows.
     */
    private List<JSONObject>                  displayedItems;
    /**
     * Full copy of the groups, taken on the first getFilter call; later additions to the data list
     * are not in it.
     */
    private List<JSONObject>                  allItems     = new ArrayList<JSONObject>();

    public GroupAdapter(Context context, List<JSONObject> dataList, int layoutId) {
        
        super(context, dataList, layoutId);
        
        this.context = context;
        this.displayedItems = dataList;
    }

    @Override
    public void convert(ViewHolder holder, JSONObject item) {
        
        TextView nameView = (TextView)holder.findView(R.id.name);
        String name = item.getString("group_name");
        if (name != null) {
            
            nameView.setText(name);
            
        }else {
            
            nameView.setText("");
        }
        
        TextView numView = (TextView)holder.findView(R.id.num);
        String num = item.getString("total");
        if (num != null) {
            
            // Shows the count followed by the R.string.ren suffix.
            numView.setText(num + context.getString(R.string.ren));
            
        }else {
            
            numView.setText("");
        }
        
        Button buttonView = (Button)holder.findView(R.id.login);
        String id = item.getString("group_id");
        String joined = item.getString("join");
        if (id != null) {
            
            Bundle bundle = new Bundle();
            bundle.putString("rong_group_id", id);
            bundle.putString("rong_group_name", name);
            // The tag pairs the id with the group name; the name may be null if the row has none.
            buttonView.setTag(bundle);
            
        } else {
            
            buttonView.setTag("");
        }
        
        // Only "1" counts as joined and shows the chat style; any other value, or none, shows the
        // join style.
        if (joined != null && "1".equals(joined)) {
            
            buttonView.setText(R.string.chat);
            buttonView.setBackgroundResource(R.drawable.ds_btn_selector_4);
            
        } else {
            
            buttonView.setText(R.string.join);
            buttonView.setBackgroundResource(R.drawable.ds_btn_selector);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Filled only once, when the filter is first created, so that it holds the unfiltered
            // rows.
            allItems.addAll(displayedItems);
            filter = new GroupFilter();
        }
        return filter;
    }
    
    private class GroupFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            
            // Empty input restores the full copy.
            if (TextUtils.isEmpty(prefix)) {
                synchronized (this) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
                
            } else {
                List<JSONObject> resultList = new ArrayList<>();
                for(JSONObject group : allItems) {
                    // The name matches if it contains the input anywhere, case-sensitively, while
                    // the alias must start with it, ignoring case; for example, input "ab" matches
                    // alias "ABC" but not "xab".
                    String alias = group.getString("alias");
                    String name = group.getString("group_name");
                    // Match on the group name or on the alias prefix, ignoring case; a missing one matches nothing
                    if ((name != null && name.contains(prefix)) || (alias != null && alias.length() >= prefix.length() && alias.substring(0, prefix.length()).equalsIgnoreCase(prefix.toString()))) {
                        resultList.add(group);
                    }
                }
                synchronized (this) {
                    results.values = resultList;
                    results.count = resultList.size();
                }
            }
            
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shared list is emptied and refilled from the results, which for empty input is
            // the full copy.
            displayedItems.clear();
            displayedItems.addAll((List<JSONObject>) results.values);
            if (displayedItems == null)
                return;
            // A non-empty result redraws the rows; an empty one marks the data as invalidated.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
        
    }
}
