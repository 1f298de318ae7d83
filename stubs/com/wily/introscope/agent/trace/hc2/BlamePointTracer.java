/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records the response time and count of each call under its component name, and its transaction-trace component. */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        data.storeWallClockStartTime();
        data.setComponentName(getComponentName(data));
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
        factory.safeGetLongAverageDataAccumulator(data.getComponentName() + ":Average Response Time (ms)")
                .ILongAggregatingDataAccumulator_recordDataPoint(data.getWallClockFinishTime() - data.getWallClockStartTime());
        factory.safeGetLongCounterDataAccumulator(data.getComponentName() + ":Responses Per Interval")
                .ILongAggregatingDataAccumulator_recordDataPoint(1);
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        if (data.getParameterCallback() != null) {
            data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, parameters);
        }
        data.setTraceParameters(parameters);
        if (data.getTransaction() != null) {
            data.getTransaction().getTraceComponents().add(data);
        }
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }
}
