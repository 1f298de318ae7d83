/*
 * Static reflection helpers for tracing Spring Cloud Gateway calls. They reach into the exchange
 * passed as the first invocation parameter to read the request path, matched route, attributes and
 * response status, and they name the filter being run. They also store and read the route id as a
 * parameter on the async stack's frontend component. Reflection failures are caught and sent to
 * the debug log, so callers get null or 0 instead of an exception. The helpers read the shared log
 * field, so getLogger must have run with an agent available first.
 */
package com.ca.apm.agent.extension.scg.utils;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

public class Utils {

	public static final String START_TIME_KEY = "wily_startTime";
	public static final String METRIC_SEPARATOR = ":";
	public static final String ROUTE_DISCOVERY_TIME_MS = "Route Discovery Time (ms)";
	public static final String KEY_ROUTE_ID = "routeId";
	/**
	 * Sentinel that getRouteIdFromLocal treats like a missing route id, which forces a fresh
	 * reflective lookup.
	 */
	public static final String NO_VALUE = "NOT";
	/**
	 * Placeholder token that replaceUrlRouteId replaces with the current route id.
	 */
	public static final String ROUTE_ID = "{route-id}";
	/**
	 * Key under which getFilterName caches the resolved filter name in the InvocationData.
	 */
	public static final String FILTER_NAME = "FILTER_NAME";
	/**
	 * Class name of the adapter that wraps a global filter; getFilterName unwraps its delegate
	 * field to name the inner filter.
	 */
	public static final String GATEWAY_FILTER_ADAPTER = "org.springframework.cloud.gateway.handler.FilteringWebHandler.GatewayFilterAdapter";
	
	private static final Module MODULE = new Module("Spring-Cloud-Gateway");
	/**
	 * Exchange attribute name that getRoute passes to getRequiredAttribute to fetch the matched
	 * route.
	 */
	private static final String GATEWAY_ROUTE_ATTR = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRoute";
	/**
	 * Stays null until getLogger runs while an agent is available.
	 */
	private static IModuleFeedbackChannel log = null;
	
	/*Turn off default Class constructor */
	private Utils() {
	}
	
