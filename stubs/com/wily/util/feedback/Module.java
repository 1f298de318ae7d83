/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.feedback;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
