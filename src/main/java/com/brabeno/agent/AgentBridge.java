/*
 * Static bridge between hooks placed in application code and native checks. getUsed and
 * toInitBasicFunc must run first: they set the used and basicUsed flags, and every hook returns
 * early while its flag is false. The request-entry hooks special, special3 and reserve record the
 * current request in a thread-local through putObject, and client addresses are recorded through
 * setIP. File, process, socket, SQL and servlet-registration hooks read that per-thread state and
 * build a five-slot info array [description, class:method, detail, client IP, reserved body]. The
 * native process methods then receive that array together with the request object.
 */
package com.brabeno.agent;

import com.brabeno.agent.reflection.Reflection;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.rmi.transport.tcp.TCPConnection;

public class AgentBridge {
	/**
	 * Set only by getUsed from native init; gates the file, process, socket, SQL, RMI and
	 * registration hooks.
	 */
	private static boolean used = false;
	/**
	 * Set only by toInitBasicFunc from native basicInit; gates request filtering (special,
	 * special2, special3, getResponse, testA) and the body check in getReadData.
	 */
	private static boolean basicUsed = false;
	/**
	 * Once set, special handles POST bodies in two stages, and special2 finishes them using the
	 * URL saved in threadLocalUrl.
	 */
	private static boolean serviceModel = false;
	private static boolean postCheckDisabled = false;
	private static String customCharsetEncoding = null;
	/**
	 * Computed in getUsed; processFRead uses it to pick the lib directory separator.
	 */
	private static boolean isWin = false;
	private static boolean jarFileStored = false;
	/**
	 * Latched true by the first putObject or non-loopback setIP and never reset, so
	 * process(Object) and processSocket(SocketAddress) keep running on threads that have no
	 * request.
	 */
	private static boolean requestAlreadyCome = false;
	private static boolean urlsAlreadyCome = false;
	/**
	 * Statement prefixes that preCheck skips, compared against the upper-cased first eight
	 * characters of the SQL.
	 */
	private static List<String> excludeStrings = Arrays.asList("SHOW","SET","ROLLBACK");
	/**
	 * Request object of the current thread; it is replaced when the next putObject on the same
	 * thread supplies a different object.
	 */
	private static ThreadLocal<Object> threadLocalObject = new ThreadLocal<Object>();
	private static ThreadLocal<String> threadLocalIP = new ThreadLocal<String>();
	private static ThreadLocal<String> threadLocalUrl = new ThreadLocal<String>();
	/**
	 * Request body text stored by getReadData; it fills slot 4 of every info array and is cleared
	 * when a different request object is put.
	 */
	private static ThreadLocal<String> localReserver = new ThreadLocal<String>();
	/**
	 * Marker set when processConnect accepts an outbound connection; the next processFRead on the
	 * thread consumes it and reports with mode 100.
	 */
	private static ThreadLocal<String> localXReserver = new ThreadLocal<String>();
	/**
	 * Matches lowercased names ending in a static-resource extension, or containing one of four
	 * .properties names; that alternative is unanchored, so find() also matches a name like
	 * abc_jndi.properties.
	 */
	private static Pattern patternIgnore = Pattern.compile("((.*\\.(class|js|less|vm|css|png|jpeg|jpg|gif)$)|((i18n|jndi|net|velocity)\\.properties))");
	
	private static boolean isFileIgnore(String fileName)
	{
		// A name with no dot is never ignored and skips the regex; "/WEB-INF/Logo.PNG" is
		// lowercased to "/web-inf/logo.png" and matches png$.
		int index = fileName.lastIndexOf(".");
		if(index != -1)
		{
			Matcher matcher = patternIgnore.matcher(fileName.toLowerCase());
			return matcher.find();
		}
		
		return false;
	}
	public static void putObject(Object obj)
	{
		if(obj != null && used)
		{
			if(! requestAlreadyCome)
			{
				requestAlreadyCome = true;
			}
			
			// storeJarPath runs once, at the first request; before that, processFRead collects jar
			// paths itself.
			if(!jarFileStored)
			{
				storeJarPath();
				jarFileStored = true;
			}
			
			// A new request drops the body kept for the one before it on this thread.
			if(threadLocalObject.get() != obj)
			{
				localReserver.remove();
			}
			threadLocalObject.set(obj);
		}
	}

