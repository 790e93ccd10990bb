/*
 * Tests the group list adapter: how it binds a row, and its name-or-alias filter. group() builds
 * rows by hand without an alias. served() fetches each group's row the way the backend serves it,
 * through HttpGetTask, with a handler on the main looper collecting the replies. names() runs the
 * filter, waits for it to publish, and reads group_name from each item that is left.
 */
package com.obmetra.adapter;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.update.HttpGetTask;
import backend.State;
import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GroupAdapterTest extends AppTest {

    private static JSONObject group(String id, String name, int total, String join) {
        // fastjson accepts the unquoted keys and single quotes; a join of "1" marks a joined group
        // and "0" one not joined.
        return JSONObject.parseObject("{group_id:'" + id + "',group_name:'" + name + "',total:" + total + ",join:'" + join + "'}");
    }

    /** The rows of these groups as the backend replacement serves them (getGroup.html, as ImManager asks). */
    private static List<JSONObject> served(State.Group... groups) {
        List<JSONObject> rows = new ArrayList<>();
        // The handler runs on the main looper, so the rows list is only changed on that thread;
        // each message body is a response whose data array's first element is the group row.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                rows.add(JSONObject.parseObject(msg.obj.toString()).getJSONArray("data").getJSONObject(0));
            }
        };
        // run() is called directly, one request per group; the loop waits until every reply has
        // been added, and the rows appear in the order the replies arrive.
        for (State.Group g : groups) new HttpGetTask("http://im.vehicle-service.example/getGroup.html", "?id=" + g.id, handler).run();
        waitFor(() -> rows.size() == groups.length);
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(GroupAdapter adapter, String filter) {
        boolean[] done = {false};
        // Filtering runs asynchronously, and the listener only signals that results were
        // published; the count passed to it is not used.
        adapter.getFilter().filter(filter, count -> done[0] = true);
        waitFor(() -> done[0]);
        List<String> names = new ArrayList<>();
        // getCount and getItem reflect the filtered list, not the original one.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((JSONObject) adapter.getItem(i)).getString("group_name"));
        return names;
    }

    @Test
    public void bindsGroupRowsAndFiltersByNameOrAlias() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<JSONObject> groups = new ArrayList<>();
        groups.add(group("7", "郑州司机群", 36, "1"));
        groups.add(group("8", "洛阳货运群", 12, "0"));
        GroupAdapter adapter = new GroupAdapter(app, groups, R.layout.ds_item_group);
        ListView list = new ListView(app);
        list.setAdapter(adapter);

        // Row 0 (join "1") gets a "聊天" button with ds_btn_selector_4, and row 1 (join "0") gets
        // "加入" with ds_btn_selector.
        View joined = adapter.getView(0, null, list), other = adapter.getView(1, null, list);
        assertEquals("郑州司机群", text(joined, R.id.name));
        // A total of 36 is shown as "36人".
        assertEquals("36人", text(joined, R.id.num));
        Button chat = joined.findViewById(R.id.login), join = other.findViewById(R.id.login);
        assertEquals("聊天", chat.getText().toString());
        assertEquals("加入", join.getText().toString());
        // The chat button's tag is a Bundle carrying the group id and name under the rong_group_id
        // and rong_group_name keys.
        assertEquals("7", ((Bundle) chat.getTag()).getString("rong_group_id"));
        assertEquals("郑州司机群", ((Bundle) chat.getTag()).getString("rong_group_name"));
        assertEquals(R.drawable.ds_btn_selector_4, shadowOf(chat.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ds_btn_selector, shadowOf(join.getBackground()).getCreatedFromResId());

        // Hand-built rows have no alias, so only a name match counts: "洛阳" keeps 洛阳货运群 alone.
        assertEquals(List.of("洛阳货运群"), names(adapter, "洛阳")); // rows without an alias

        // Served rows carry the aliases lyhy and kfcy, and these rows now go through the filter.
        adapter = new GroupAdapter(app, served(State.addGroup("洛阳货运群", "lyhy", "13800000001"),
                State.addGroup("开封车友群", "kfcy", "13800000001")), R.layout.ds_item_group);
        assertEquals(List.of("洛阳货运群"), names(adapter, "洛阳"));
        // "KF" matches the alias kfcy, so the alias match ignores case.
        assertEquals(List.of("开封车友群"), names(adapter, "KF"));
        assertEquals(List.of(), names(adapter, "武汉"));
        // An empty filter keeps every row, in its original order.
        assertEquals(List.of("洛阳货运群", "开封车友群"), names(adapter, ""));
    }
}
