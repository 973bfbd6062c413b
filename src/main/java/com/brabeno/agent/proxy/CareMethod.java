/*
 * Classifies JDBC method names by exact, case-sensitive match: statement execution calls,
 * connection calls that prepare statements, and createStatement, whose result is to be proxied.
 * StatementProxy uses toProcessStatement to pass each String argument to AgentBridge.testSql
 * before the real call runs.
 */
package com.brabeno.agent.proxy;

public class CareMethod {
	
	private static String[] statementMethods = {"executeQuery","executeUpdate","execute"};
	private static String[] connectionMethods = {"prepareStatement","prepareCall"};
	private static String[] proxyStatementMethods = {"createStatement"};
	
	public CareMethod() {
		
	}
	
	public static boolean toProcessStatement(String methodName) {
		boolean retFlags = false;
		for (String sMethod: statementMethods) {
			if (sMethod.equals(methodName)) {
				retFlags = true;
				break;
			}
		}
		return retFlags;
	}
	
	public static boolean toProcessConnection(String methodName) {
		boolean retFlags = false;
		for (String sMethod: connectionMethods) {
			if (sMethod.equals(methodName)) {
				retFlags = true;
				break;
			}
		}
		return retFlags;
	}

	public static boolean toProxyStatement(String methodName) {
		boolean retFlags = false;
		for (String sMethod: proxyStatementMethods) {
			if (sMethod.equals(methodName)) {
				retFlags = true;
				break;
			}
		}
		return retFlags;
	}
}
