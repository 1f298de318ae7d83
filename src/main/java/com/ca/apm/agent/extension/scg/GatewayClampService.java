/*
 * Agent service whose start initializes GatewayClampConfiguration, which registers the route clamp
 * property and obtains its node counter. Stopping the service only writes a log line.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

public class GatewayClampService implements IDynamicService {

    public static final IModuleFeedbackChannel log = Utils.getLogger();

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * Works whether it runs before or after the formatters first call init, because init sets
     * things up only once.
     */
    @Override
    public void IAgentService_startService(IAgent iAgent, Map map) {
        log.info("GatewayClampService started");
        GatewayClampConfiguration.init();
    }

    @Override
    public void IAgentService_stopService(IAgent iAgent) {
        log.info("GatewayClampService stopped");
    }
}
