/*
 * Marks the process as the gateway environment the first time its probe fires, by setting a static
 * flag. Other tracers in this package read that flag through isSCGEnv to decide whether they are
 * shut off or active. The same start call also writes the sockets clamp level property explicitly
 * into the agent's indexed properties. The tracer itself is never shut off, and the shown code
 * never sets the flag back to false.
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

public class GatewayBootstrapTracer extends ASingleInstanceTracerFactoryHC {
    public static final IModuleFeedbackChannel log = Utils.getLogger();

    /**
     * Sockets clamp level property, set explicitly when the gateway bootstraps.
     */
    private static final String NIO_CLAMP_LEVEL_PROPERTY = "com.wily.introscope.agent.sockets.clamp.level";

    /**
     * SCG specific boolean flag to differentiate from other environments
     */
    private static boolean isSCGEnv = false;

    public static boolean isSCGEnv() {
        return isSCGEnv;
    }

    public static void setSCGEnv(boolean isSCGEnv) {
        GatewayBootstrapTracer.isSCGEnv = isSCGEnv;
    }

    public GatewayBootstrapTracer(IAgent enclosingAgent, AttributeListing parameters, ProbeIdentification metricIdentifier, Object instrumentedClass) {
        super(enclosingAgent, parameters, metricIdentifier, instrumentedClass);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int i, IStackElement iStackElement) {

    }

    @Override
    public void doOnStartTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    /**
     * Every call sets the flag again, which changes nothing after the first call because the flag
     * only ever becomes true. The clamp level is read with a default of 0 and written back, so
     * afterwards the property exists with either its configured value or 0.
     */
    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {
        if (log.isDebugEnabled()) {
            log.debug("SCG GatewayBootstrapTracer ITracer_startTrace");
        }
        setSCGEnv(true);
        int clamp = getAgent().IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);
        getAgent().IAgent_getIndexedProperties().setProperty(NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(clamp));
    }

    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData) {

    }

    @Override
    public void doOnEndTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Always active, since this tracer is the one that sets the flag the other tracers check.
     */
    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
