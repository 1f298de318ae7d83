/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.feedback.StandardErrorFeedbackChannel;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The agent: its properties, metrics and feedback, the tracers that its directives map to methods,
 * and the call through which the host reports that a traced method runs.
 */
public class Agent implements IAgent {
    public static final String DEBUG_PROPERTY = "introscope.agent.feedback.debug";

    private final IndexedProperties properties;
    private final ConfigurationManager configurationManager;
    private final IModuleFeedbackChannel feedback;
    private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();
    private final Module module = new Module("Agent");
    private final Map<String, List<ASingleInstanceTracerFactoryHC>> tracers = new HashMap<String, List<ASingleInstanceTracerFactoryHC>>();

    private Agent(Properties initial) {
        properties = new IndexedProperties(initial);
        configurationManager = new ConfigurationManager(properties);
        feedback = new StandardErrorFeedbackChannel(Boolean.parseBoolean(initial.getProperty(DEBUG_PROPERTY)));
    }

    /** Installs a new agent with these properties, as the one that AgentShim gives. */
    public static Agent install(Properties initial) {
        Agent agent = new Agent(initial);
        AgentShim.install(agent);
        return agent;
    }

    /**
     * Reads a directives file: SetTracerClassMapping, SetTracerParameter and TraceOneMethodOfClass,
     * and creates a tracer for each traced method.
     */
    public void loadDirectives(InputStream directives) throws IOException, ReflectiveOperationException {
        Map<String, String> tracerClasses = new HashMap<String, String>();
        Map<String, AttributeListing> tracerParameters = new HashMap<String, AttributeListing>();
        List<String[]> traces = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(directives, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            int colon = line.indexOf(':');
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String directive = line.substring(0, Math.max(colon, 0)).trim();
            String arguments = line.substring(colon + 1).trim();
            int quote = arguments.indexOf('"');
            String[] words = (quote < 0 ? arguments : arguments.substring(0, quote)).trim().split("\\s+");
            if (directive.equals("SetTracerClassMapping")) {
                tracerClasses.put(words[0], words[1]);
            } else if (directive.equals("SetTracerParameter")) {
                tracerParameters.computeIfAbsent(words[0], name -> new AttributeListing()).put(words[1], words[2]);
            } else if (directive.equals("TraceOneMethodOfClass")) {
                traces.add(new String[] {words[0], words[1], words[2], arguments.substring(quote + 1, arguments.lastIndexOf('"'))});
            } else {
                throw new IllegalArgumentException("unknown directive: " + line);
            }
        }
        for (String[] trace : traces) {
            Object tracer = Class.forName(tracerClasses.get(trace[2]))
                    .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                    .newInstance(this, tracerParameters.getOrDefault(trace[2], new AttributeListing()),
                            new ProbeIdentification(trace[0], trace[1], trace[3]), null);
            tracers.computeIfAbsent(trace[0] + "." + trace[1], method -> new ArrayList<ASingleInstanceTracerFactoryHC>())
                    .add((ASingleInstanceTracerFactoryHC) tracer);
        }
    }

    /**
     * The host reports that a traced method runs on an object with these parameters: the tracers that are not
     * shut off start, the method runs, and they finish, sharing one InvocationData.
     */
    public <T> T invoke(String className, String methodName, Object object, Object[] parameters, Supplier<T> method) {
        List<ASingleInstanceTracerFactoryHC> active = new ArrayList<ASingleInstanceTracerFactoryHC>();
        for (ASingleInstanceTracerFactoryHC tracer : tracers.getOrDefault(className + "." + methodName,
                Collections.<ASingleInstanceTracerFactoryHC>emptyList())) {
            if (!tracer.ITracerFactory_isShutoff()) {
                active.add(tracer);
            }
        }
        InvocationData data = new InvocationData(AsyncTransactionContext.current(), object, parameters);
        for (int i = 0; i < active.size(); i++) {
            active.get(i).ITracer_startTrace(i, data);
        }
        try {
            return method.get();
        } catch (RuntimeException e) {
            data.IParameterizedMethodTracer_setThrownException(e);
            throw e;
        } finally {
            data.storeWallClockFinishTime();
            for (int i = active.size() - 1; i >= 0; i--) {
                active.get(i).ITracer_finishTrace(i, data);
            }
        }
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return dataAccumulatorFactory;
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        final AtomicInteger count = new AtomicInteger();
        return new IGuaranteedCounter() {
            public int next() {
                return count.incrementAndGet();
            }

            public int prev() {
                return count.decrementAndGet();
            }
        };
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public Module IAgent_getModule() {
        return module;
    }

    public Locale IAgent_getStringLocalizer() {
        return Locale.getDefault();
    }
}
