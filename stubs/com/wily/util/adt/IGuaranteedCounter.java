/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.adt;

public interface IGuaranteedCounter {
    /** Adds one and returns the count. */
    int next();

    /** Takes one back and returns the count. */
    int prev();
}
