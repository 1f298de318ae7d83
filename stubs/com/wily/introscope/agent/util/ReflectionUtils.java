/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection on the monitored application's objects; the methods and fields found are made accessible. */
public class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** Calls the public method without parameters of that name. */
    public static Object invokeMethodOnObject(Object object, String methodName, boolean logFailure, IModuleFeedbackChannel log)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        return invokeMethodOnObject(object, methodName, new String[0], new Object[0], logFailure, log);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] arguments)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invoke(object.getClass().getMethod(methodName, parameterTypes), object, arguments);
    }

    /**
     * Calls the method with the named parameter types or, where the class has none,
     * its public method of that name whose parameters accept the arguments.
     */
    public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypeNames, Object[] arguments,
            boolean logFailure, IModuleFeedbackChannel log)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        try {
            Class<?>[] types = new Class<?>[parameterTypeNames.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = Class.forName(parameterTypeNames[i], false, object.getClass().getClassLoader());
            }
            return invokeMethodOnObject(object, methodName, types, arguments);
        } catch (ClassNotFoundException e) {
            return invoke(acceptingMethod(object, methodName, arguments, e, logFailure, log), object, arguments);
        } catch (NoSuchMethodException e) {
            return invoke(acceptingMethod(object, methodName, arguments, e, logFailure, log), object, arguments);
        }
    }

    public static Object getFieldValueOfObject(Class<?> declaringClass, Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Method acceptingMethod(Object object, String methodName, Object[] arguments, Exception cause,
            boolean logFailure, IModuleFeedbackChannel log) throws ReflectionLookupException {
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), arguments)) {
                return method;
            }
        }
        String message = "no method " + methodName + " of " + object.getClass().getName() + " accepts the arguments";
        if (logFailure && log != null) {
            log.debug(message);
        }
        throw new ReflectionLookupException(message, cause);
    }

    private static boolean accepts(Class<?>[] types, Object[] arguments) {
        if (types.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (arguments[i] != null && !types[i].isInstance(arguments[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object invoke(Method method, Object object, Object[] arguments)
            throws IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        return method.invoke(object, arguments);
    }
}
