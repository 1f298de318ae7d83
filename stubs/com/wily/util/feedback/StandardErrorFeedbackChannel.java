/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.feedback;

/** The agent's own channel: writes to standard error, debug only when switched on. */
public class StandardErrorFeedbackChannel implements IModuleFeedbackChannel {
    private final boolean debugEnabled;

    public StandardErrorFeedbackChannel(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void write(String level, String message, Throwable thrown) {
        System.err.println("[" + level + "] " + message);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
