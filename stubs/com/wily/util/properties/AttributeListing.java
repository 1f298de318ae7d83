/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util.properties;

import java.util.HashMap;

/** A tracer's parameters, by name. */
public class AttributeListing extends HashMap<String, String> {
}
