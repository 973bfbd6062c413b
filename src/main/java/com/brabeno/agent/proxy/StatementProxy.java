package com.brabeno.agent.proxy;

import com.brabeno.agent.AgentBridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class StatementProxy implements InvocationHandler {
	
	private Object obj;
	
	public StatementProxy(Object obj) {
		this.obj = obj;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only String arguments are checked, before the real call runs; a null element would throw
		// here.
		if (CareMethod.toProcessStatement(method.getName())) {
			if (args != null) {
				for (Object arg: args) {
					if (arg.getClass().getName().equals("java.lang.String")) {
						AgentBridge.testSql((String)arg);
					}
				}
			}
		}
		// Exceptions from the target come back wrapped in InvocationTargetException.
		return method.invoke(obj, args);
	}
}
