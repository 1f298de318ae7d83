/*
 * Swaps the async frontend transaction id for the length of one traced call. At start it saves the
 * frontend's current id in the invocation data and, if the frontend component carries the earlier
 * id that RouterTracer stored under TXN_ID_FOR_SCG_FRONTEND, sets that id on the frontend record.
 * At finish it writes the saved id back. Start and finish must run on the same InvocationData,
 * because the saved id travels only in that object.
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
import com.wily.util.properties.AttributeListing;

public class SCGTracer extends ASingleInstanceTracerFactoryHC {

    public SCGTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTxnElem) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTxnElem) {
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // With no frontend record in the transaction cache there is no id to swap, so the
        // invocation is left as it is.
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
        if (frontendInfo != null) {
            String scgTxnTraceId = frontendInfo.transactionId;
            AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(Utils.getAgent()); 
            final String id = asyncStack.getComponentDecoratedWithParam(data, RouterTracer.TXN_ID_FOR_SCG_FRONTEND, "Frontend component");
            // The current id is saved even when no decorated id is found, so ITracer_finishTrace
            // can always put it back.
            data.put(RouterTracer.TXN_ID_FOR_SCG_FRONTEND, scgTxnTraceId);
            
            // id is the value RouterTracer kept before it replaced the frontend's transaction id;
            // with no such decoration the current id stays.
            if (id != null) {
                //using transactionID from the decorated component                 
                frontendInfo.transactionId = id;
            } 
        }
    }
    
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
        if (frontendInfo != null) {
            // This is null when startTrace found no frontend record, and then the frontend id is
            // left unchanged.
            String scgTxnTraceId = (String) data.get(RouterTracer.TXN_ID_FOR_SCG_FRONTEND);
            if (scgTxnTraceId != null) { 
                frontendInfo.transactionId = scgTxnTraceId;
            }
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
