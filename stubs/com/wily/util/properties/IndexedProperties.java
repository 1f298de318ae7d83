/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.properties;

import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The agent's properties; setting a hot property applies its new value at once. */
public class IndexedProperties {
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private final List<IntegerConfigurationProperty> hotProperties = new CopyOnWriteArrayList<IntegerConfigurationProperty>();

    public IndexedProperties(Properties initial) {
        for (String key : initial.stringPropertyNames()) {
            values.put(key, initial.getProperty(key));
        }
    }

    public String getProperty(String key) {
        return values.get(key);
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(values.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public void setProperty(String key, String value) {
        values.put(key, value);
        for (IntegerConfigurationProperty property : hotProperties) {
            if (property.getName().equals(key)) {
                property.apply(this);
            }
        }
    }

    public void addHotProperty(IntegerConfigurationProperty property) {
        hotProperties.add(property);
    }
}
