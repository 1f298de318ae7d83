/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.async.AsyncTransactionContext;

import java.util.HashMap;
import java.util.Map;

/** One call of a traced method, shared by its tracers' start and finish. */
public class InvocationData {
    private final AsyncTransactionContext transaction;
    private final Object invocationObject;
    private final Object[] parameters;
    private final Map<String, Object> local = new HashMap<String, Object>();
    private long wallClockStartTime;
    private long wallClockFinishTime;
    private Throwable thrownException;
    private IInvocationDataParameterCallback parameterCallback;
    private String componentName;
    private Map<String, Object> traceParameters;

    public InvocationData(AsyncTransactionContext transaction, Object invocationObject, Object[] parameters) {
        this.transaction = transaction;
        this.invocationObject = invocationObject;
        this.parameters = parameters;
    }

    public Object get(String key) {
        return local.get(key);
    }

    public void put(String key, Object value) {
        local.put(key, value);
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return parameters[index];
    }

    public void storeWallClockStartTime() {
        wallClockStartTime = System.currentTimeMillis();
    }

    public long getWallClockStartTime() {
        return wallClockStartTime;
    }

    public void storeWallClockFinishTime() {
        wallClockFinishTime = System.currentTimeMillis();
    }

    /** The time stored as the call's end; 0 until then. */
    public long getWallClockFinishTime() {
        return wallClockFinishTime;
    }

    public boolean hasInvocationThrownException() {
        return thrownException != null;
    }

    public void IParameterizedMethodTracer_setThrownException(Throwable thrown) {
        thrownException = thrown;
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        parameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return parameterCallback;
    }

    public AsyncTransactionContext getTransaction() {
        return transaction;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public Map<String, Object> getTraceParameters() {
        return traceParameters;
    }

    public void setTraceParameters(Map<String, Object> traceParameters) {
        this.traceParameters = traceParameters;
    }
}
