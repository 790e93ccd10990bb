// Stand-in for the Tencent stat SDK's PropertiesReader: reads -Dstubs.stat.properties.
package com.tencent.wxop.stat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class PropertiesReader {
    // Keys "<eventId>.<name>" of the file (default stubs/stat.properties); null when it cannot be read.
    public static Properties getProperties(String eventId) {
        Properties all = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(
                System.getProperty("stubs.stat.properties", "stubs/stat.properties")), "UTF-8")) {
            all.load(reader);
        } catch (IOException e) {
            return null;
        }
        Properties properties = new Properties();
        String prefix = eventId + ".";
        for (String key : all.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                properties.setProperty(key.substring(prefix.length()), all.getProperty(key));
            }
        }
        return properties;
    }
}
