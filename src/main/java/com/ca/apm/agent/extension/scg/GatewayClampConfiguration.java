/*
 * Limits how many distinct node names may appear in gateway metric paths, using a limit held in a
 * hot configuration property. Formatters pass each metric path to buildNodeMetricClampValidation,
 * which takes the third |-separated segment as the node name. While the shared counter is under
 * the clamp that name is admitted; otherwise the segment is rewritten to default. Admitted names
 * are kept in a static concurrent map, so each name counts once. init registers the property and
 * takes the counter from the agent only on its first run.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GatewayClampConfiguration {
    public static final IModuleFeedbackChannel log = Utils.getLogger();
    public static final String GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY = "introscope.agent.gateway.route.clamp";
    public static final int GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_DEFAULT_VALUE = 5;
    public static final String METRIC_SPLITTER = "\\|";
    public static final String DEFAULT = "default";
    /**
     * Only the keys matter here; each value is an empty string.
     */
    private static final ConcurrentMap<String, String> nodesMap = new ConcurrentHashMap<String, String>();
    private static IAgent fAgent;
    private static boolean initialized = false;
    /**
     * Stays 0 until the property's set override supplies a value; a negative value switches the
     * clamp off.
     */
    private static int clampValue;
    private static IGuaranteedCounter fNodeCounter;

    private GatewayClampConfiguration() {

    }

    public static int getClampValue() {
        return clampValue;
    }

    public static void setClampValue(int newClampValue) {
        clampValue = newClampValue;
    }

    /**
     * fAgent is refreshed from Utils on every call, while the counter and the property are set up
     * only on the first call.
     */
    public static void init() {
        fAgent = Utils.getAgent();
        if (!initialized) {
            fNodeCounter = fAgent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        }

    }

    private static void initialize() {
    	ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
        IntegerConfigurationProperty gatewayClampProperty =
                new IntegerConfigurationProperty(
                        GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY,
                        GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_DEFAULT_VALUE,
                        "Metric clamp for number of urls",
                        "",
                        true, true, fAgent.IAgent_getModuleFeedback(),
                        fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {
                    // Hot updates of the property arrive here and replace the static clamp value
                    // that checkNodeClamp compares against.
                    @Override
                    public void set(Object newValue) {
                        setClampValue(((Integer) newValue).intValue());
                    }
                };
        
        configManager.add(gatewayClampProperty, true);
    }

    /**
     * Check for node metric clamp to be applicable
     */
    public static String buildNodeMetricClampValidation(String gwMetric, InvocationData invocationData) {
        String[] metricDetails = gwMetric.split(METRIC_SPLITTER);

        // Paths with fewer than three segments are returned unchanged. For example, A|B|node1|X
        // yields the node name node1.
        if (metricDetails.length >= 3) {
            String nodeName = metricDetails[2];

            if (nodesMap.containsKey(nodeName)) {
                return gwMetric;
            } else if (!checkNodeClamp()) {
                // Over the clamp, the original path is kept on the invocation under Actual Path
                // and the node segment becomes default, so A|B|node1|X turns into A|B|default|X.
                invocationData.put("Actual Path", gwMetric);
                metricDetails[2] = DEFAULT;
                return String.join("|", metricDetails);
            } else {
                // If another thread added the same name between the containsKey check and this
                // line, the count just taken is given back, so the name is counted only once.
                String previous = nodesMap.putIfAbsent(nodeName, "");
                if (null != previous) {
                    fNodeCounter.prev();
                }
            }
        }

        return gwMetric;
    }

    /**
     * Counts a new node against the clamp; returns true if the node
     * may be reported under its own name, false if the clamp is exceeded
     */
    private static boolean checkNodeClamp() {

        init();

        if (getClampValue() >= 0) {
            // With a clamp of 5, a count of 5 logs the warning and still admits that node. A count
            // of 6 or more is undone with prev, and the node is refused.
            int nodeCount = fNodeCounter.next();
            if (nodeCount >= clampValue) {
                if (nodeCount == clampValue) {
                    log.warn(
                            "Gateway node metric clamp of " + clampValue + " reached, " +
                                    "metrics for new routes will not be created. All new routes will be reported under default node. " +
                                    "If you wish to increase the clamp value, change the property -" +
                                    GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY
                    );
                    return true;
                }

                fNodeCounter.prev();
                return false;
            }
        }

        return true;
    }
}
