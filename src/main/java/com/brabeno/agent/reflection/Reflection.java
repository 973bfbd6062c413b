package com.brabeno.agent.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Calls methods and reads fields by name on objects whose classes the bridge does not compile
 * against. Every failure gives null.
 */
public class Reflection {

	/**
	 * Calls the method of that name taking args.length arguments, declared on obj's class or a
	 * superclass whatever its access, or inherited public from an interface.
	 */
	public static Object invokeMethod(Object obj, String methodName, Object... args) {
		if (obj == null) {
			return null;
		}
		Object[] values = args == null ? new Object[0] : args;
		Method method = null;
		for (Class<?> c = obj.getClass(); c != null && method == null; c = c.getSuperclass()) {
			method = findMethod(c.getDeclaredMethods(), methodName, values);
		}
		if (method == null) {
			method = findMethod(obj.getClass().getMethods(), methodName, values);
		}
		if (method == null) {
			return null;
		}
		try {
			method.setAccessible(true);
		} catch (RuntimeException e) {
			// A public method of a class in a package that is not open is still called as it is.
		}
		try {
			return method.invoke(obj, values);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first method of that name whose parameters can take the values, so that of two
	 * overloads with one argument the one for the value's type is called.
	 */
	private static Method findMethod(Method[] methods, String methodName, Object[] values) {
		for (Method method : methods) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(methodName) || types.length != values.length) {
				continue;
			}
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++) {
				fits = values[i] == null ? !types[i].isPrimitive() : types[i].isPrimitive() || types[i].isInstance(values[i]);
			}
			if (fits) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The value of the field of that name declared on obj's class or a superclass, whatever its
	 * access.
	 */
	public static Object getFieldByName(Object obj, String fieldName) {
		if (obj == null) {
			return null;
		}
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// Looked for on the superclass next.
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
