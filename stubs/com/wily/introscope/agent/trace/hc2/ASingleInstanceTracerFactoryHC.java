/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/** A tracer that the agent creates once for a trace directive and calls for each traced call. */
public abstract class ASingleInstanceTracerFactoryHC {
    private final IAgent agent;
    private final ProbeIdentification probe;
    private final INameFormatter nameFormatter;

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        this.agent = agent;
        this.probe = probe;
        String formatter = parameters.get("nameformatter");
        try {
            nameFormatter = formatter == null ? null
                    : (INameFormatter) Class.forName(formatter).getConstructor(IAgent.class).newInstance(agent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("name formatter " + formatter + " of " + probe, e);
        }
    }

    public IAgent getAgent() {
        return agent;
    }

    /** The directive's metric name, through the name formatter where there is one. */
    public String getComponentName(InvocationData data) {
        return nameFormatter == null ? probe.getMetricName() : nameFormatter.INameFormatter_format(probe.getMetricName(), data);
    }

    public ASingleInstanceTracerFactoryHC getComponentTracer() {
        return this;
    }

    /** The cross-process data of the current transaction. */
    public SharedCrossProcessData getCrossProcessDataCache() {
        return AsyncTransactionContext.current().getCrossProcessData();
    }

    public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

    public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();

    protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);

    public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

    public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);
}
