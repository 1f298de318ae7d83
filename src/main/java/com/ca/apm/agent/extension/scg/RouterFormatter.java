/*
 * Formats router metric names by filling route id placeholders through Utils and then applying the
 * gateway node clamp to the result.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class RouterFormatter implements INameFormatter {
    public static final IModuleFeedbackChannel log = Utils.getLogger();

    final IAgent agent;

    public RouterFormatter(IAgent agent) {
        this.agent = agent;
    }

    /**
     * A null template is returned as null. Any exception is logged and the name is returned as
     * rewritten so far, so a failure in either step never reaches the traced call.
     */
    @Override
    public String INameFormatter_format(String s, InvocationData invocationData) {
        String logMethodName = "INameFormatter_format";
        if (log.isDebugEnabled()) {
            log.debug("RouterFormatter" + logMethodName + "start");
        }

        try {
            if (s != null) {
                s = Utils.replaceUrlRouteId(s, invocationData, agent);
                s = GatewayClampConfiguration.buildNodeMetricClampValidation(s, invocationData);
            }

        } catch (Exception e) {
            log.error(e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(logMethodName + "end");
        }

        return s;
    }
}
