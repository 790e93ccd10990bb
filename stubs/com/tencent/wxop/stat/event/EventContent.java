// Stand-in for the Tencent stat SDK's EventContent: what a custom event reports.
package com.tencent.wxop.stat.event;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventContent {
    public String eventId;
    public JSONObject keyValues;
    public JSONArray arrayContent;
}
