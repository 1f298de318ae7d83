/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.feedback;

/** Writes through another channel, with the module's name before each message. */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {
    private final IModuleFeedbackChannel delegate;
    private final Module module;

    public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
        this.delegate = delegate;
        this.module = module;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void write(String level, String message, Throwable thrown) {
        delegate.write(level, "[" + module + "] " + message, thrown);
    }
}
