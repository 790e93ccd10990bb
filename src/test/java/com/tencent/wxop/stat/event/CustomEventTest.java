/*
 * Checks the JSON that CustomEvent writes: the event id as ei, then either the caller's key values
 * merged with that event's configured properties under kv, or the array content under ar. The
 * configured properties come from a file named by a system property. configure writes such a file
 * before each test, with every key prefixed by an event id, and unconfigure removes the property
 * afterwards.
 */
package com.tencent.wxop.stat.event;

import com.tencent.wxop.stat.StatSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testsupport.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CustomEventTest extends AppTest {

    @Before
    public void configure() throws Exception {
        File file = File.createTempFile("stat", ".properties");
        file.deleteOnExit();
        // Only keys that start with the event id and a dot apply to that event, with the prefix
        // dropped: pay.channel becomes channel for the pay event, which ignores share.to.
        Files.write(file.toPath(), "pay.channel=wx\npay.item=configured\nshare.to=qq\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.stat.properties", file.getPath());
    }

    @After
    public void unconfigure() {
        System.clearProperty("stubs.stat.properties");
    }

    private static CustomEvent event(String eventId) {
        return new CustomEvent(RuntimeEnvironment.getApplication(), 7, eventId, new StatSettings());
    }

    @Test
    public void keyValuesMergeWithConfiguredPropertiesOfTheirEvent() throws Exception {
        CustomEvent event = event("pay");
        // The caller sets item to coal, yet the assertions expect configured: a configured value
        // wins over the caller's for the same key, while count, present only among the caller's
        // values, is kept.
        event.getContent().keyValues = new JSONObject().put("item", "coal").put("count", 3);
        JSONObject json = new JSONObject();

        assertTrue(event.fillJson(json));
        assertEquals(EventType.CUSTOM, event.getType());
        assertEquals("pay", json.getString("ei"));
        JSONObject kv = json.getJSONObject("kv");
        assertEquals("wx", kv.getString("channel"));
        assertEquals("configured", kv.getString("item"));
        assertEquals(3, kv.getInt("count"));
        assertFalse(kv.has("to"));
        // Neither du nor ar is written for an event that carries only key values.
        assertFalse(json.has("du"));
        assertFalse(json.has("ar"));
    }

    @Test
    public void withoutCallerValuesThePropertiesAreTheKeyValues() throws Exception {
        JSONObject json = new JSONObject();
        event("share").fillJson(json);
        // With no caller values, kv holds just the share event's configured property.
        assertEquals("{\"to\":\"qq\"}", json.getJSONObject("kv").toString());
    }

    @Test
    public void arrayContentIsSentInsteadOfKeyValues() throws Exception {
        CustomEvent event = event("pay");
        event.getContent().keyValues = new JSONObject().put("item", "coal");
        // Once arrayContent is set, ar is written and kv is left out, even though keyValues is set
        // too.
        event.getContent().arrayContent = new JSONArray().put("a").put("b");
        JSONObject json = new JSONObject();
        event.fillJson(json);
        assertEquals("[\"a\",\"b\"]", json.getJSONArray("ar").toString());
        assertFalse(json.has("kv"));
    }

    @Test
    public void unreadablePropertiesLeaveCallerValuesAlone() throws Exception {
        // fillJson does not throw on a properties path it cannot read, and the caller's values are
        // sent unchanged.
        System.setProperty("stubs.stat.properties", "/nonexistent/stat.properties");
        CustomEvent event = event("pay");
        event.getContent().keyValues = new JSONObject().put("item", "coal");
        JSONObject json = new JSONObject();
        event.fillJson(json);
        assertEquals("{\"item\":\"coal\"}", json.getJSONObject("kv").toString());

        // A fresh event with neither caller values nor readable properties writes no kv at all.
        JSONObject empty = new JSONObject();
        event("pay").fillJson(empty);
        assertFalse(empty.has("kv"));
    }
}
