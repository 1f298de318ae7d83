/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.async.AsyncTransactionContext;

import java.util.Map;

/** The correlation id of the current transaction's outgoing call. */
public class CorrelationId {

    /** The transaction's params out as key=value pairs joined by ';', or null outside a transaction. */
    public String getOutgoingCorrelationIdStrippedForHeader() {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction == null || transaction.getCrossProcessData().getParamsOut().isEmpty()) {
            return null;
        }
        StringBuilder id = new StringBuilder();
        for (Map.Entry<String, String> param : transaction.getCrossProcessData().getParamsOut().entrySet()) {
            id.append(id.length() == 0 ? "" : ";").append(param.getKey()).append('=').append(param.getValue().trim());
        }
        return id.toString();
    }
}
