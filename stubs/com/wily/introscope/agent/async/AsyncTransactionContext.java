/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One transaction: a request from its frontend to its backend, current on the thread that runs it. */
public class AsyncTransactionContext {
    private static final ThreadLocal<AsyncTransactionContext> current = new ThreadLocal<AsyncTransactionContext>();

    /** A frontend or backend of the transaction. */
    public static class AsyncComponentInvocation {
        public String transactionId;
        public String componentName;

        public AsyncComponentInvocation(String componentName, String transactionId) {
            this.componentName = componentName;
            this.transactionId = transactionId;
        }
    }

    private final Map<String, Map<String, String>> decorations = new ConcurrentHashMap<String, Map<String, String>>();
    private final SharedCrossProcessData crossProcessData = new SharedCrossProcessData();
    private final List<InvocationData> traceComponents = new CopyOnWriteArrayList<InvocationData>();
    private volatile AsyncComponentInvocation frontend;
    private volatile AsyncComponentInvocation backend;

    /** Starts a transaction on this thread, with a frontend and an outgoing TxnTraceId, each of a generated id. */
    public static AsyncTransactionContext start(String frontendComponentName) {
        AsyncTransactionContext transaction = new AsyncTransactionContext();
        transaction.frontend = new AsyncComponentInvocation(frontendComponentName, UUID.randomUUID().toString());
        transaction.crossProcessData.addParamOut("TxnTraceId", UUID.randomUUID().toString());
        current.set(transaction);
        return transaction;
    }

    /** The transaction of this thread, or null. */
    public static AsyncTransactionContext current() {
        return current.get();
    }

    /** The transaction calls its backend. */
    public void startBackend(String backendComponentName) {
        backend = new AsyncComponentInvocation(backendComponentName, UUID.randomUUID().toString());
    }

    public AsyncComponentInvocation getFrontend() {
        return frontend;
    }

    void setFrontend(AsyncComponentInvocation frontend) {
        this.frontend = frontend;
    }

    public AsyncComponentInvocation getBackend() {
        return backend;
    }

    /** The parameters decorated on a component of the transaction, by the component's kind. */
    public Map<String, String> getDecorations(String component) {
        return decorations.computeIfAbsent(component, c -> new ConcurrentHashMap<String, String>());
    }

    public SharedCrossProcessData getCrossProcessData() {
        return crossProcessData;
    }

    /** The transaction-trace components recorded so far. */
    public List<InvocationData> getTraceComponents() {
        return traceComponents;
    }
}
