/*
 * Measures, for each resolved route, the time from a start stamp left in the invocation's
 * attribute map to the moment this tracer starts, and records it as an average metric. All of the
 * work happens in ITracer_startTrace, and the finish and transaction hooks do nothing.
 * RouterHandlerTracer writes Utils.START_TIME_KEY into the same attribute map, so it has to run
 * earlier on the invocation for the difference to mean anything. The tracer stays shut off until
 * GatewayBootstrapTracer has raised its environment flag.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class DispatchHandlerTracer extends ASingleInstanceTracerFactoryHC {
    public static final IModuleFeedbackChannel log = Utils.getLogger();

    public DispatchHandlerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stack) {

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    	// Nothing is recorded unless Utils resolves a route id from the invocation; a null id only
    	// produces a debug line.
    	String routeId = Utils.getRouteIdFromLocal(invocationData,getAgent());
        if (routeId != null) {
            if (log.isDebugEnabled()) {
                log.debug("routerId matched is " + routeId);
            }
            // The finish time is stamped here, when this trace starts, so the measured span ends
            // at this call and not at its return.
            invocationData.storeWallClockFinishTime();
            long stopTime = invocationData.getWallClockFinishTime();
            Object data =Utils.getAttributesMap(invocationData);
            if (data == null) {
                return;
            }
            // Defaults to 0 when the map holds no start time under the key.
            long startTime = 0;
            if (((Map) data).get(Utils.START_TIME_KEY) != null) {
                startTime = (long) ((Map) data).get(Utils.START_TIME_KEY);
            } 
            // For example, a start of 1000 and a finish of 1250 give 250, which is recorded as one
            // data point.
            long diff = stopTime - startTime;
            if (log.isDebugEnabled()) {
                log.debug("diff time" + diff);
            }
            DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

            // The metric name is the component name plus Utils.METRIC_SEPARATOR and
            // Utils.ROUTE_DISCOVERY_TIME_MS; when there is no component name, nothing is recorded.
            String routerPath = getComponentName(invocationData);
            if (routerPath != null) {
                ILongAggregatingDataAccumulator aveResTimeAccumulator
                        = factory.safeGetLongAverageDataAccumulator(
                        routerPath + Utils.METRIC_SEPARATOR + Utils.ROUTE_DISCOVERY_TIME_MS);
                aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(diff);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("route not matched");
            }
        }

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

    /**
     * Reports shut off while GatewayBootstrapTracer's flag is false, so this tracer stays inactive
     * until the bootstrap probe has fired.
     */
    @Override
    public boolean ITracerFactory_isShutoff() {
        return !GatewayBootstrapTracer.isSCGEnv();
    }
}
