/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.transactiontrace;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The parameters that a transaction sends on to the next process. */
public class SharedCrossProcessData {
    private final Map<String, String> paramsOut = new ConcurrentSkipListMap<String, String>();

    public String getStringParamOut(String key) {
        return paramsOut.get(key);
    }

    public void addParamOut(String key, String value) {
        paramsOut.put(key, value);
    }

    public Map<String, String> getParamsOut() {
        return paramsOut;
    }
}
