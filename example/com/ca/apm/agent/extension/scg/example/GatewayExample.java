/*
 * Runs a small Spring Cloud Gateway on reactor-netty, sending each gateway step through
 * agent.invoke with the class and method name that the loaded directives can trace, and prints
 * what those traced calls change. start must run first: it installs the agent, loads the
 * directives, starts the clamp service and calls startUp, which sets the mapping field that route
 * reads. Each request then flows from serve through the adapter into route, down the recursive
 * filter chain, and ends in backend, all inside the transaction that serve opens. main sends four
 * requests and raises the route clamp property before the last one, then prints the collected
 * metrics.
 */
package com.ca.apm.agent.extension.scg.example;

import com.ca.apm.agent.extension.scg.GatewayBootstrapTracer;
import com.ca.apm.agent.extension.scg.GatewayClampConfiguration;
import com.ca.apm.agent.extension.scg.GatewayClampService;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.InvocationData;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.gateway.config.GatewayAutoConfiguration;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.config.GlobalCorsProperties;
import org.springframework.cloud.gateway.filter.ForwardRoutingFilter;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.NettyRoutingFilter;
import org.springframework.cloud.gateway.filter.OrderedGatewayFilter;
import org.springframework.cloud.gateway.filter.RouteToRequestUrlFilter;
import org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Plays the agent's part for a small gateway: installs the stand-in agent, loads the extension's directives,
 * and reports each gateway method that they trace while requests pass through real gateway objects.
 * Route b's backend is down: it answers 502.
 */
public class GatewayExample {
    /**
     * Frontend name given to AsyncTransactionContext.start, so every request's transaction carries
     * it.
     */
    public static final String FRONTEND = "Frontends|Apps|scg-example|URLs|Default";
    public static final String SOCKETS_CLAMP_LEVEL = "com.wily.introscope.agent.sockets.clamp.level";
    /**
     * Only a name handed to invoke for the server hooks: serve passes the request as receiver, and
     * route passes null.
     */
    public static final String SERVER_OPERATIONS = "reactor.netty.http.server.HttpServerOperations";

