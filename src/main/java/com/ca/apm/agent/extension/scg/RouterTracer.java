package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Adds the application name, the cross-process TxnTraceId and the route id as parameters on each
 * transaction passing through the router. It also replaces the frontend transaction id with
 * TxnTraceId, keeping the previous id as a decorated parameter so SCGTracer can swap it back in.
 */
public class RouterTracer extends BlamePointTracer {

	public static final String TXN_ID_FOR_SCG_FRONTEND = "txnIdForSCGFrontend";
	public static final IModuleFeedbackChannel log = Utils.getLogger();
	public static final String APPLICATION_KEY = "Application Name";

	private final AsyncVirtualStack asyncStack;

	public RouterTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		asyncStack = AsyncVirtualStack.getInstance(agent);
	}

	private void updateAsyncFrontendTransactionId(InvocationData invocationData) {
		// check if AsyncVirtualStack feature is available
		if (asyncStack == null) {
			return;
		}

		// May be null when no TxnTraceId came in. In that case the parameters are still added, but
		// the frontend transaction id is left unchanged.
		final String txnTraceId = getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId");
		String applicationName = getAppName(invocationData);
		// Without an application name no parameters are added and the transaction id is not
		// swapped.
		if (applicationName == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(applicationName);
		}
		final IAgent agent = getAgent();
		// -- we need to add the application name to all transactions passing through
		// -- the router, we use the parameters for this
		invocationData.setParameterCallback(new IInvocationDataParameterCallback() {
			@SuppressWarnings("rawtypes")
			public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
				map.put("TxnTraceId", txnTraceId);
				map.put(APPLICATION_KEY, applicationName);
				map.put("Spring Router Id", Utils.getRouteIdFromLocal(invocationData, agent));

			}
		});

		// set the new trace-id - selecting the front-end span from the transaction data cache
		AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
		if (frontendInfo != null) {
			if (txnTraceId != null) {
				// keep the previous transaction id as a parameter on the frontend component
				asyncStack.decorateComponentWithParam(invocationData, TXN_ID_FOR_SCG_FRONTEND, frontendInfo.transactionId, "Frontend component");
				// update the long-lived transaction-id
				frontendInfo.transactionId = txnTraceId;
				// The modified frontend info is written back so the new id holds for the rest of
				// the transaction.
				asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData, frontendInfo);
			}
		}
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if (log.isDebugEnabled()) {
			log.debug("RouterTracer start");
		}
		super.ITracer_startTrace(tracerIndex, data);
		// Runs after the base tracer's own start logic.
		updateAsyncFrontendTransactionId(data);
	}

	private String getAppName(InvocationData data) {
		String applicationName = null;
		if (data == null) {
			return null;
		}

		// -- we need to get the transaction data that we are looking for
		String frontendName = getComponentNameFromStack(data);
		if (frontendName != null) {
			// -- we got the transaction - now we just extract the application name
			String[] frontendNameParts = frontendName.split("\\|");
			// The frontend component name is split on '|' and the third field is taken. For
			// example, "A|B|Shop|C" gives "Shop". Names with fewer than three fields give null.
			if (frontendNameParts.length >= 3) {
				applicationName = frontendNameParts[2];
			}
		}

		return applicationName;
	}

	/**
	 * Returns null when the transaction cache holds no frontend info.
	 */
	public String getComponentNameFromStack(InvocationData data) {
		// -- get the front-end component from the async stack - this is for the app name
		AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
		String componentName = null;
		if (frontendInfo != null) {
			componentName = frontendInfo.componentName;
			if (log.isDebugEnabled()) {
				log.debug("componentName" + componentName);
			}
		}
		return componentName;
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
