/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

public class ConfigurationManager {
    private final IndexedProperties properties;

    public ConfigurationManager(IndexedProperties properties) {
        this.properties = properties;
    }

    /** Registers the property; with applyNow, its current value, or its default, is applied at once. */
    public void add(IntegerConfigurationProperty property, boolean applyNow) {
        if (property.isHot()) {
            properties.addHotProperty(property);
        }
        if (applyNow) {
            property.apply(properties);
        }
    }
}
