/*
 * Reads a flat XML document into a map from each second-level element name to its trimmed text.
 * The root element's name and attributes are ignored.
 */
package app.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class XmlParser {

    /** Maps each direct child &lt;tag&gt;value&lt;/tag&gt; of the root element to its text. */
    public static HashMap<String, String> parseToMap(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        HashMap<String, String> map = new HashMap<String, String>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Depth 2 is a direct child of the root. nextText needs that child to hold only text,
            // and a repeated name keeps its last value.
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                String name = parser.getName();
                map.put(name, parser.nextText().trim());
            }
            event = parser.next();
        }
        return map;
    }
}
