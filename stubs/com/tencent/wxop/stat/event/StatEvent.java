// Stand-in for the Tencent stat SDK's StatEvent: the base of the events the app defines.
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatSettings;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatEvent {
    protected final Context context;
    protected final int id;
    protected final StatSettings settings;

    public StatEvent(Context context, int id, StatSettings settings) {
        this.context = context;
        this.id = id;
        this.settings = settings;
    }

    public abstract boolean fillJson(JSONObject json) throws JSONException;

    public abstract EventType getType();
}
