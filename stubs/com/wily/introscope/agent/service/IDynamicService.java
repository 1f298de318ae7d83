/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/** A service of an extension, started and stopped by the agent. */
public interface IDynamicService {
    int IAgentService_getServiceVersion();

    @SuppressWarnings("rawtypes")
    void IAgentService_startService(IAgent agent, Map properties);

    void IAgentService_stopService(IAgent agent);
}
