/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.util;

public class ReflectionLookupException extends Exception {
    public ReflectionLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
