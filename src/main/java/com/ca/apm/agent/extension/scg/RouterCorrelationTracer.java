/*
 * On entry to the traced call, aligns the outgoing TxnTraceId with the transaction of the cached
 * async backend invocation. It then adds a CorID header carrying the outgoing correlation id. Both
 * steps read agent state: the async virtual stack's transaction cache and the component tracer's
 * shared cross-process data. The traced method's first argument is treated as the header object.
 * Unlike the flag-gated tracers here, it never checks the environment flag and is never shut off.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class RouterCorrelationTracer extends ASingleInstanceTracerFactoryHC {
    public static final IModuleFeedbackChannel log = Utils.getLogger();

    public RouterCorrelationTracer(IAgent enclosingAgent, AttributeListing parameters, ProbeIdentification metricIdentifier, Object instrumentedClass) {
        super(enclosingAgent, parameters, metricIdentifier, instrumentedClass);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int i, IStackElement iStackElement) {

    }

    @Override
    public void doOnStartTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {
        if (log.isDebugEnabled()) log.debug("start of start trace");
        // TxnTraceId is updated before the CorID is added. Each step returns early on its own, so
        // a missing backend entry does not stop the header from being added.
        updateRouterVertexTxnTraceId(invocationData);
        addCorIdToHeaders(invocationData);
    }

    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData) {

    }

    @Override
    public void doOnEndTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    /**
     * Sets the outgoing TxnTraceId to the transaction id of the cached async backend invocation.
     *
     * @param data Invocation data.
     */
    private void updateRouterVertexTxnTraceId(InvocationData data) {
        // Returns without any change when there is no async stack, no cached backend invocation,
        // or no transaction id on that invocation.
        AsyncVirtualStack asyncVirtualStack = AsyncVirtualStack.getInstance(getAgent());
        if (asyncVirtualStack == null) {
            return;
        }

        AsyncTransactionContext.AsyncComponentInvocation asyncBackendInfoFromTransactionCache = asyncVirtualStack.getAsyncBackendInfoFromTransactionCache(data);
        if (asyncBackendInfoFromTransactionCache == null) {
            return;
        }

        String backendTrxId = asyncBackendInfoFromTransactionCache.transactionId;

        if (backendTrxId == null) {
            return;
        }

        SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();


        // The parameter is written only when it is absent or different; for example, an outgoing
        // value T1 with backend id T2 is replaced by T2.
        String txnTraceIdOut = crossProcessData.getStringParamOut("TxnTraceId");
        if (txnTraceIdOut == null || !txnTraceIdOut.equals(backendTrxId)) {
            crossProcessData.addParamOut("TxnTraceId", backendTrxId);
        }
    }

    public void addCorIdToHeaders(InvocationData invocationData) {
        // A null stripped id means there is nothing to send, so the headers are left untouched.
        String strippedCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();

        if (strippedCorrelationId == null) {
            return;
        }

        Object httpHeaders = invocationData.getInvocationParameterAsObject(0);

        try {
            // add is looked up with String and Object parameters. Reflection failures are printed
            // through Utils and do not reach the traced call.
            ReflectionUtils.invokeMethodOnObject(httpHeaders, "add", new Class[]{String.class, Object.class}, new Object[]{"CorID", strippedCorrelationId});
        } catch (IllegalAccessException accessEx) {
            Utils.printExceptionMessage(accessEx);
        } catch (InvocationTargetException targetEx) {
            Utils.printExceptionMessage(targetEx);
        } catch (NoSuchMethodException ex) {
            Utils.printExceptionMessage(ex);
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
}
