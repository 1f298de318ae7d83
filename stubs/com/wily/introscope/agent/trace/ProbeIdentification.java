/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace;

/** The traced method, and the metric name that its trace directive gives. */
public class ProbeIdentification {
    private final String className;
    private final String methodName;
    private final String metricName;

    public ProbeIdentification(String className, String methodName, String metricName) {
        this.className = className;
        this.methodName = methodName;
        this.metricName = metricName;
    }

    public String getMetricName() {
        return metricName;
    }

    @Override
    public String toString() {
        return className + "." + methodName;
    }
}
