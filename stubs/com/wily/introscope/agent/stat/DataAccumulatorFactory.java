/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Keeps every metric under its full name: averages, counters and string constants. */
public class DataAccumulatorFactory {
    private final Map<String, Object> metrics = new ConcurrentSkipListMap<String, Object>();

    public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return (ILongAggregatingDataAccumulator) metrics.computeIfAbsent(name, n -> new LongAccumulator(true));
    }

    /** A counter: each data point is added to it. */
    public ILongAggregatingDataAccumulator safeGetLongCounterDataAccumulator(String name) {
        return (ILongAggregatingDataAccumulator) metrics.computeIfAbsent(name, n -> new LongAccumulator(false));
    }

    public void safeGetStringConstantDataAccumulator(String name, String value) {
        metrics.put(name, value);
    }

    /** Every metric by name, its value as printed. */
    public Map<String, Object> getMetrics() {
        return metrics;
    }

    private static class LongAccumulator implements ILongAggregatingDataAccumulator {
        private final boolean average;
        private long count;
        private long total;

        LongAccumulator(boolean average) {
            this.average = average;
        }

        public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            count++;
            total += value;
        }

        @Override
        public synchronized String toString() {
            return String.valueOf(average ? total / count : total);
        }
    }
}
