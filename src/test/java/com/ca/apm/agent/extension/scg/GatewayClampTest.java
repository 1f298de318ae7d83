/*
 * Checks that routes beyond a configured limit lose their own names. It starts a gateway with the
 * limit property set to 2 and captures standard error. It then sends requests on three distinct
 * routes: the first two get metrics under their own names. The third gets no metric of its own,
 * its filter component is renamed under "default", and exactly one "clamp of 2 reached" message
 * appears. Raising the property to 3 on the live agent then lets the third route be reported under
 * its own name.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The route clamp, in a JVM of its own: the clamp counts every route that this JVM has reported. */
class GatewayClampTest {

    /**
     * Starts a fresh transaction on this thread before routing so the tracers have one to record
     * into, and returns that transaction's components, which therefore hold only this request's
     * components.
     */
    private static List<InvocationData> request(GatewayExample gateway, String path) {
        AsyncTransactionContext transaction = AsyncTransactionContext.start(GatewayExample.FRONTEND);
        gateway.route(MockServerWebExchange.from(MockServerHttpRequest.get(path)));
        return transaction.getTraceComponents();
    }

    @Test
    void routesPastTheClampAreReportedUnderDefault() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(GatewayClampConfiguration.GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "2");
        GatewayExample gateway = GatewayExample.start(properties);
        // The stub hands back its own live map, so the checks below see metrics recorded after
        // this line.
        Map<String, Object> metrics = gateway.agent.IAgent_getDataAccumulatorFactory().getMetrics();
        PrintStream standardError = System.err;
        ByteArrayOutputStream feedback = new ByteArrayOutputStream();
        // Autoflush makes each message readable through feedback.toString() right after the
        // request that printed it.
        System.setErr(new PrintStream(feedback, true));
        try {
            request(gateway, "/a/x");
            assertTrue(metrics.containsKey("Spring Cloud Gateway|Routes|a:Responses Per Interval"));
            // Splitting with limit -1 keeps trailing empty pieces, so n matches always give n+1
            // pieces: "x clamp of 2 reached" gives ["x ", ""], a count of 1.
            assertEquals(0, feedback.toString().split("clamp of 2 reached", -1).length - 1);

            request(gateway, "/b/x");
            assertTrue(metrics.containsKey("Spring Cloud Gateway|Routes|b:Responses Per Interval"));
            // Route c is the third distinct route, one past the limit of 2.
            List<InvocationData> past = request(gateway, "/c/x");
            assertEquals(1, feedback.toString().split("clamp of 2 reached", -1).length - 1);
            // Index 1 is the second component recorded for the request; its "Actual Path" value
            // keeps the real route c, while its component name uses "default".
            assertEquals("Spring Cloud Gateway|Routes|c|Filters|org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory",
                    past.get(1).get("Actual Path"));
            assertEquals("Spring Cloud Gateway|Routes|default|Filters|org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory",
                    past.get(1).getComponentName());
            assertTrue(metrics.keySet().stream().noneMatch(metric -> metric.startsWith("Spring Cloud Gateway|Routes|c")));

            // The change goes to the agent's live properties, not the startup Properties, so the
            // limit is expected to be reread: with 3 allowed, route c now gets its own metrics.
            gateway.agent.IAgent_getIndexedProperties().setProperty(GatewayClampConfiguration.GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "3");
            request(gateway, "/c/x");
            assertTrue(metrics.containsKey("Spring Cloud Gateway|Routes|c:Responses Per Interval"));
        } finally {
            // Restores standard error even when an assertion fails, so later output is not
            // swallowed by the buffer.
            System.setErr(standardError);
        }
    }
}