	public static Object getObject()
	{
		return threadLocalObject.get();
	}

	public static boolean isLoopBack(String ip)
	{
		if(ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1"))
		{
			return true;
		}
		else
			
			return false;
	}
	public static void setIP(String ip)
	{
		// Loopback addresses are never stored and clear the one stored before, so purely local
		// traffic leaves getIP null and is filtered out of file and process reports.
		if(! isLoopBack(ip))
		{
			if(! requestAlreadyCome)
			{
				requestAlreadyCome = true;
			}
			
			threadLocalIP.set(ip);
		}
		else
		{
			threadLocalIP.remove();
		}
	}

	public static String getIP()
	{
		return threadLocalIP.get();
	}

	public static void reserveData(String data)
	{
		// Overwrites the previous value, so when a body arrives in several reads only the last
		// chunk is kept.
		localReserver.set(data);
	}

	public static String getDataFromReserver()
	{
		return localReserver.get();
	}

	public static void openServiceModel()
	{
		serviceModel = true;
	}

	public static void disablePostCheck()
	{
		postCheckDisabled = true;
	}

	public static boolean toInitBasicFunc()
	{
		// Stays null when the property is unset, in which case setReqCharacterEncoding does
		// nothing.
		customCharsetEncoding = System.getProperty("custom_charset", null);
		String configDir = UtilityTool.getConfigDir();
		basicUsed = basicInit(configDir);
		return basicUsed;
	}

	public static String getObjectByName(Object req,String methodName)
	{
		// Expects the named no-argument method to return a String or null; any other return type
		// fails on the cast.
		return (String)Reflection.invokeMethod(req, methodName);
	}

	public static void reserve(Object req)
	{
		// putObject checks used again; the check here only avoids the call.
		if(used)
		{
			if(req != null)
			{
				putObject(req);
			}
		}
		
		return;
	}
	
	public static boolean getUsed()
	{ 
		// Must run before the file hooks because processFRead reads isWin; used stays false when
		// the libraries fail to load or init fails.
		isWin = System.getProperty("os.name").contains("Win");
		if(UtilityTool.loadLibrarys())
		{
			String configDir = UtilityTool.getConfigDir();
			used = init(configDir);
			if(! used)
			{
				Log.getInstance().writeLine("Java_com_brabeno_agent_AgentBridge_init failed");
			}
		}
		else 
		{
			String info = UtilityTool.getErrorInfo();
			Log.getInstance().writeLine(info);
		}
		
		// Runs whether or not initialisation succeeded.
		UtilityTool.deleteInvalidFiles();
		return used;
	}

	/**
	 * True when the content type is missing or is an upload (multipart or octet-stream) body.
	 */
	private static boolean uploadPost(Object req)
	{
		String contentType = getObjectByName(req, "getContentType");
		if(contentType == null)
		{
			return true;
		}
		
		if(contentType.contains("multipart/form-data") || contentType.contains("application/octet-stream"))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Only used on POSTs that arrive without an encoding, so the charset is set before anything
	 * reads the body.
	 */
	private static void setReqCharacterEncoding(Object req)
	{
		if(customCharsetEncoding != null)
			Reflection.invokeMethod(req, "setCharacterEncoding", customCharsetEncoding);
	}
	
	/**
	 * Entry hook for a request. A POST with checking disabled, or any POST outside service model,
	 * is filtered at once with isSpectial false. In service model a POST with an encoding and a
	 * non-upload type is also filtered at once. Any other service-model POST has its URI saved for
	 * special2 and falls through, so the last line passes isSpectial equal to serviceModel;
	 * non-POST requests take that last line too.
	 */
	public static boolean special(Object req, Object resp)
	{
		if(! basicUsed)
		{
			return false;
		}
		
		if(req == null || resp == null)
		{
			return false;
		}
		
		putObject(req);
		Class<?> reqClazz = req.getClass();
		Class<?> respClazz = resp.getClass();
		String method = getObjectByName(req, "getMethod");
		
		if(method.equals("POST"))
		{
			if(postCheckDisabled)
				return Filter(req,reqClazz,resp,respClazz,false,null);
			
			String code = getObjectByName(req, "getCharacterEncoding");
			if(! serviceModel)
			{
				if(code == null)
				{
					setReqCharacterEncoding(req);
				}
				
				return Filter(req,reqClazz,resp,respClazz,false,null);	
			}
			else {
				if(code != null)
				{
					if(! uploadPost(req)) 
					{
						return Filter(req,reqClazz,resp,respClazz,false,null);
					}
				}

				String url = getObjectByName(req, "getRequestURI");
				threadLocalUrl.set(url);
			}
		}
		
		return Filter(req,reqClazz,resp,respClazz,serviceModel,null);
	}
	
	/**
	 * Runs only when special saved a URI on this thread. If the first URI "/a" was forwarded to
	 * "/b", outUrl is "/a"; if the URI is the same, outUrl is null. Removing the URI makes a
	 * second call return false.
	 */
	public static boolean special2(Object req, Object resp)
	{
		if(! basicUsed)
		{
			return false;
		}
		
		if(req == null || resp == null)
		{
			return false;
		}
		
		String firstUrl = threadLocalUrl.get();
		if(firstUrl != null)
		{
			String outUrl = null;
			String url = getObjectByName(req, "getRequestURI");
			if(!firstUrl.equals(url))
				outUrl = firstUrl;
			
			Class<?> reqClazz = req.getClass();
			Class<?> respClazz = resp.getClass();
			threadLocalUrl.remove();
			return Filter(req,reqClazz,resp,respClazz,false,outUrl);
		}
		return false;
	}
	
	/**
	 * Like special without the service-model branch: it always filters with isSpectial false,
	 * setting the custom charset only for a POST that has no encoding and has checking enabled.
	 */
	public static boolean special3(Object req, Object resp)
	{
		if(! basicUsed)
		{
			return false;
		}
		
		if(req == null || resp == null)
		{
			return false;
		}
		
		putObject(req);
		Class<?> reqClazz = req.getClass();
		Class<?> respClazz = resp.getClass();
		String method = getObjectByName(req, "getMethod");
		
		if(method.equals("POST"))
		{
			if(postCheckDisabled)
				return Filter(req,reqClazz,resp,respClazz,false,null);
			
			String code = getObjectByName(req, "getCharacterEncoding");
			if(code !=null)
			{
				return Filter(req,reqClazz,resp,respClazz,false,null);
			}
			setReqCharacterEncoding(req);
		}
		
		return Filter(req,reqClazz,resp,respClazz,false,null);
	}

	public static void getResponse(Object resp)
	{
		if(! basicUsed)
		{
			return;
		}
		
		if(resp == null)
		{
			return;
		}
		
		Class<?> respClazz = resp.getClass();
		processHost(resp, respClazz);
	}
	
	/**
	 * validInfo must be a String[]; {"ls","-l"} becomes "ls -l" after the trailing space is
	 * removed, and an empty array gives "".
	 */
	private static String[] processArray(String clazz, String method, Object validInfo)
	{

		String [] items = (String[])validInfo;
		StringBuilder sb = new StringBuilder();
		for(String item:items)
		{
			sb.append(item);
			sb.append(' ');
		}
		
		int sLen = sb.length();
		
		if(sLen != 0)
		{
			sb.deleteCharAt(sLen - 1);
		}

		return new String[]{new DescInfo().getDescInfo(clazz, method),clazz + ":" + method, sb.toString(),getIP(),getDataFromReserver()};
	}
	
	/**
	 * Same five-slot layout as processArray, with the detail passed in unchanged.
	 */
	private static String[] generalArray(String clazz, String method, String info)
	{
		return new String[]{new DescInfo().getDescInfo(clazz, method),clazz + ":" + method, info,getIP(),getDataFromReserver()};
	}
	
	public static void throwIOException() throws IOException
	{
		throw new IOException("Ilegal Access");
	}
	
	/**
	 * Maps the open mode to a flag set: null or any mode other than "r" and "rw…" gives 0, "r"
	 * gives 1, "rw" gives 2, "rws" gives 6, "rwd" gives 10. Any other mode starting with "rw"
	 * gives -1, and the method returns without reporting.
	 */
	public static void processFile(File file, String mode)
	{
		if(! used)
		{
			return;
		}
		
		String name = file != null ? file.getPath():null;
		if(name != null)
		{
			int imode = 0;
			if(mode != null)
			{
				if(mode.equals("r"))
				{
					imode = 1;
				}
				else if(mode.startsWith("rw"))
				{
					imode = 2;
					if(mode.length() > 2)
					{
						if(mode.equals("rws"))
						{
							imode |= 4;
						}
						else if(mode.equals("rwd"))
						{
							imode |= 8;
						}
						else 
						{
							imode = -1;
						}
					}
				}

				if(imode < 0)
				{
					return;
				}
			}
			
			Object obj = getObject();

			// Reports only when the thread has a request or a non-loopback client address.
			if(obj == null && getIP() == null)
			{
				return;
			}

			if(imode == 1)
			{
				// Only read-only opens consult the static-resource ignore list.
				if(isFileIgnore(name))
				{
					return;
				}
			}
			
			Class<?> cls = obj != null ? obj.getClass():null;
			// Frame 2 is the method that called processFile; its class and method name become slot
			// 1.
			StackTraceElement e = Thread.currentThread().getStackTrace()[2];
		    String[] infos = generalArray(e.getClassName(), e.getMethodName(), name);
		    if(imode == 1)
		    {
		    	// For read-only opens, "read" replaces the description from DescInfo.
		    	infos[0] = "read";
		    }
			process(obj, cls, infos, imode);
		}
	}
	
	/**
	 * Reports reads of the HttpServletResponse stored in the struts2 ActionContext.
	 */
	public static void processStruts2Read(String key)
	{
		if(! used)
		{
			return;
		}

		Object obj = getObject();
		if(obj == null)
		{
			return;
		}

		// Only this one key is reported; the info array has no detail, IP or body.
		if(! key.equals("com.opensymphony.xwork2.dispatcher.HttpServletResponse"))
		{
			return;
		}

		String[] infos = new String[] { "read", "com.opensymphony.xwork2.ActionContext:get", null, null, null };
		process(obj, obj.getClass(), infos, 0);
	}

	/**
	 * validInfo must be a String[] of command parts; processArray joins them. Unlike the file
	 * hooks, this one still runs without a request or IP once requestAlreadyCome has latched. It
	 * calls processWs first when a request exists, then process with mode 0.
	 */
	public static void process(Object validInfo)
	{
		if(! used)
		{
			return;
		}

		Object obj = getObject();

		if(obj == null && ! requestAlreadyCome && getIP() == null)
		{
			return;
		}

		String[] infos = processArray("java.lang.ProcessImpl", "start", validInfo);
		Class<?> cls = obj != null ? obj.getClass():null;
		if(obj != null)
		{
			processWs(obj,cls,infos);
		}

		process(obj, cls, infos, 0);
	}
	
	public static void processFRead(File file)
	{
		if(! used)
		{
			return;
		}
		
		String name = file != null ? file.getPath():null;
		if(name != null)
		{
			Object obj = getObject();
			if(obj == null)
			{
				// Before the first request, jar reads under a lib directory are recorded unless
				// they sit under jre/lib, e.g. "/opt/app/lib/x.jar" is kept and
				// "/usr/java/jre/lib/rt.jar" is skipped.
				if(!jarFileStored)
				{
					String flags = "/lib/";
					if(isWin)
					{
						flags = "\\lib\\";
					}
					
					if(name.indexOf(flags) != -1 && (!name.contains("jre" + flags)))
					{
						if(name.endsWith(".jar"))
						{
							reserveJarPath(name);
						}
					}
				}
				// With no request object, the read is reported only when a non-loopback client IP
				// is set on the thread.
				if(getIP() == null)
				{
					return;
				}
			}
			
            if(isFileIgnore(name))
            {
            	return;
            }
            
            int mode = 0;
            // Links an outbound connection accepted by processSocket(SocketAddress) to the next
            // file read on the same thread, then clears the marker so only that one read gets mode
            // 100.
            if(localXReserver.get() != null)
            {
            	localXReserver.remove();
            	mode = 100;
            }
            
			Class<?> cls = obj != null ? obj.getClass():null;
		    String[] infos = generalArray("java.io.FileInputStream", "<init>", name);
			process(obj, cls, infos, mode);
		}
	}
	
	public static void processWs(Object validInfo)
	{
		if(! used)
		{
			return;
		}

		Object obj = getObject();
		if(obj == null)
		{
			return;
		}
		// Frame 2 is the caller of this method; validInfo must be a String or null.
		StackTraceElement e = Thread.currentThread().getStackTrace()[2];
	    String[] infos = generalArray(e.getClassName(), e.getMethodName(), (String)validInfo);
	    Class<?> clazz = obj.getClass();
		processWs(obj,clazz,infos);
	}
	
	
	/**
	 * 检测出站
	 */
	public static void processSocket(String info)
	{
		if((! used) || info == null)
		{
			return;
		}
		
		Object obj = getObject();
		if(obj == null)
		{
			return;
		}

		String[] infos = generalArray("java.net.Socket", "<init>", info);
		process2(obj, obj.getClass(), infos);
	}
	
	/**
	 * Runs without a current request once requestAlreadyCome has latched. It skips unresolved and
	 * loopback destinations. The client address comes from the request's getRemoteAddr, or from
	 * the thread IP when there is no request.
	 */
	public static void processSocket(SocketAddress endpoint)
	{
		if((! used) || ! requestAlreadyCome || endpoint == null)
		{
			return;
		}
		if(!(endpoint instanceof InetSocketAddress))
		{
			return;
		}
		
		InetSocketAddress addr = (InetSocketAddress)endpoint;
		int port = addr.getPort();
		InetAddress iaddr = addr.getAddress();
		if(iaddr == null)
		{
			return;
		}
		
		String saddr = iaddr.getHostAddress();
		
		if(saddr == null || isLoopBack(saddr))
		{
			return;
		}
		
		String remoteAddr = null;
		Object obj = getObject();
		if(obj != null)
		{
			remoteAddr = getObjectByName(obj,"getRemoteAddr");
		}
		else
		{
			remoteAddr = getIP();
		}
		
	    boolean result =  processConnect(remoteAddr, saddr, port);
	    if(result)
	    {
	    	localXReserver.set("xxe");
	    }
	}
	
	public static void processSocket2()
	{
		if(! used)
		{
			return;
		}

		Object obj = getObject();
		if(obj == null)
		{
			return;
		}

		String[] infos = generalArray("java.net.Socket", "<init>", null);
		process2(obj, obj.getClass(), infos);
	}
	
	public static ClassLoader getClassLoader() {
		// A class loaded by the bootstrap loader reports a null loader, so the system loader is
		// used instead.
		return AgentBridge.class.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : AgentBridge.class.getClassLoader();
	}

	public static Class<?> LoadClass(String name) throws ClassNotFoundException
	{
		ClassLoader c = getClassLoader();
		return c.loadClass(name);
	}
	
	public static void getRemoteIp(String addr)
	{
		if(! used)
		{
			return;
		}

		if(addr.equals("<closed>"))
		{
			return;
		}

		if(addr.startsWith("/"))
		{
			addr = addr.substring(1);
		}
		
		setIP(addr);
	}
	
	/**
	 * Records the peer address, then asks isIllegal about it. A rejected peer is refused through
	 * obj's own private rejectConnection(int, String). getDeclaredMethod searches only obj's
	 * class, so a missing method throws NoSuchMethodException to the caller.
	 */
	public static void getSocket(Socket sock, Object obj) throws Exception {
		if(used && sock != null)
		{
			String ipaddr = sock.getInetAddress().getHostAddress();
			setIP(ipaddr);
			if(isIllegal(ipaddr))
			{
				//断开连接
				Log.getInstance().writeLine("T3 interrupt ip :" + ipaddr);
				Method method = obj.getClass().getDeclaredMethod("rejectConnection", int.class, String.class);
				method.setAccessible(true);
				
				method.invoke(obj, 1,"Illegal Access.");
			}
		}
	}
	
	/**
	 * Null or shorter than eight characters returns false. "set names utf8" becomes "SET NAME" and
	 * is excluded; "select 1" becomes "SELECT 1" and passes.
	 */
	private static boolean preCheck(String sql)
	{
		boolean result = true;
		if(sql == null)
		{
			result = false;
		}
		else
		{
			if(sql.length() >= 8)
			{
				String sqlT = sql.substring(0, 8).toUpperCase();
				for(String item:excludeStrings)
				{
					if(sqlT.startsWith(item))
					{
						result = false;
						break;
					}
				}
			}
			else
				result = false;
		}
		
		return result;
	}
	
	public static void testMysql(String sql)
	{
		if(used)
		{
			if(! preCheck(sql))
			{
				return;
			}
			Object obj = getObject();
			if(obj != null)
			{
				// getBytes uses the platform default charset.
				processSql(obj, obj.getClass(), sql.getBytes());
			}
		}
	}

	public static void testOracle(byte[] sql)
	{
		if(used)
		{
			if(sql == null)
			{
				return;
			}
			
			// Statements reached from a frame whose text contains PreparedStatement, three frames
			// up, are skipped.
			String info = Thread.currentThread().getStackTrace()[3].toString();
			if(info.contains("PreparedStatement"))
			{
				return;
			}
			
			Object obj = getObject();
			if(obj != null)
			{
				byte [] t = null;
				try {
					// Decodes the bytes as UTF-8 and re-encodes them in the platform default
					// charset before the check.
					t =  new String(sql,"UTF-8").getBytes();
				} catch (UnsupportedEncodingException e) {
					t = sql;
				}

				processSql(obj, obj.getClass(), t);
			}
		}
	}
	
	public static void testSqlserver(List<String> batchSql)
	{
		// Each element goes through the String overload, which skips null entries.
		ListIterator<String> iterator = batchSql.listIterator();
		while(iterator.hasNext())
		{
			testSqlserver(iterator.next());
		}
	}
	
	public static void testSqlserver(String sql)
	{
		if(used)
		{
			if(sql == null)
			{
				return;
			}

			Object obj = getObject();
			if(obj != null)
			{
				processSql(obj, obj.getClass(), sql.getBytes());
			}
		}
	}
	
	public static void testPostgresql(String sql)
	{
		if(used)
		{
			if(! preCheck(sql))
			{
				return;
			}
			// Same PreparedStatement skip as testOracle, but looking six frames up.
			String info = Thread.currentThread().getStackTrace()[6].toString();
			if(info.contains("PreparedStatement"))
			{
				return;
			}
			Object obj = getObject();
			if(obj != null)
			{
				processSql(obj, obj.getClass(), sql.getBytes());
			}
		}
	}
	
	
	/**
	 * Applies no prefix filter and no null check, unlike the other test methods.
	 */
	public static void testSql(String sql)
	{
		if(used)
		{
			Object obj = getObject();
			if(obj != null)
			{
				processSql(obj, obj.getClass(), sql.getBytes());
			}
		}
	}
	
	/**
	 * basicUsed false or a null outFilter result both yield defaultValue.
	 */
	public static String testA(int type, String defaultValue) 
	{ 
		if(! basicUsed)
		{
			return defaultValue;
		}
		
		String out = outFilter(type);
		if(out != null)
		{
			return out;
		}
		
		return defaultValue;
	}

	
	public static void setTainted(Object src)
	{
		if(src != null)
		{
			Reflection.invokeMethod(src, "setTainted");
		}
	}
	
	public static void processRMI(Object connection)
	{
		if(! used)
		{
			return;
		}
		Socket socket = null;
		// Any other connection type leaves socket null, and nothing is recorded.
		if(connection instanceof TCPConnection)
		{
			Class<?> clazz = connection.getClass();
			try {
				// Reads the private socket field by reflection; a failure is printed and leaves
				// socket null.
				Field field = clazz.getDeclaredField("socket");
				field.setAccessible(true);

				Object obj = field.get(connection);
				if(obj instanceof Socket)
				{
					socket = (Socket)obj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
		
		if(socket != null)
		{
			InetAddress addr = socket.getInetAddress();
			if(addr == null)
			{
				return;
			}
			
			String ipaddr = addr.getHostAddress();
			if(ipaddr == null)
			{
				return;
			}
			
			setIP(ipaddr);
		}
	}
	
	public static void getRMISocket(Object conn) {
		if (!used) {
			return;
		}
		// The field value is cast to Socket, so the field must hold a Socket or null.
		Socket socket=(Socket)Reflection.getFieldByName(conn,"socket");
		if (socket != null) {
			InetAddress addr = socket.getInetAddress();
			if(addr == null)
			{
				return;
			}
			String ipaddr = addr.getHostAddress();
			if (ipaddr != null) {
				setIP(ipaddr);
			}
		}
	}
	public static Object getObjectByName2(Object req,String methodName)
	{
		return Reflection.invokeMethod(req, methodName);
	}
	public static void getRMISocket2(Object request){
		if (!used) {
			return;
		}
		// Follows getEndPoint, then getRemoteChannel, then getInetAddress, stopping at the first
		// null.
		Object  objEndpoint=getObjectByName2(request,"getEndPoint");
		if (objEndpoint != null) {
			Object  objChannel=getObjectByName2(objEndpoint,"getRemoteChannel");
			if (objChannel != null) {
				InetAddress addr= (InetAddress) getObjectByName2(objChannel,"getInetAddress") ;
				if(addr == null)
				{
					return;
				}
				String ipaddr = addr.getHostAddress();
				if (ipaddr != null) {
					setIP(ipaddr);
				}
			}
		}
	}

	public static void getReadData(byte[] data, int len) throws IOException
	{
		// Runs when either flag is set; each later stage checks its own flag.
		if((!used) && (!basicUsed))
		{
			return;
		}
		
		if(len <=0 )
		{
			return;
		}
		
		if(data == null)
		{
			return;
		}
		
		Object reqObj = getObject();
		if(reqObj == null)
		{
			return;
		}
		
		String contentType = getObjectByName(reqObj, "getContentType");
		if(contentType == null)
		{
			return;
		}
		
		// Octet-stream bodies and requests without a content type are neither kept nor checked.
		if(contentType.contains("application/octet-stream"))
		{
			return;
		}
		
		boolean urlencoded = contentType.contains("application/x-www-form-urlencoded");

		// Keeps the first len bytes as text for the info arrays, decoded in the default charset.
		if(used && !urlencoded)
		{
			reserveData(new String(data,0,len));
		}
		
		if( ! basicUsed)
		{
			return;
		}
		
		if(contentType.contains("multipart/form-data"))
		{
			return;
		}
		
		// A JSON body is checked; a urlencoded body is checked only when post checking is
		// disabled. When specialCheckSql flags the body, throwIOException makes the read throw
		// "Ilegal Access" to its caller.
		if(postCheckDisabled || ! urlencoded)
		{
			if(specialCheckSql(reqObj ,reqObj.getClass(), new String(data,0,len)))
			{
				throwIOException();
			}
		}
	}

	public static boolean Filter(Object req, Class<?> reqClazz, Object resp, Class<?> respClazz, boolean isSpectial, String url)
	{
		try
		{
			// Any exception from the native filter becomes false.
			return filter(req, reqClazz, resp, respClazz, isSpectial, url);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static void setLangEnv()
	{
		setEnv();
	}
	
	public static synchronized void processUrls(URL [] urls)
	{
		if(urlsAlreadyCome)
		{
			return;
		}
		
		// A null array returns before the flag is set, so a later call can still scan.
		if(urls == null)
		{
			return;
		}
		
		for(URL url:urls)
		{
			if(url == null)
			{
				continue;
			}
			
			String file = url.getFile();
			if(file != null)
			{
				// Records nested Spring Boot jars, e.g. a file part ending in
				// "/BOOT-INF/lib/a.jar!/".
				if(file.indexOf("/BOOT-INF/lib/") != -1 && file.endsWith(".jar!/"))
				{
					reserveJarPath(file);
				}
			}
		}
		
		urlsAlreadyCome = true;
	}
	
	public static void checkAddFilter(Object filterName)
	{
		if(used)
		{
			Object obj = getObject();
			if(obj != null)
			{
				String name = "Object";
				// Non-String names are reported as "Object".
				if(filterName instanceof String)
				{
					name = (String)filterName;
				}

				StackTraceElement e = Thread.currentThread().getStackTrace()[2];
				String[] infos = generalArray(e.getClassName(), e.getMethodName(), name);
				Class<?> clazz = obj.getClass();
				process(obj, clazz, infos, 0);
			}
		}
	}
	
	
	public static void checkCatalinaFilter(String label, Object filterDef)
	{
		if(used)
		{
			Object obj = getObject();
			if(obj != null)
			{	
				// Other labels are ignored. For addFilterDef the name comes from getFilterName on
				// filterDef's own class, and any failure drops the report. For addServletMapping,
				// a non-String value leaves the name as "addServletMapping:".
				if(label.equals("addFilterDef") || label.equals("addServletMapping"))
				{
					String name = label + ":";
					if(label.equals("addFilterDef"))
					{
						try
						{
							Class<?> clz = filterDef.getClass();
							Method method = clz.getDeclaredMethod("getFilterName");
							method.setAccessible(true);
							name += (String)method.invoke(filterDef);
						}
						catch(Exception e)
						{
							return;
						}
					}
					else if(label.equals("addServletMapping"))
					{
						if(filterDef instanceof String)
						{
							name += filterDef;
						}
					}

					StackTraceElement e = Thread.currentThread().getStackTrace()[2];
					String[] infos = generalArray(e.getClassName(), e.getMethodName(), name);
					Class<?> clazz = obj.getClass();
					process(obj, clazz, infos, 0);
				}

			}
		}
	}

	public static void checkGetSystemInfo(Object srcObj)
	{
		if(used)
		{
			Object obj = getObject();
			if(obj != null)
			{
				String name = null;
				// A File is reported as "getAbsolutePath"; a String is reported only if it is one
				// of six system property names.
				if(srcObj instanceof File)
				{
					name = "getAbsolutePath";
				}
				else if(srcObj instanceof String)
				{
					name = (String)srcObj;
					boolean toCheck = false;
					if(name.equals("java.version") || name.equals("os.version") || name.equals("os.name") || name.equals("user.name") || name.equals("user.home") || name.equals("java.io.tmpdir"))
					{
						toCheck = true;
					}
					
					if(!toCheck)
					{
						return;
					}
				}
				else{
					return;
				}

				StackTraceElement e = Thread.currentThread().getStackTrace()[2];
				String[] infos = generalArray(e.getClassName(), e.getMethodName(), name);
				Class<?> clazz = obj.getClass();
				process(obj, clazz, infos, 0);
			}
		}
	}
	
	public static void checkHttp2Outer(URL url)
	{
		if(used)
		{
			if(url == null || url.getHost() == null)
			{
				return;
			}
			
			Object obj = getObject();
			if(obj != null)
			{
				StackTraceElement e = Thread.currentThread().getStackTrace()[2];
				String[] infos = generalArray(e.getClassName(), e.getMethodName(), url.toString());
				// Slot 0 is replaced by the host, and slot 2 keeps the full URL.
				infos[0] = url.getHost();
				Class<?> clazz = obj.getClass();
				process(obj, clazz, infos, 0);
			}
		}
	}

	/**
	 * Declared native; their implementations must be linked before the first call, otherwise the
	 * call throws UnsatisfiedLinkError.
	 */
	public native static boolean init(String configDir);
	public native static boolean basicInit(String configDir);
	public native static void process(Object obj ,Class<?> cls, String[] infos, int mode);
	public native static void process2(Object obj ,Class<?> cls, String[] infos);
	public native static void processSql(Object obj ,Class<?> cls, byte[] sql);
	public native static void processHost(Object resp, Class<?> respClazz);
	public native static boolean filter(Object req, Class<?> reqClazz, Object resp, Class<?> respClazz, boolean isSpectial, String url);
	public native static String outFilter(int type); 
	public native static boolean isPidAlive(int pid);
	public native static boolean isIllegal(String ipaddr);
	public native static boolean specialCheckSql(Object req, Class<?> reqClazz, String sql);
	public native static void processWs(Object obj, Class<?> cls,String[] infos);
	public native static void setEnv();
	public native static boolean processConnect(String remoteAddr, String localAddr, int lport);
	public native static void reserveJarPath(String name);
	public native static void storeJarPath();
}
