/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.trace;

/** An element of a traced thread's call stack. */
public interface IStackElement {
}