	  /**
	   * Returns IModuleFeedbackChannel logger for Spring Cloud Gateway instrumentation module.
	   *
	   * @return logger module
	   */
	public static IModuleFeedbackChannel getLogger() {
		IAgent agent = getAgent();
		if (agent != null) {
			// Each call with an agent builds a new channel and replaces the old one; with no agent
			// the field keeps its earlier value, which is null on the first call.
			log = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), MODULE );
		}
		return log;
	}
	
  	public static IAgent getAgent() {
		IAgent agent = null;
		// AgentShim throws when no agent is loaded; the exception is swallowed, so callers get
		// null.
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
              //agent is null here
		}
		return agent;
	}  	

	/**
	 * Calls getDelegate method on Object.
	 * @param data
	 * @return value provided by the method
	 */
	public static String getFilterName(InvocationData data) {
        // A name cached by an earlier call on the same invocation wins, and the reflection below
        // is skipped.
        String filterNameFromLocal = (String)data.get(FILTER_NAME); 
        if (filterNameFromLocal != null) {
			return filterNameFromLocal;
		}
		
		/** Short name of the class associated with the method to be invoked via CANONICAL_NAME */
        String globalFilterName = null;
		Object obj = data.getInvocationObject();
		// The class of the object returned by getDelegate decides how the filter is named.
		try {
			/** Call getDelegate method to get the class object */
			Object delegate = ReflectionUtils.invokeMethodOnObject(obj, "getDelegate", true, log);
			if (delegate == null) {
				return null;
			}
			
			String gatewayFilter = delegate.getClass().getCanonicalName();
			
			if (log.isDebugEnabled()) {
				log.debug("class name" + gatewayFilter);
			}
			
			// getCanonicalName returns null for anonymous and local classes, so the binary name is
			// used for them.
			if (gatewayFilter == null) {
				gatewayFilter = delegate.getClass().getName();
			}
			// For the adapter, the simple class name of the wrapped filter is used; for example, a
			// delegate field holding a.b.LoggingFilter gives LoggingFilter.
			if(GATEWAY_FILTER_ADAPTER.equals(gatewayFilter)) {
				Object globalFilter = ReflectionUtils.getFieldValueOfObject(delegate.getClass(), delegate, "delegate");
				/** Get the short name of the canonical class for global filter */
				globalFilterName = globalFilter.getClass().getSimpleName();
		        if (log.isDebugEnabled()) { 
		          log.debug("class name" + globalFilterName);
		        }
			} else {
				/** Get the short name of the canonical class */
				int customFactoryFilterIndex = gatewayFilter.indexOf('$');
				// Otherwise the full name is cut at the first '$'; for example, an anonymous class
				// a.b.MyFactory$1 has no canonical name, falls back to a.b.MyFactory$1, and is
				// reported as a.b.MyFactory.
				if(customFactoryFilterIndex != -1)
				{
					gatewayFilter = gatewayFilter.substring(0,customFactoryFilterIndex);
				}
				globalFilterName = gatewayFilter;
			} 
		}catch (IllegalArgumentException e) {
			Utils.printExceptionMessage(e);
			
		} catch (IllegalAccessException e) {
			Utils.printExceptionMessage(e);
			
		} catch (InvocationTargetException e) {
			Utils.printExceptionMessage(e);
			
		} catch (ReflectionLookupException e) {
			Utils.printExceptionMessage(e);
			
		} catch (NoSuchFieldException e) {
			Utils.printExceptionMessage(e);
			
		}
		// Only a resolved name is cached, so after a reflection failure the next call on this
		// invocation tries again.
		if (globalFilterName != null) {
        data.put(FILTER_NAME, globalFilterName);
      }
		
		return globalFilterName;
	}  	
  	  	
	/**
	 * Sets the string metric for given metric path.
	 * @param dataAccumulatorFactory
	 * @param absolutePath
	 */
	public static void setStringMetric(DataAccumulatorFactory dataAccumulatorFactory, final String absolutePath, final String metricName) {
		dataAccumulatorFactory.safeGetStringConstantDataAccumulator(absolutePath, metricName);

	}
	
    /**
     * Exceptions are reported only by their message and only at debug level; nothing is rethrown.
     */
    public static void printExceptionMessage(Exception e) {
        if (log.isDebugEnabled()) {
            log.debug(e.getMessage());
		}
	}
	
  	/**
	 * 
	 * Returns the path of the request URI of the exchange
	 * @param data
	 * @return the request path, or null if it is not available
	 */
	public static String getNonNormalizedUrl(
			InvocationData data) {
		String urlPath = null;
		String methodName = "getRequest";
		
		// Walks exchange.getRequest().getURI().getPath() by reflection and stops with null at the
		// first missing link, since invokeMethod returns null for a null target.
		Object paramObj = data.getInvocationParameterAsObject(0);
		Object request = Utils.invokeMethod(paramObj, methodName, log);
		methodName = "getURI";
		if (request != null) { 
			Object uri = Utils.invokeMethod(request, methodName, log);
			methodName = "getPath";
			if (uri != null) {
				Object path = Utils.invokeMethod(uri, methodName, log);
				if (path != null) {
					urlPath = String.valueOf(path);
				}
			}
		    if (log.isDebugEnabled()) {
	            log.debug("end of start trace" + urlPath);
			}
		}
		return urlPath;
	}
	
	public static String getRoute(Object paramObj) {
		Object routeObj = null;
		String routeId = null;
		try {
			   // A failing invocation is wrapped in InvocationTargetException and caught, which
			   // leaves routeObj null and the result null.
			   routeObj =  ReflectionUtils.invokeMethodOnObject(paramObj, "getRequiredAttribute",
					   new Class[]{String.class},
					   new Object[]{GATEWAY_ROUTE_ATTR});
		   } catch (SecurityException e) {
			   Utils.printExceptionMessage(e); 
		   } catch (IllegalArgumentException e) {
			   Utils.printExceptionMessage(e); 
		   } catch (NoSuchMethodException e) {
			   Utils.printExceptionMessage(e);
		   } catch (IllegalAccessException e) {
			   Utils.printExceptionMessage(e);
		   } catch (InvocationTargetException e) {
			   Utils.printExceptionMessage(e);
		   }
		if (routeObj != null) {
			// String.valueOf turns a null getId result into the text "null", so routeId is
			// non-null whenever a route object was found.
			routeId = String.valueOf(Utils.invokeMethod(routeObj, "getId", log)); 
		}
		return routeId;
	}
	

	public static Object getAttributesMap(InvocationData data) {
		Object exchange = data.getInvocationParameterAsObject(0);
		Object attributes = null;
		// With no first parameter the result is null; otherwise it is whatever getAttributes
		// returns, as an untyped Object.
		if (exchange == null) {
			return null;
		} else  {
			String methodName = "getAttributes";
			attributes = Utils.invokeMethod(exchange, methodName, log); 
		}
		return attributes;
	}

	private static String getRouteIdWithInvocationData(InvocationData data) {
		Object paramObj = data.getInvocationParameterAsObject(0);
		return getRoute(paramObj);
	}

	public static String getRouteIdFromLocal(InvocationData data, IAgent agent) {
		// The frontend component's decoration is checked first; a missing value or the NOT
		// sentinel triggers a lookup on the exchange, and a found id is written back so later
		// getRouteProperty calls find it.
		String routeId = getRouteProperty(agent, data);
	    // check for routeid in local map
		if (routeId == null || routeId.equals(NO_VALUE)) {
	      routeId = getRouteIdWithInvocationData(data);
	    if (routeId != null) {
	      setRouterIdProperty(routeId, data);
	     } else if (log.isDebugEnabled()) {
	        log.debug("getRouteIdFromLocal: Router is not found ");
	      }
	    }
		return routeId;
	}

	/**
	 *  Method invocation with module feedback 
	 * @param object
	 * @param methodName
	 * @return
	 */
	public static Object invokeMethod(Object object, String methodName, IModuleFeedbackChannel logLocal) {
		Object result = null;
		// A null target gives null, so callers can chain lookups without checking each step.
		if (object == null) {
			return null;
		}
		try {
				result =  ReflectionUtils.invokeMethodOnObject(object, methodName, true, logLocal);
		} catch (IllegalAccessException e) {
			Utils.printExceptionMessage(e);
		} catch (InvocationTargetException e) {
			Utils.printExceptionMessage(e);
		} catch (ReflectionLookupException e) {
			Utils.printExceptionMessage(e);
		}
		return result;

	}	
	/** Replaces the {route-id} placeholder in the url
	 * with the route id of the current request.
	 * @param url
	 * @param data
	 * @return {String}
	 */
	public static String replaceUrlRouteId(String url, InvocationData data, IAgent agent) {
		// If the route id can't be resolved, the url comes back with the placeholder still in it.
		if (url.contains(ROUTE_ID)) {
		  String routeId = getRouteIdFromLocal(data, agent);
		  if (routeId != null) {
		    url = StringUtils.replace(url, ROUTE_ID, routeId);
		  } else if (log.isDebugEnabled()) {
		    log.debug("replaceUrlRouteId: Router is not found");
		  }
		}
		return url;
	}
	  /**
	   * Returns the HTTP response status
	   * @param data
	   * @return {int}  
	   */
	  public static int getHttpStatus(InvocationData data) {
	    // first parameter of gateway is serverWebExchange object.
	    Object exchange = data.getInvocationParameterAsObject(0);
	    String methodName = "getResponse";
	    // Status stays 0 when any link of getResponse().getStatusCode().value() is missing or
	    // reflection fails.
	    int status = 0;
	    // get access to the status
	    Object resp = invokeMethod(exchange, methodName, log); 
	    Object httpStatus  = null;
	    if (resp != null) {
	      methodName = "getStatusCode";
	    httpStatus = invokeMethod(resp, methodName, log);
	    }
	    Object value = null;
	    if (httpStatus != null) {
	      methodName = "value";
	      value = invokeMethod(httpStatus, methodName, log);
	    }
	    if (value != null) {
	        // convert the status code to int
	        status = ((Integer) value).intValue();
	        String message = "status " + httpStatus.toString();
	      if (log.isDebugEnabled()) {
	        log.debug(message);
	      }
	    }
	    return status;
	  }
	  
	  public static void handleFaultScenario(InvocationData data) {
		    String errorMessage = null;
		    
		    int statusCode = getHttpStatus(data);
		    // Only 400 to 599 counts as a fault; for example, 404 records an error, while 302 or
		    // the 0 returned for an unreadable status leaves the invocation untouched.
		    if (statusCode >= 400 && statusCode <= 599) {
		      errorMessage = "HTTP Error Response - status code" + statusCode;
		    }
		    if (errorMessage != null) {
		      // The exception is only recorded on the invocation for the tracer to report; it is
		      // never thrown here.
		      data.IParameterizedMethodTracer_setThrownException(new RuntimeException(errorMessage));
		      if (log.isDebugEnabled()) {
		    	  log.debug("error message is" + errorMessage); 
		      }
		    }	  
	  }
	  /** Get routeid property from Async VS */
	 public static String getRouteProperty(IAgent agent, InvocationData data) {
		 String routeId = null;
		 AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(agent); 
		 // Without the async stack feature there is no decoration to read, so null is returned.
		 if (asyncStack == null) {
			 return null;
		 }
	     routeId = asyncStack.getComponentDecoratedWithParam(data, KEY_ROUTE_ID,"Frontend component");
         return routeId;
	}
	 /** Set  routeid property to Async VS */
	public static void setRouterIdProperty(String value,InvocationData data) {
		// Looks up its own agent and quietly does nothing when no agent or async stack is
		// available.
		IAgent agent = getAgent();
		if (agent != null) {
			 AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(agent);
			 if (asyncStack != null) {
				 asyncStack.decorateComponentWithParam(data, KEY_ROUTE_ID,value,"Frontend component");
			     
			 }
		}
	}	
 
}
