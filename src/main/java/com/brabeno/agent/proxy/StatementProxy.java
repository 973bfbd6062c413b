package com.brabeno.agent.proxy;

import com.brabeno.agent.AgentBridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatementProxy implements InvocationHandler {
	
	private Object obj;
	
	public StatementProxy(Object obj) {
		this.obj = obj;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only String arguments are checked, before the real call runs; others, null included,
		// are passed on untouched.
		if (CareMethod.toProcessStatement(method.getName())) {
			if (args != null) {
				for (Object arg: args) {
					if (arg instanceof String) {
						AgentBridge.testSql((String)arg);
					}
				}
			}
		}
		// The target's own exception reaches the caller as it was thrown.
		try {
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
