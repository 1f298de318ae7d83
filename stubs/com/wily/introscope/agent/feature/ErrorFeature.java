/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.trace.InvocationData;

public class ErrorFeature {
    private ErrorFeature() {
    }

    /** Counts an error under the invocation's blame-point component. */
    public static void incrementErrorMetric(InvocationData data) {
        try {
            AgentShim.getAgent().IAgent_getDataAccumulatorFactory()
                    .safeGetLongCounterDataAccumulator(data.getComponentName() + ":Errors Per Interval")
                    .ILongAggregatingDataAccumulator_recordDataPoint(1);
        } catch (AgentNotAvailableException e) {
            // no agent, no metric
        }
    }
}
