/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace.cas;

/** An element of a transaction. */
public interface ITransactionElement {
}
