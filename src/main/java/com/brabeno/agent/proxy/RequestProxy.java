package com.brabeno.agent.proxy;

import com.brabeno.agent.reflection.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards every call to obj, then marks returned values of selected request getters as tainted.
 */
public class RequestProxy implements InvocationHandler{

	private Object obj;

	public RequestProxy(Object obj) {
		this.obj = obj;
	}

	public void setTainted(Object src) {
		// Null results, such as absent headers, are skipped.
		if (src != null) {
			Reflection.invokeMethod(src, "setTainted");
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// The call runs first so only its result is marked, and its own exception reaches the
		// caller as it was thrown.
		Object ret;
		try {
			ret = method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
		String methodName = method.getName();
		if (methodName.equals("getHeader")
			|| methodName.equals("getParameter")
			|| methodName.equals("getContentType")
			|| methodName.equals("getQueryString")) {
			setTainted(ret);
		}
		return ret;
	}
}
