/*
 * Stamps the wall-clock start of the traced handler into the invocation's attribute map under
 * Utils.START_TIME_KEY. DispatchHandlerTracer later subtracts this value from its own finish stamp
 * to record route discovery time. The tracer is never shut off, and its other hooks are empty.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class RouterHandlerTracer extends ASingleInstanceTracerFactoryHC {
    public static final IModuleFeedbackChannel log = Utils.getLogger();

    public RouterHandlerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stack) {

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The start time is stored on the invocation first so that the getter returns this moment.
        // It is then put into the map from Utils.getAttributesMap as a boxed long, which
        // DispatchHandlerTracer casts back to long.
        invocationData.storeWallClockStartTime();
        long startTime = invocationData.getWallClockStartTime();
        Object data =Utils.getAttributesMap(invocationData);
        ((Map) data).put(Utils.START_TIME_KEY, startTime);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement tranElement) {

    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement tranElement) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
