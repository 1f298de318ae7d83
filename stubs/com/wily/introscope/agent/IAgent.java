/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Locale;

public interface IAgent {
    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    IndexedProperties IAgent_getIndexedProperties();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    ConfigurationManager IAgent_getConfigurationManager();

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    Module IAgent_getModule();

    Locale IAgent_getStringLocalizer();
}
