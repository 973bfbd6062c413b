/*
 * Locates and loads the agent's native libraries from the directory in the jspAgent_dir system
 * property, taking a Windows or Linux path by os.name. On Linux it first copies the XML library
 * into /tmp or /tmp/x64 and requires that directory and file to be owned by the current user and
 * not group or world writable. After loading, it writes the config.xml path into a shared
 * Rasp_Path file. Failures go to errorInfo, read through getErrorInfo, or to the Log. It also
 * removes agent files left by dead processes and reports whether String declares a tainted field.
 */
package com.brabeno.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UtilityTool {

	/**
	 * Only ever set on failure, so a later success leaves the earlier message in place.
	 */
	private static String errorInfo = null;
	
	public UtilityTool() {
	}

	public static String getErrorInfo() {
		return errorInfo;
	}
	
	public static boolean isWinPlatform() {
		return System.getProperty("os.name").contains("Win");
	}
	
	/**
	 * Copies s over d with one channel transfer; any exception is logged and gives false, and the
	 * streams are closed either way.
	 */
	private static boolean copyFile(File s, File d) {
		boolean result = true;
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;

		try {
			fi = new FileInputStream(s);
			fo = new FileOutputStream(d);
			in = fi.getChannel();
			out = fo.getChannel();
			in.transferTo(0, in.size(), out);
		}catch (Exception e)  {
			logStack(e);
			result = false;
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
				if (in != null) {
					in.close();
				}
				if (fo != null) {
					fo.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logStack(e);
			}
		}
		return result;
	}

	/**
	 * True only if f is not a symbolic link, its owner (links not followed) equals user.name, and
	 * neither group nor others may write it; any exception, such as on a file system without POSIX
	 * attributes, gives false.
	 */
	private static boolean isOwnedPrivately(File f) {
		try {
			Path p = f.toPath();
			if (Files.isSymbolicLink(p)) {
				return false;
			}
			String user = System.getProperty("user.name");
			String owner = Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName();
			if (user == null || !user.equals(owner)) {
				return false;
			}
			Set<PosixFilePermission> perms = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
			return !perms.contains(PosixFilePermission.GROUP_WRITE)
					&& !perms.contains(PosixFilePermission.OTHERS_WRITE);
		} catch (Exception e) {
			logStack(e);
			return false;
		}
	}

	public static String getJspAgentDir() {//linux下需要后面加文件分隔符
		return System.getProperty("jspAgent_dir");
	}
	
	/**
	 * Appends x64 and a separator on a 64-bit JVM, e.g. "/opt/agent/" becomes "/opt/agent/x64/";
	 * this relies on the base directory already ending in a separator.
	 */
	public static String getLibDir() {
		String libDir = getJspAgentDir();
		String arch = System.getProperty("sun.arch.data.model");
		if (arch.equals("64")) {
			libDir += "x64" + File.separator;
		}
		return libDir;
	}
	
	private static void reservWorkdir(String dstFile) {
		String workDir = getJspAgentDir();
		// Drops a slash before a drive letter, e.g. "/C:/agent/" becomes "C:/agent/".
		if (workDir.length() > 3 && workDir.charAt(0)=='/' && workDir.charAt(2)==':') {//特殊情况
			workDir = workDir.substring(1);
		}
		workDir += "config.xml";
		
		try {
			// Writes the config.xml path into dstFile, replacing its contents. A link in its place is
			// not followed.
			Writer writer = new OutputStreamWriter(Files.newOutputStream(new File(dstFile).toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS));
			writer.write(workDir);
			writer.close();
		} catch (IOException e) {
			logStack(e);
		}
	}
	
	/**
	 * Stops at the first missing DLL with its path in errorInfo; the three companion DLLs are
	 * loaded first and JSPAgent.dll last.
	 */
	public static boolean loadWinLibrarys() {
		boolean result = false;
		String libDir = getLibDir();
		String libPath = libDir + "JSPAgent.dll";
		File file = new File(libPath);
		if (!file.exists()) {
			errorInfo = libPath + " is not exist!";
		} else {
			String msvcr100Path = libDir + "msvcr100.dll";
			String msvcp100Path = libDir + "msvcp100.dll";
			file = new File(msvcr100Path);
			if (!file.exists()) {
				errorInfo = msvcr100Path + " is not exist!";
			} else {
				file = new File(msvcp100Path);
				if (!file.exists()) {
					errorInfo = msvcp100Path + " is not exist!";
				} else {
					String litexml = libDir + "litexml.dll";
					file = new File(litexml);
					if (!file.exists()) {
						errorInfo = litexml + " is not exist!";
					} else {
						System.load(msvcr100Path);
						System.load(msvcp100Path);
						System.load(litexml);
						System.load(libPath);
						String pathFile = "C:\\WINDOWS\\Temp\\Rasp_Path";
						reservWorkdir(pathFile);
						result = true;
					}
				}
			}
		}
		return result;
	}

	public static boolean loadLinuxLibrarys() {
		boolean result = false;
		String libDir = getLibDir();
		// With no x64 subdirectory the base directory is used instead, e.g. "/opt/agent/x64/"
		// becomes "/opt/agent/"; isX64 stays true, so the /tmp/x64 target is still chosen.
		boolean isX64 = libDir.endsWith("/x64/");
		if (isX64) {
			File x64Dir = new File(libDir);
			if (!x64Dir.exists()) {
				libDir = libDir.substring(0, libDir.lastIndexOf("x64/"));
			}
		}
		String libPath = libDir + "libJSPAgent.so";
		File file = new File(libPath);
		if (!file.exists()) {
			errorInfo = libPath + " is not exist!";
		} else {
			String xmlLib = libDir + "liblitexml_linux.so";
			file = new File(xmlLib);
			if (!file.exists()) {
				errorInfo = xmlLib + " is not exist!";
			} else {
				String destFile = null; 
				if (isX64) {
					destFile = "/tmp/x64/liblitexml_linux.so";
				} else {
					destFile = "/tmp/liblitexml_linux.so";
				}
				File dFile = new File(destFile);
				if (isX64) {
					File dir = new File("/tmp/x64");
					if (!dir.exists()) {
						dir.mkdir();
					}
					// Checked after mkdir, so a directory that already existed under another
					// owner, or writable by others, is rejected before anything is copied into it.
					if (!isOwnedPrivately(dir)) {
						errorInfo = dir.getPath() + " is not owned by the current user or is writable by others!";
						return result;
					}
				}
				// An existing copy is reused rather than refreshed, which is why the ownership
				// check below covers both a new and a reused file.
				if (!dFile.exists()) {
					File sFile = new File(xmlLib);
					if (!copyFile(sFile, dFile)) {
						return result;
					}
				}
				if (!isOwnedPrivately(dFile)) {
					errorInfo = destFile + " is not owned by the current user or is writable by others!";
					return result;
				}
				// A missing or incompatible library raises UnsatisfiedLinkError, an Error, handled
				// by the second catch; both catches return false without setting errorInfo.
				try {
					System.load(libPath);
				} catch (Exception e) {
					logStack(e);
					return result;
				} catch (UnsatisfiedLinkError ule) {
					Log.getInstance().writeLine("UnsatisfiedLinkError:" + ule.getLocalizedMessage());
					for (StackTraceElement ee: ule.getStackTrace()) {
						Log.getInstance().writeLine(ee.toString());
					}
					return result;
				}
				String pathFile = "/tmp/Rasp_Path";
				reservWorkdir(pathFile);
				// The engine takes its config path from this shared file, so it must be the current
				// user's own.
				if (!isOwnedPrivately(new File(pathFile))) {
					errorInfo = pathFile + " is not owned by the current user or is writable by others!";
					return result;
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The JspAgent property is set to true whether or not loading succeeded.
	 */
	public static boolean loadLibrarys() {
		boolean result = false;
		if (isWinPlatform()) {
			result = loadWinLibrarys();
		} else {
			result = loadLinuxLibrarys();
		}
		System.setProperty("JspAgent", "true");
		return result;
	}	

	public static String getConfigDir() {
		return getJspAgentDir();
	}

	public static String getLogDir() {
		return getJspAgentDir();
	}
	
	/**
	 * Returns "true" when java.lang.String declares a field named tainted, otherwise null, never
	 * "false".
	 */
	public static String taintedWorked() {
		String result = null;
		Class<?> c;
		try {
			c = Class.forName("java.lang.String");
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				if (field.getName().equals("tainted")) {
					result = "true";
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes agent_*.log, agent-bridge_*.jar and jarFile_*.log files whose embedded pid
	 * AgentBridge.isPidAlive reports as not alive.
	 */
	public static void deleteInvalidFiles() {
		String workDir = getJspAgentDir();
		File td = new File(workDir);
		File[] files = td.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith("agent_") && name.endsWith(".log")) {
					return true;
				}
				if (name.startsWith("agent-bridge_") && name.endsWith(".jar")) {
					return true;
				}
				if (name.startsWith("jarFile_")  && name.endsWith(".log")) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null if the directory is missing: there is nothing to delete then.
		if (files == null) {
			return;
		}
		List<File> delList = new ArrayList<File>();
		for (File file: files) {
			String name = file.getName();
			String endFlags = "";
			if (name.endsWith(".log")) {
				endFlags = ".log";
			} else if (name.endsWith(".jar")) {
				endFlags = ".jar";
			}
			// The pid lies between the first underscore and the suffix: "agent-bridge_1234.jar"
			// gives "1234", since the hyphen is not an underscore.
			int startPos = name.indexOf('_');
			int endPos = name.lastIndexOf(endFlags);
			String pidStr = name.substring(startPos + 1, endPos);
			if (!AgentBridge.isPidAlive(Integer.parseInt(pidStr))) {				
				delList.add(file);
			}
		}
		// Files are deleted only after the scan ends; a failed delete is ignored.
		for (File file: delList) {
			file.delete();
		}
	}
	
	/**
	 * The message and each frame are separate lines, and Log drops exact repeats, so frames shared
	 * with an earlier logged trace appear only once.
	 */
	public static void logStack(Exception e) {
		Log.getInstance().writeLine("Exception:" + e.getLocalizedMessage());
		for (StackTraceElement ee: e.getStackTrace()) {
			Log.getInstance().writeLine(ee.toString());
		}
	}
}
