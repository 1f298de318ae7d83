/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
    boolean isDebugEnabled();

    void write(String level, String message, Throwable thrown);

    default void debug(String message) {
        debug(message, null);
    }

    default void debug(String message, Throwable thrown) {
        if (isDebugEnabled()) {
            write("DEBUG", message, thrown);
        }
    }

    default void info(String message) {
        write("INFO", message, null);
    }

    default void warn(String message) {
        write("WARN", message, null);
    }

    default void error(String message) {
        write("ERROR", message, null);
    }
}
