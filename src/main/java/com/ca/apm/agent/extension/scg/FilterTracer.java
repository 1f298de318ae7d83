/*
 * Provides blame-point tracing for filter invocations and counts an error when a traced filter
 * throws. Any filter whose name contains ForwardRoutingFilter is left out.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class FilterTracer extends BlamePointTracer {

    public static final String FILTER_TO_IGNORE = "ForwardRoutingFilter";

    public FilterTracer(IAgent iAgent, AttributeListing parameters, ProbeIdentification probeID, Object instrumentedClass) {
        super(iAgent, parameters, probeID, instrumentedClass);
    }

    /**
     * Utils.handleFaultScenario runs first. An error is then counted if the call threw, and only
     * after that does the base class close the blame point.
     */
    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData) {
        if (Utils.getFilterName(invocationData).contains(FILTER_TO_IGNORE)) {
            return;
        }
        Utils.handleFaultScenario(invocationData);
        if (invocationData.hasInvocationThrownException()) {
            ErrorFeature.incrementErrorMetric(invocationData);
        }
        super.ITracer_finishTrace(i, invocationData);
    }

    /**
     * Uses the same name test as the finish path, so an ignored filter gets neither a start nor a
     * finish from the base class.
     */
    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {
        if (Utils.getFilterName(invocationData).contains(FILTER_TO_IGNORE)) {
            return;
        }
        super.ITracer_startTrace(i, invocationData);
    }
}
