/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

/** Reads and writes the components of an invocation's transaction. */
public class AsyncVirtualStack {
    private static final AsyncVirtualStack instance = new AsyncVirtualStack();

    private AsyncVirtualStack() {
    }

    public static AsyncVirtualStack getInstance(IAgent agent) {
        return agent == null ? null : instance;
    }

    public static AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(InvocationData data) {
        return data.getTransaction() == null ? null : data.getTransaction().getFrontend();
    }

    public AsyncTransactionContext.AsyncComponentInvocation getAsyncBackendInfoFromTransactionCache(InvocationData data) {
        return data.getTransaction() == null ? null : data.getTransaction().getBackend();
    }

    public void putAsyncFrontendInfoToTransactionCache(InvocationData data, AsyncTransactionContext.AsyncComponentInvocation frontend) {
        data.getTransaction().setFrontend(frontend);
    }

    public String getComponentDecoratedWithParam(InvocationData data, String key, String component) {
        return data.getTransaction() == null ? null : data.getTransaction().getDecorations(component).get(key);
    }

    public void decorateComponentWithParam(InvocationData data, String key, String value, String component) {
        if (data.getTransaction() != null) {
            data.getTransaction().getDecorations(component).put(key, value);
        }
    }
}
