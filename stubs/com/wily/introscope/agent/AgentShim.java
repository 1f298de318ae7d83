/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent;

public class AgentShim {
    private static volatile IAgent agent;

    private AgentShim() {
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        if (agent == null) {
            throw new AgentNotAvailableException("no agent is installed");
        }
        return agent;
    }

    static void install(IAgent installed) {
        agent = installed;
    }
}
