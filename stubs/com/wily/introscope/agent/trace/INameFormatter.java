/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace;

/** Turns a tracer's metric name into the name of one invocation's metric. */
public interface INameFormatter {
    String INameFormatter_format(String metricName, InvocationData data);
}
