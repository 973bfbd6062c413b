/*
 * Writes timestamped lines to agentBridge.log in the agent directory through one lazily created
 * shared instance, skipping any line already written during the process.
 */
package com.brabeno.agent;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class Log {

	private String logPath;
	private static Log instance;
	private FileWriter fw = null;
	private String lineSep = null;
	private Set<String> logSet = new HashSet<String>();
	
	private Log() {
		if (UtilityTool.isWinPlatform()) {
			lineSep = "\r\n";
		} else {
			lineSep = "\n";
		}
		logPath = UtilityTool.getLogDir() + "agentBridge.log";
		
		try {
			// FileWriter truncates an existing log; if opening fails, fw stays null and writeLine
			// drops every line.
			fw = new FileWriter(logPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized Log getInstance(){ 
		if (instance == null){  
			instance = new Log(); 
		} 
		return instance; 
	}

	public void setLogPath(String path) {
		if (logPath == null) {
			logPath = path;
		}
	}
	
	public void writeLine(String line) {
		// Matching is by exact text for the whole process, and a line enters the set even when fw
		// is null, so it is never written later.
		if (logSet.contains(line)) {//don't output repeated log
			return;
		}
		logSet.add(line);
		if (fw != null) {
			SimpleDateFormat  sdf = new  SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			try {
				fw.write(sdf.format(System.currentTimeMillis()) + ": " + line + lineSep);
				fw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
