/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
    public AgentNotAvailableException(String message) {
        super(message);
    }
}
