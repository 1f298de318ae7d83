/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace;

import java.util.Map;

/** Adds the parameters of an invocation's transaction-trace component. */
public interface IInvocationDataParameterCallback {
    @SuppressWarnings("rawtypes")
    void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
