/*
 * Strips the CorID header from a request when the traced method is entered, once the gateway
 * environment flag is set. The invocation object's requestHeaders is called through Utils
 * reflection. The header is then looked up with get and removed only if a value is present.
 * Reflection failures are logged at debug level, except lookup failures, which are ignored.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class GatewayRequestCorIdRemoveTracer extends ASingleInstanceTracerFactoryHC {
    public static final IModuleFeedbackChannel log = Utils.getLogger();
    public static final String EXCEPTION_THROWN_WHILE_GETTING_HEADER_FROM_NETTY_REQUEST = "Exception thrown while getting header from Netty request: ";
    public static final String JAVA_LANG_OBJECT = "java.lang.Object";

    public GatewayRequestCorIdRemoveTracer(IAgent enclosingAgent, AttributeListing parameters,
                                           ProbeIdentification metricIdentifier, Object instrumentedClass) {
        super(enclosingAgent, parameters, metricIdentifier, instrumentedClass);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int i, IStackElement iStackElement) {

    }

    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData) {
        // The flag is checked here as well as in ITracerFactory_isShutoff, so a start call made
        // while the flag is still false does nothing.
        if (GatewayBootstrapTracer.isSCGEnv()) {
            Object httpHeaders = getHttpHeaders(invocationData.getInvocationObject());
            if (httpHeaders == null) {
                return;
            }
            removeHeader(httpHeaders, "CorID");
        }
    }

    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return !GatewayBootstrapTracer.isSCGEnv();
    }

    @Override
    public void doOnStartTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public void doOnEndTrace(int i, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    /**
     * The lookups name a java.lang.Object parameter for get and a String parameter for remove. The
     * remove runs only when get returned a non-null value, so a request without CorID is left
     * untouched.
     */
    private void removeHeader(Object headers, String key) {
        try {
            Object value = ReflectionUtils.invokeMethodOnObject(headers, "get", new String[]{JAVA_LANG_OBJECT}, new Object[]{key}, true, log);
            if (value != null) {
                ReflectionUtils.invokeMethodOnObject(headers, "remove", new String[]{String.class.getName()}, new Object[]{key}, true, log);
                if (log.isDebugEnabled()) {
                    log.debug("corID is removed from header");
                }
            }
        } catch (IllegalArgumentException argEx) {
            printLog(argEx);
        } catch (IllegalAccessException access) {
            printLog(access);
        } catch (InvocationTargetException targetEx) {
            printLog(targetEx);
        } catch (ReflectionLookupException ex) {

        }
    }

    private void printLog(Exception ex) {
        if (log.isDebugEnabled()) {
            log.debug(EXCEPTION_THROWN_WHILE_GETTING_HEADER_FROM_NETTY_REQUEST, ex);
        }
    }

    /**
     * Returns whatever Utils.invokeMethod yields for requestHeaders; a null result makes the start
     * trace return early.
     */
    private Object getHttpHeaders(Object obj) {
        return Utils.invokeMethod(obj, "requestHeaders", log);
    }
}
