/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;

import java.util.Locale;

/** An integer agent property; subclasses take each value applied in set. */
public class IntegerConfigurationProperty {
    private final String name;
    private final int defaultValue;
    private final String description;
    private final boolean hot;
    private final boolean logChanges;
    private final IModuleFeedbackChannel feedback;
    private final Module module;

    public IntegerConfigurationProperty(String name, int defaultValue, String description, String units,
            boolean hot, boolean logChanges, IModuleFeedbackChannel feedback, Module module, Locale localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.description = description;
        this.hot = hot;
        this.logChanges = logChanges;
        this.feedback = feedback;
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public boolean isHot() {
        return hot;
    }

    public void set(Object newValue) {
    }

    public void apply(IndexedProperties properties) {
        int value = properties.getIntProperty(name, defaultValue);
        if (logChanges) {
            feedback.info("[" + module + "] " + description + ": " + name + "=" + value);
        }
        set(Integer.valueOf(value));
    }
}