    public final Agent agent;
    /**
     * Builds the filtering web handler in the constructor, and is also the receiver that startUp
     * passes to invoke.
     */
    private final GatewayAutoConfiguration configuration = new GatewayAutoConfiguration();
    private final FilteringWebHandler webHandler;
    private final RouteLocator routeLocator;
    /**
     * Every exchange accepted by the adapter goes straight to route, not through a
     * DispatcherHandler, so route has to do the handler lookup itself.
     */
    private final ReactorHttpHandlerAdapter adapter = new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.webHandler(this::route).build());
    /**
     * Stays null until startUp runs, and route dereferences it on every request.
     */
    private RoutePredicateHandlerMapping mapping;

    private GatewayExample(Agent agent, Route... routes) {
        this.agent = agent;
        // These two global filters are later merged with each route's own filter by
        // getCombinedFilters.
        webHandler = configuration.filteringWebHandler(List.of(new RouteToRequestUrlFilter(),
                new ForwardRoutingFilter(new DefaultListableBeanFactory().getBeanProvider(DispatcherHandler.class))),
                new GatewayProperties());
        // Each subscription replays the same routes in the order start passed them.
        routeLocator = () -> Flux.just(routes);
    }

    /** Installs the agent with these properties, loads the directives, starts the clamp service and the gateway. */
    public static GatewayExample start(Properties properties) throws Exception {
        Agent agent = Agent.install(properties);
        agent.loadDirectives(GatewayExample.class.getResourceAsStream("/SpringCloudGateway.pbd"));
        // Started with the same properties before any gateway object exists.
        new GatewayClampService().IAgentService_startService(agent, properties);
        GatewayExample gateway = new GatewayExample(agent, route("a"), route("b"), route("c"));
        gateway.startUp();
        return gateway;
    }

    /**
     * The predicate needs the "/id/" prefix with its trailing slash: "/a/orders" matches route a,
     * but "/a" matches nothing. The filter adds header X-Route with the route id, at order 0.
     */
    public static Route route(String id) {
        return Route.async().id(id).uri("http://" + id + "-service:8080")
                .predicate(exchange -> exchange.getRequest().getPath().value().startsWith("/" + id + "/"))
                .filter(new OrderedGatewayFilter(new AddRequestHeaderGatewayFilterFactory()
                        .apply(config -> config.setName("X-Route").setValue(id)), 0))
                .build();
    }

    /** The gateway starts: its route handler mapping is created. */
    public void startUp() {
        GlobalCorsProperties cors = new GlobalCorsProperties();
        StandardEnvironment environment = new StandardEnvironment();
        // The supplier performs the real creation, and the value invoke hands back is kept as
        // mapping.
        mapping = agent.invoke(GatewayAutoConfiguration.class.getName(), "routePredicateHandlerMapping", configuration,
                new Object[] {webHandler, routeLocator, cors, environment},
                () -> configuration.routePredicateHandlerMapping(webHandler, routeLocator, cors, environment));
    }

    /** reactor-netty's handler: each request in a transaction of its own. */
    public Mono<Void> serve(HttpServerRequest request, HttpServerResponse response) {
        // Opened before the inbound hook runs, so that hook and everything route does find this
        // transaction as current.
        AsyncTransactionContext.start(FRONTEND);
        System.out.println("  incoming headers: " + request.requestHeaders().entries());
        // The supplier does nothing. The headers are printed before and after so that any change
        // the traced hook makes to them, such as the CorID sent by send, becomes visible.
        agent.invoke(SERVER_OPERATIONS, "onInboundNext", request, new Object[] {null, null}, () -> null);
        System.out.println("  headers the gateway reads: " + request.requestHeaders().entries());
        return adapter.apply(request, response);
    }

    /** The gateway's work for one exchange, in the current transaction. */
    public Mono<Void> route(ServerWebExchange exchange) {
        // join blocks until the mapping has resolved a handler, and during that lookup it stores
        // the matched route on the exchange.
        Object handler = agent.invoke(RoutePredicateHandlerMapping.class.getName(), "getHandlerInternal", mapping,
                new Object[] {exchange}, () -> mapping.getHandler(exchange).toFuture().join());
        // Throws when no route matched, for example for "/d/x", because the attribute is then
        // absent.
        Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        // The nesting follows the real call order: the dispatcher's handleRequestWith wraps
        // FilteringWebHandler.handle, which wraps the filter chain.
        agent.invoke(DispatcherHandler.class.getName(), "handleRequestWith", new DispatcherHandler(),
                new Object[] {exchange, handler}, () -> agent.invoke(FilteringWebHandler.class.getName(), "handle",
                        webHandler, new Object[] {exchange}, () -> filter(combinedFilters(route), 0, exchange)));
        // The frontend id is printed before, during and after onOutboundComplete, to show what
        // that hook does to it.
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        System.out.println("  frontend transaction id before the response: " + transaction.getFrontend().transactionId);
        agent.invoke(SERVER_OPERATIONS, "onOutboundComplete", null, new Object[0], () -> {
            System.out.println("  frontend transaction id while the response completes: " + transaction.getFrontend().transactionId);
            return null;
        });
        System.out.println("  frontend transaction id after: " + transaction.getFrontend().transactionId);
        // Lists every component recorded in this transaction, adding Actual Path only where one
        // was stored.
        for (InvocationData component : transaction.getTraceComponents()) {
            System.out.println("  trace component " + component.getComponentName() + " " + component.getTraceParameters()
                    + (component.get("Actual Path") == null ? "" : ", Actual Path " + component.get("Actual Path")));
        }
        // Nothing is written to the body, and the status was already set in backend.
        return Mono.empty();
    }

    /**
     * Walks the combined list one index per call. With three filters, indexes 0, 1 and 2 run, and
     * index 3 reaches backend.
     */
    private Mono<Void> filter(List<GatewayFilter> filters, int index, ServerWebExchange exchange) {
        if (index == filters.size()) {
            return backend(exchange);
        }
        GatewayFilter filter = filters.get(index);
        // The chain forwards the exchange it is handed, so a mutated exchange, such as one
        // carrying X-Route, reaches the next filter.
        GatewayFilterChain chain = next -> filter(filters, index + 1, next);
        return agent.invoke(filter.getClass().getName(), "filter", filter, new Object[] {exchange, chain},
                () -> filter.filter(exchange, chain));
    }

    /** The request sent to the route's backend: the headers that NettyRoutingFilter gives it, and the answer. */
    private Mono<Void> backend(ServerWebExchange exchange) {
        // Reads the route again from the exchange, because the chain may have passed on a mutated
        // copy.
        Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        AsyncTransactionContext.current().startBackend("Backends|" + route.getUri());
        HttpHeaders headers = new DefaultHttpHeaders();
        // Each header name's full value list is added, so repeated headers keep all their values.
        exchange.getRequest().getHeaders().forEach(headers::add);
        HttpHeaders sent = new DefaultHttpHeaders();
        // The supplier only copies headers into sent, so any extra entry printed afterwards comes
        // from the traced hook.
        agent.invoke(NettyRoutingFilter.class.getName(), "lambda$filter$0", null,
                new Object[] {headers, false, exchange.getRequest(), sent}, () -> sent.add(headers));
        System.out.println("  headers sent to " + route.getUri() + ", backend transaction id "
                + AsyncTransactionContext.current().getBackend().transactionId + ": " + sent.entries());
        // Route b answers 502 and every other route answers 200.
        exchange.getResponse().setStatusCode(route.getId().equals("b") ? HttpStatus.BAD_GATEWAY : HttpStatus.OK);
        return Mono.empty();
    }

    @SuppressWarnings("unchecked")
    private List<GatewayFilter> combinedFilters(Route route) {
        try {
            // Looked up as a declared method and made accessible, and any reflective failure is
            // rethrown unchecked.
            Method combined = FilteringWebHandler.class.getDeclaredMethod("getCombinedFilters", Route.class);
            combined.setAccessible(true);
            return (List<GatewayFilter>) combined.invoke(webHandler, route);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request with an incoming CorID through the gateway's server; returns the status. */
    public static int send(DisposableServer server, String path) {
        System.out.println("GET " + path);
        // Each request carries CorID "TxnTraceId=upstream" plus the path, e.g.
        // "TxnTraceId=upstream/b/users". block waits for the answer, whose status code is
        // returned, e.g. 502 for "/b/users".
        int status = HttpClient.create().headers(headers -> headers.add("CorID", "TxnTraceId=upstream" + path))
                .get().uri("http://127.0.0.1:" + server.port() + path).response().block().status().code();
        System.out.println("  answered " + status);
        return status;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // Route clamp starts at 2 and is read by the clamp service during start.
        properties.setProperty(GatewayClampConfiguration.GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "2");
        GatewayExample gateway = start(properties);
        System.out.println("Gateway started: SCG environment " + GatewayBootstrapTracer.isSCGEnv() + ", " + SOCKETS_CLAMP_LEVEL
                + "=" + gateway.agent.IAgent_getIndexedProperties().getProperty(SOCKETS_CLAMP_LEVEL));
        // Port 0 lets the system choose a free port, which send reads back from server.port().
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle(gateway::serve).bindNow();
        for (String path : new String[] {"/a/orders", "/b/users", "/c/items"}) {
            send(server, path);
        }
        System.out.println("The route clamp is raised to 3 while the gateway runs");
        // Changed in the running agent's indexed properties, so the next "/c/items" request runs
        // under the value 3.
        gateway.agent.IAgent_getIndexedProperties().setProperty(GatewayClampConfiguration.GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "3");
        send(server, "/c/items");
        // The server is stopped before the metrics are read, so no request is still in flight when
        // they are printed.
        server.disposeNow();
        System.out.println("Metrics:");
        for (Map.Entry<String, Object> metric : gateway.agent.IAgent_getDataAccumulatorFactory().getMetrics().entrySet()) {
            System.out.println("  " + metric.getKey() + " = " + metric.getValue());
        }
    }
}
