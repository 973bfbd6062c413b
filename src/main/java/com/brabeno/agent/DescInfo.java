/*
 * Maps a monitored call to a short action label. Constructors, passed as method "<init>", are
 * looked up by fully qualified class name, and any other method by its bare name whatever its
 * class. getDescInfo returns null when nothing matches.
 */
package com.brabeno.agent;

import java.util.HashMap;
import java.util.Map;

public class DescInfo {

	//方法监控
	private static Map<String, String> methodMap = new HashMap<String, String>();
	//构造函数监控
	private static Map<String, String> clazzMap = new HashMap<String, String>();
	
	static {
		methodMap.put("start", "execute_command");
		methodMap.put("getConnection","sql_query");
		methodMap.put("getResponse", "read");
		methodMap.put("load", "load_file");
		methodMap.put("loadLibrary", "load_file");
		
		clazzMap.put("java.io.FileOutputStream", "create");
		clazzMap.put("java.io.RandomAccessFile", "create");
		clazzMap.put("java.net.Socket", "connect");
		clazzMap.put("java.io.FileInputStream", "read");
	}
	
	public DescInfo() {
	}
	
	public String getDescInfo(String clazz, String method) {
		String descInfo = null;
		// ("java.net.Socket", "<init>") gives "connect" while ("java.net.Socket",
		// "getInputStream") gives null; a null method throws NullPointerException.
		if (method.equals("<init>")) {
			if (clazzMap.containsKey(clazz)) {
				descInfo = clazzMap.get(clazz);
			}
		} else if (methodMap.containsKey(method)) {
			descInfo = methodMap.get(method);
		}
		return descInfo;
	}
	
}
