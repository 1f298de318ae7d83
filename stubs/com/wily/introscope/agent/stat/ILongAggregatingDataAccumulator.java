/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.stat;

public interface ILongAggregatingDataAccumulator {
    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
