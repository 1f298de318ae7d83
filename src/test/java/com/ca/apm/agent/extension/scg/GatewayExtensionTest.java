/*
 * Exercises the extension's tracers through the stub agent with real gateway and Reactor Netty
 * objects. Each test either routes a mock exchange through GatewayExample or calls agent.invoke
 * with a class and method name that the directives map to tracers; the supplier stands for the
 * method body. One gateway and one metric map are shared by every test and metrics only
 * accumulate, so tests compare counts before and after a request instead of absolute values.
 * Transactions are held per thread, so a test starts one on its own thread before routing, and
 * work done on another thread sees none.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.properties.AttributeListing;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.filter.NettyRoutingFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.reactive.DispatcherHandler;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The extension through the directives, with real gateway objects; the route clamp is GatewayClampTest. */
class GatewayExtensionTest {
    private static final String ROUTE_A = "Spring Cloud Gateway|Routes|a";
    /**
     * Set once for the whole class; test order is not fixed, so no test may rely on metrics
     * recorded by another.
     */
    private static GatewayExample gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = GatewayExample.start(new Properties());
    }

    private static Map<String, Object> metrics() {
        return gateway.agent.IAgent_getDataAccumulatorFactory().getMetrics();
    }

    /**
     * A missing metric counts as 0; otherwise it parses the stub counter's printed total, e.g. a
     * counter given two data points of 1 prints "2".
     */
    private static long count(String metric) {
        return metrics().containsKey(metric) ? Long.parseLong(metrics().get(metric).toString()) : 0;
    }

    private static MockServerWebExchange exchange(String path) {
        return MockServerWebExchange.from(MockServerHttpRequest.get(path));
    }

    /**
     * Reports DispatcherHandler.handleRequestWith with the exchange as first parameter and no
     * target object; the supplier does nothing, so only the tracers act.
     */
    private static void dispatch(MockServerWebExchange exchange) {
        gateway.agent.invoke(DispatcherHandler.class.getName(), "handleRequestWith", null, new Object[] {exchange, null}, () -> null);
    }

    /**
     * Reports the lambda inside NettyRoutingFilter.filter with fresh headers as first parameter
     * and returns them, so a test can see what the tracers added, such as CorID.
     */
    private static HttpHeaders sendToBackend() {
        HttpHeaders headers = new DefaultHttpHeaders();
        gateway.agent.invoke(NettyRoutingFilter.class.getName(), "lambda$filter$0", null, new Object[] {headers, false, null, null}, () -> null);
        return headers;
    }

    @Test
    void startUpSwitchesOnTheTracersThatWereShutOff() {
        MockServerWebExchange exchange = exchange("/off/x");
        // The route is put on the exchange directly, so dispatch sees it without any lookup.
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR, GatewayExample.route("off"));
        // With this flag cleared, dispatch is expected to record no discovery time; after startUp
        // the same dispatch records it, and the sockets level property reads "0".
        GatewayBootstrapTracer.setSCGEnv(false);
        dispatch(exchange);
        assertNull(metrics().get("Spring Cloud Gateway|Routes|off:Route Discovery Time (ms)"));

        gateway.startUp();
        dispatch(exchange);
        assertNotNull(metrics().get("Spring Cloud Gateway|Routes|off:Route Discovery Time (ms)"));
        assertEquals("0", gateway.agent.IAgent_getIndexedProperties().getProperty(GatewayExample.SOCKETS_CLAMP_LEVEL));
    }

    @Test
    void routeDiscoveryTimeRunsFromLookupToDispatch() {
        MockServerWebExchange exchange = exchange("/a/x");
        AsyncTransactionContext.start(GatewayExample.FRONTEND);
        gateway.route(exchange);
        // Routing is expected to store the lookup start time as a Long in the exchange attributes;
        // the discovery time then measured up to dispatch is non-negative.
        assertTrue(exchange.getAttributes().get(Utils.START_TIME_KEY) instanceof Long);
        assertTrue(Long.parseLong(metrics().get(ROUTE_A + ":Route Discovery Time (ms)").toString()) >= 0);
    }

    @Test
    void routeMetricsAndTraceParameters() {
        AsyncTransactionContext transaction = AsyncTransactionContext.start(GatewayExample.FRONTEND);
        // Both ids are read before routing because routing is expected to replace the frontend id
        // with the TxnTraceId and to keep the old id as a decoration on "Frontend component".
        String frontendId = transaction.getFrontend().transactionId;
        String txnTraceId = transaction.getCrossProcessData().getStringParamOut("TxnTraceId");
        // Read first because the counter may already hold requests from other tests.
        long responses = count(ROUTE_A + ":Responses Per Interval");
        gateway.route(exchange("/a/x"));

        assertEquals(responses + 1, count(ROUTE_A + ":Responses Per Interval"));
        // get() fails the test if no component is named exactly route a.
        InvocationData route = transaction.getTraceComponents().stream()
                .filter(component -> component.getComponentName().equals(ROUTE_A)).findFirst().get();
        assertEquals(txnTraceId, route.getTraceParameters().get("TxnTraceId"));
        assertEquals("scg-example", route.getTraceParameters().get(RouterTracer.APPLICATION_KEY));
        assertEquals("a", route.getTraceParameters().get("Spring Router Id"));
        assertEquals(txnTraceId, transaction.getFrontend().transactionId);
        assertEquals(frontendId, transaction.getDecorations("Frontend component").get(RouterTracer.TXN_ID_FOR_SCG_FRONTEND));
    }

    @Test
    void filterMetricsByFilterNameWithErrorsForFailedResponses() {
        // Global filters are expected under their simple class name, factory filters under the
        // factory's full class name.
        String global = ROUTE_A + "|Filters|RouteToRequestUrlFilter";
        String factory = ROUTE_A + "|Filters|org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory";
        // The request on route b is expected to fail in this filter, adding one error, while the
        // same filter on route a records none.
        String failing = "Spring Cloud Gateway|Routes|b|Filters|RouteToRequestUrlFilter:Errors Per Interval";
        long globalResponses = count(global + ":Responses Per Interval");
        long factoryResponses = count(factory + ":Responses Per Interval");
        long errors = count(failing);
        AsyncTransactionContext.start(GatewayExample.FRONTEND);
        gateway.route(exchange("/a/x"));
        // A new transaction per request keeps the components of routes a and b apart.
        AsyncTransactionContext.start(GatewayExample.FRONTEND);
        gateway.route(exchange("/b/x"));

        assertEquals(globalResponses + 1, count(global + ":Responses Per Interval"));
        assertEquals(factoryResponses + 1, count(factory + ":Responses Per Interval"));
        assertNull(metrics().get(global + ":Errors Per Interval"));
        assertEquals(errors + 1, count(failing));
        assertTrue(metrics().keySet().stream().noneMatch(metric -> metric.contains("ForwardRoutingFilter")));
    }

    @Test
    void backendRequestCarriesTheBackendTransactionId() {
        AsyncTransactionContext transaction = AsyncTransactionContext.start(GatewayExample.FRONTEND);
        // The backend gets its own generated id, which the tracer is expected to copy into the
        // outgoing TxnTraceId and the CorID header.
        transaction.startBackend("Backends|http://a-service:8080");
        HttpHeaders headers = sendToBackend();
        String backendId = transaction.getBackend().transactionId;
        assertEquals(backendId, transaction.getCrossProcessData().getStringParamOut("TxnTraceId"));
        assertTrue(headers.get("CorID").contains(backendId));
    }

    @Test
    void withoutBackendOrTransactionNothingIsAdded() {
        AsyncTransactionContext transaction = AsyncTransactionContext.start(GatewayExample.FRONTEND);
        String txnTraceId = transaction.getCrossProcessData().getStringParamOut("TxnTraceId");
        // With no backend, CorID carries the frontend transaction's TxnTraceId, and that id is
        // left unchanged.
        assertTrue(sendToBackend().get("CorID").contains(txnTraceId));
        assertEquals(txnTraceId, transaction.getCrossProcessData().getStringParamOut("TxnTraceId"));

        // The supplier runs on a common-pool thread where this class never starts a transaction,
        // so the invocation has none and no header is added.
        assertTrue(CompletableFuture.supplyAsync(GatewayExtensionTest::sendToBackend).join().isEmpty());
    }

    @Test
    void withoutAsyncVirtualStackCorIdIsStillAdded() {
        String txnTraceId = AsyncTransactionContext.start(GatewayExample.FRONTEND).getCrossProcessData().getStringParamOut("TxnTraceId");
        HttpHeaders headers = new DefaultHttpHeaders();
        // The tracer is built with a null agent, so the stub AsyncVirtualStack gives null; CorID
        // must still come from the thread's current transaction.
        new RouterCorrelationTracer(null, new AttributeListing(), null, null)
                .ITracer_startTrace(0, new InvocationData(AsyncTransactionContext.current(), null, new Object[] {headers}));
        assertTrue(headers.get("CorID").contains(txnTraceId));
    }

    @Test
    void exchangeWithoutRouteRecordsNoDiscoveryTime() {
        // An exchange with no route attribute must not add a metric of any kind, so the map size
        // stays the same.
        int before = metrics().size();
        dispatch(exchange("/none"));
        assertEquals(before, metrics().size());
    }

    @Test
    void incomingCorIdIsRemoved() {
        // A real server on an ephemeral port (0) reports onInboundNext with the request as target,
        // then echoes the CorID it sees; String.valueOf turns an absent header into "null".
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((request, response) -> {
            gateway.agent.invoke(GatewayExample.SERVER_OPERATIONS, "onInboundNext", request, new Object[] {null, null}, () -> null);
            return response.header("Seen-CorID", String.valueOf(request.requestHeaders().get("CorID"))).send();
        }).bindNow();
        try {
            String seen = HttpClient.create().headers(headers -> headers.add("CorID", "TxnTraceId=upstream"))
                    .get().uri("http://127.0.0.1:" + server.port() + "/a/x").response().block().responseHeaders().get("Seen-CorID");
            assertEquals("null", seen);
        } finally {
            // Frees the port even when the request or assertion fails.
            server.disposeNow();
        }
    }

    @Test
    void frontendKeepsItsOwnTransactionIdWhileTheResponseCompletes() {
        AsyncTransactionContext transaction = AsyncTransactionContext.start(GatewayExample.FRONTEND);
        String frontendId = transaction.getFrontend().transactionId;
        gateway.route(exchange("/a/x"));
        // Routing changes the frontend id; this router id must be back once the response
        // completes.
        String routerId = transaction.getFrontend().transactionId;
        // The supplier reads the id while onOutboundComplete is traced: it must be the original
        // frontend id, not the router id.
        String during = gateway.agent.invoke(GatewayExample.SERVER_OPERATIONS, "onOutboundComplete", null, new Object[0],
                () -> transaction.getFrontend().transactionId);
        assertEquals(frontendId, during);
        assertEquals(routerId, transaction.getFrontend().transactionId);
    }
}
