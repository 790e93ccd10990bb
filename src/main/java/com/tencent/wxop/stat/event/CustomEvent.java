/*
 * Represents a custom statistics event and writes it as JSON: the event id goes under "ei", a
 * positive duration under "du", and either the array content under "ar" or the key/value content,
 * merged with properties looked up by the event id, under "kv".
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.wxop.stat.PropertiesReader;
import com.tencent.wxop.stat.StatSettings;

public class CustomEvent extends StatEvent
{
  protected EventContent content = new EventContent();

  /**
   * -1 marks no duration; fillJson writes "du" only when the value is above zero.
   */
  private long duration = -1L;

  public CustomEvent(Context context, int id, String eventId, StatSettings settings)
  {
    super(context, id, settings);
    this.content.eventId = eventId;
  }

  // Adds the properties configured for this event id to the key/value content
  private void mergeProperties()
  {
    if (this.content.eventId == null)
    {
      return;
    }
    Properties properties = PropertiesReader.getProperties(this.content.eventId);
    if ((properties == null) || (properties.size() <= 0))
    {
      return;
    }
    // With no key/values yet, the properties become the whole content; otherwise each property is
    // put in, replacing any existing key of the same name.
    if ((this.content.keyValues == null) || (this.content.keyValues.length() == 0))
    {
      this.content.keyValues = new JSONObject(properties);
      return;
    }
    for (Map.Entry<Object, Object> entry : properties.entrySet())
    {
      try
      {
        this.content.keyValues.put(entry.getKey().toString(), entry.getValue());
      }
      catch (JSONException e)
      {
        // A failed put is printed and skipped, so the remaining properties are still merged.
        e.printStackTrace();
      }
    }
  }

  public EventContent getContent()
  {
    return this.content;
  }

  @Override
  public boolean fillJson(JSONObject json)
    throws JSONException
  {
    json.put("ei", this.content.eventId);
    if (this.duration > 0L)
    {
      json.put("du", this.duration);
    }
    // Array content takes precedence: when it is set, neither the key/values nor the properties
    // are written.
    if (this.content.arrayContent == null)
    {
      mergeProperties();
      json.put("kv", this.content.keyValues);
    }
    else
    {
      json.put("ar", this.content.arrayContent);
    }
    return true;
  }

  @Override
  public EventType getType()
  {
    return EventType.CUSTOM;
  }
}
