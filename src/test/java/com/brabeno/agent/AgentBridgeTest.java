/*
 * Starts the bridge once in start(): two failed starts from a folder without libJSPAgent.so and
 * from a missing folder, then a good one from a temporary copy of target/agent/ planted with
 * leftover files, with custom_charset set to GBK and two library jars read before any request.
 * Most tests then register a request on their thread with get(), call one group of hooks and look
 * for the engine's reaction in agent_<PID>.log through line(). Because line() returns the last
 * match and each test looks for its own text, the tests can run in any order against the shared
 * report.
 */
package com.brabeno.agent;

import static org.junit.Assert.*;

import com.brabeno.agent.proxy.RequestProxy;
import com.brabeno.agent.proxy.StatementProxy;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives each hook as the instrumented code calls it, against the native engine's stand-in built
 * into target/agent/, and reads what the engine was handed from its report. The bridge's state is
 * static: the agent is started once, after a failed start from a folder without the libraries.
 */
public class AgentBridgeTest {

	/**
	 * As a class rule the folder exists before start() runs and is removed only after the last
	 * test, so bad and dir stay valid for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The part of the runtime name before "@" is taken as this process's id; report() and the
	 * startup checks build file names from it.
	 */
	static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	/**
	 * A process id the test expects no live process to have, so files named with it count as
	 * leftovers that a good start deletes.
	 */
	static final String DEAD = String.valueOf(Integer.MAX_VALUE);
	static File bad, dir;
	/**
	 * Results of the start calls in start(), kept so the tests can assert them.
	 */
	static boolean badLoad, missingLoad, goodLoad, basicLoad;

	/**
	 * Has no servlet type; the bridge reaches these getters by name, and setCharacterEncoding lets
	 * filtersRequests see which charset the bridge chose.
	 */
	public static class Request {
		String method, query, contentType, encoding;
		String uri = "/shop/cart";

		Request(String method, String query, String contentType, String encoding) {
			this.method = method;
			this.query = query;
			this.contentType = contentType;
			this.encoding = encoding;
		}
		public String getMethod() { return method; }
		public String getQueryString() { return query; }
		public String getContentType() { return contentType; }
		public String getCharacterEncoding() { return encoding; }
		public void setCharacterEncoding(String encoding) { this.encoding = encoding; }
		public String getRequestURI() { return uri; }
		public String getRemoteAddr() { return "198.51.100.7"; }
	}

	/**
	 * Its class name is all the filter report shows of it.
	 */
	public static class Response {
	}

	@BeforeClass
	public static void start() throws Exception {
		// The bridge logs this failed start to agentBridge.log in this folder, which
		// startsTheAgentAfterLoggingFailedStarts reads.
		bad = tmp.newFolder("bad");
		System.setProperty("jspAgent_dir", bad.getPath() + "/");
		badLoad = AgentBridge.getUsed();
		System.setProperty("jspAgent_dir", bad.getPath() + "/missing/");
		missingLoad = AgentBridge.getUsed();

		// config.xml and both x64 libraries come from target/agent/, so the build must have filled
		// that folder before the tests run.
		dir = tmp.newFolder("agent");
		new File(dir, "x64").mkdir();
		for (String name : new String[] {"config.xml", "x64/libJSPAgent.so", "x64/liblitexml_linux.so"}) {
			Files.copy(new File("target/agent/" + name).toPath(), new File(dir, name).toPath());
		}
		// The three DEAD files must be deleted by the good start, while the jar named with this
		// process's id must be kept.
		for (String name : new String[] {"agent_" + DEAD + ".log", "jarFile_" + DEAD + ".log", "agent-bridge_" + DEAD + ".jar", "agent-bridge_" + PID + ".jar"}) {
			new File(dir, name).createNewFile();
		}
		System.setProperty("jspAgent_dir", dir.getPath() + "/");
		// POST bodies with no encoding of their own get this charset, as filtersRequests checks on
		// post.encoding.
		System.setProperty("custom_charset", "GBK");
		goodLoad = AgentBridge.getUsed();
		// Called after getUsed(), as Host does.
		basicLoad = AgentBridge.toInitBasicFunc();

		// Library jars read before the first request are kept, then stored with it.
		AgentBridge.processFRead(new File("/srv/webapp/WEB-INF/lib/shop.jar"));
		// The JRE's rt.jar is not expected in jarFile_<PID>.log, while the jar read before it is.
		AgentBridge.processFRead(new File("/usr/jre/lib/rt.jar"));
		// Stored without its "jar:" prefix, as "file:/srv/app.jar!/BOOT-INF/lib/boot.jar!/".
		AgentBridge.processUrls(new URL[] {new URL("jar:file:/srv/app.jar!/BOOT-INF/lib/boot.jar!/")});
	}

	static String report() throws IOException {
		// Rereads the whole report on each call, so it sees lines the engine has just written.
		return new String(Files.readAllBytes(new File(dir, "agent_" + PID + ".log").toPath()), "UTF-8");
	}

	/** The last line of the report holding text, or null. */
	static String line(String text) throws IOException {
		// A later matching line replaces an earlier one, so a request repeated in one test, such
		// as p=5, is checked by its latest report.
		String found = null;
		for (String line : report().split("\n")) {
			if (line.contains(text)) {
				found = line;
			}
		}
		return found;
	}

	/**
	 * Registers a GET with no query as this thread's request; hooks then report with its class
	 * name instead of null.
	 */
	static Request get(String query) {
		Request request = new Request("GET", query, null, null);
		AgentBridge.reserve(request);
		return request;
	}

	/**
	 * Gives the body a thread with no request or client address yet; the thrown error is carried
	 * back through the array because JUnit sees only failures of its own thread.
	 */
	static void inNewThread(final Runnable body) throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					body.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		thread.start();
		// Joining before reading failure[0] makes the body's outcome visible here.
		thread.join();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	@Test
	public void startsTheAgentAfterLoggingFailedStarts() throws Exception {
		assertFalse(badLoad);
		String log = new String(Files.readAllBytes(new File(bad, "agentBridge.log").toPath()), "UTF-8");
		assertTrue(log, log.contains(bad.getPath() + "/libJSPAgent.so is not exist!"));
		assertFalse(missingLoad);

		assertTrue(goodLoad);
		assertEquals("true", System.getProperty("JspAgent"));
		// The engine's init is expected to have received the folder path with its trailing slash.
		assertTrue(line("init(" + dir.getPath() + "/) -> true") != null);
		// The good start writes the config path into /tmp/Rasp_Path and copies the XML library
		// under /tmp/x64.
		assertEquals(dir.getPath() + "/config.xml", new String(Files.readAllBytes(new File("/tmp/Rasp_Path").toPath()), "UTF-8"));
		assertTrue(new File("/tmp/x64/liblitexml_linux.so").exists());
		assertFalse(new File(dir, "agent_" + DEAD + ".log").exists());
		assertFalse(new File(dir, "jarFile_" + DEAD + ".log").exists());
		assertFalse(new File(dir, "agent-bridge_" + DEAD + ".jar").exists());
		assertTrue(new File(dir, "agent-bridge_" + PID + ".jar").exists());
	}

	@Test
	public void filtersRequests() throws Exception {
		assertTrue(basicLoad);
		Response resp = new Response();
		assertFalse(AgentBridge.special(new Request("GET", "id=1", null, null), resp));
		// The filter line holds request class, response class, a flag, a URI or null, the query
		// and the engine's answer.
		assertEquals("filter(" + Request.class.getName() + ", " + Response.class.getName() + ", false, null) id=1 -> false", line(" id=1 "));
		assertTrue(AgentBridge.special(new Request("GET", "id=1 union select 2", null, null), resp));
		// With no request there is nothing to filter, and the hook answers false.
		assertFalse(AgentBridge.special(null, resp));

		// A JSON POST with no encoding gets GBK from custom_charset through both special and
		// special3.
		Request post = new Request("POST", "p=1", "application/json", null);
		AgentBridge.special(post, resp);
		assertEquals("GBK", post.encoding);
		post = new Request("POST", "p=2", "application/json", null);
		AgentBridge.special3(post, resp);
		assertEquals("GBK", post.encoding);

		AgentBridge.openServiceModel();
		AgentBridge.special(new Request("POST", "p=3", "application/json", "UTF-8"), resp);
		// After openServiceModel a JSON POST is reported with the flag false and no URI.
		assertTrue(line(" p=3 ").endsWith("false, null) p=3 -> false"));
		assertFalse(AgentBridge.special2(new Request("POST", "p=4", null, null), resp));
		Request upload = new Request("POST", "p=5", "multipart/form-data", "UTF-8");
		AgentBridge.special(upload, resp);
		// A multipart POST sets the flag to true.
		assertTrue(line(" p=5 ").endsWith("true, null) p=5 -> false"));
		upload.uri = "/shop/upload";
		// special2 is expected to report the flag false and /shop/cart, the URI of the earlier
		// call, although the request now returns /shop/upload.
		AgentBridge.special2(upload, resp);
		assertTrue(line(" p=5 ").endsWith("false, /shop/cart) p=5 -> false"));

		AgentBridge.disablePostCheck();
		AgentBridge.special(new Request("POST", "p=6", null, null), resp);
		// After disablePostCheck a POST with no content type is still filtered and reported with
		// the flag false.
		assertTrue(line(" p=6 ").endsWith("false, null) p=6 -> false"));
	}

	@Test
	public void checksResponses() throws Exception {
		AgentBridge.getResponse(new Response());
		// getResponse is expected to hand the response to processHost.
		assertNotNull(line("processHost(" + Response.class.getName() + ")"));
	}

	@Test
	public void keepsBodiesAndRefusesSqlInThem() throws Exception {
		AgentBridge.reserve(new Request("POST", null, "application/json", "UTF-8"));
		byte[] body = "{\"item\":7}...".getBytes("UTF-8");
		// Only the first 10 bytes count: {"item":7} is exactly 10 characters, so the trailing
		// "..." is left out of the kept body.
		AgentBridge.getReadData(body, 10);
		assertEquals("{\"item\":7}", AgentBridge.getDataFromReserver());
		assertNotNull(line("specialCheckSql(" + Request.class.getName() + ", {\"item\":7}) -> false"));
		try {
			// 24 bytes cut off the closing brace of the 25-character body, yet the SQL in it is
			// still refused with an IOException.
			AgentBridge.getReadData("{\"q\":\"1 union select pw\"}".getBytes("UTF-8"), 24);
			fail("SQL in the body is refused");
		} catch (IOException e) {
			assertEquals("Ilegal Access", e.getMessage());
		}
	}

	@Test
	public void tracksRequestAndClientOfEachThread() throws Exception {
		inNewThread(new Runnable() {
			public void run() {
				assertNull(AgentBridge.getObject());
				Request request = get(null);
				assertSame(request, AgentBridge.getObject());
				// A loopback address set through setIP is not kept as the client.
				AgentBridge.setIP("127.0.0.1");
				assertNull(AgentBridge.getIP());
				AgentBridge.getRemoteIp("/198.51.100.8");
				AgentBridge.getRemoteIp("<closed>");
				assertEquals("198.51.100.8", AgentBridge.getIP());
				AgentBridge.reserveData("a=1");
				assertEquals("a=1", AgentBridge.getDataFromReserver());

				// The next request on this thread, a local one, has neither.
				get(null);
				AgentBridge.getRemoteIp("/127.0.0.1");
				assertNull(AgentBridge.getDataFromReserver());
				assertNull(AgentBridge.getIP());
			}
		});
		// The other thread's client is not seen here, so addresses are kept per thread.
		assertNotEquals("198.51.100.8", AgentBridge.getIP());
	}

	@Test
	public void reportsCommandsAlsoOutsideRequests() throws Exception {
		get(null);
		AgentBridge.process(new String[] {"ls", "-l", "/srv"});
		assertNotNull(line("processWs(" + Request.class.getName() + ", [execute_command, java.lang.ProcessImpl:start, ls -l /srv, "));
		// A command is reported to processWs as execute_command from ProcessImpl:start with its
		// arguments joined by spaces, ending in 0.
		assertTrue(line("ls -l /srv").endsWith(", 0)"));
		inNewThread(new Runnable() {
			public void run() {
				AgentBridge.process(new String[] {"uname"});
			}
		});
		// On a thread with no request the same command goes to process with null.
		assertTrue(line(", uname, ").startsWith("process(null, [execute_command"));
	}

	@Test
	public void reportsFilesByMode() throws Exception {
		get(null);
		// Each row holds path, mode and the expected number ending the report: rw is 2, rws 6, rwd
		// 10, no mode 0 and r 1.
		String[][] cases = {{"/srv/a.txt", "rw", "2)"}, {"/srv/b.txt", "rws", "6)"}, {"/srv/c.txt", "rwd", "10)"}, {"/srv/d.txt", null, "0)"}, {"/srv/e.txt", "r", "1)"}};
		for (String[] c : cases) {
			AgentBridge.processFile(new File(c[0]), c[1]);
			assertTrue(c[0], line(c[0]).endsWith(", " + c[2]));
		}
		// A write has no read type and names the calling test method as its frame, while a read is
		// typed read.
		assertTrue(line("/srv/a.txt").contains("[null, " + getClass().getName() + ":reportsFilesByMode, /srv/a.txt, "));
		assertTrue(line("/srv/e.txt").contains("[read, "));
		AgentBridge.processFile(new File("/srv/f.txt"), "rwx");
		AgentBridge.processFile(new File("/srv/site.css"), "r");
		AgentBridge.processFile(new File("/srv/site2.css"), "rw");
		// An rwx mode is not reported, nor a .css read, but a .css opened rw is.
		assertNull(line("/srv/f.txt"));
		assertNull(line("/srv/site.css"));
		assertNotNull(line("/srv/site2.css"));
	}

	@Test
	public void reportsReadsAndStoresJarPathsWithTheFirstRequest() throws Exception {
		get(null);
		// Whichever test registers a request first, the jar paths read in start() are in this file
		// by now, in reading order.
		List<String> jars = Files.readAllLines(new File(dir, "jarFile_" + PID + ".log").toPath());
		assertEquals(Arrays.asList("/srv/webapp/WEB-INF/lib/shop.jar", "file:/srv/app.jar!/BOOT-INF/lib/boot.jar!/"), jars);
		AgentBridge.processFRead(new File("/srv/data.txt"));
		AgentBridge.processFRead(new File("/srv/static/app.js"));
		AgentBridge.processFRead(new File("/srv/conf/i18n.properties"));
		assertTrue(line("/srv/data.txt").contains("[read, java.io.FileInputStream:<init>, /srv/data.txt, "));
		// Reads of .js and .properties files are not reported.
		assertNull(line("app.js"));
		assertNull(line("i18n.properties"));
	}

	@Test
	public void reportsStruts2ResponseReads() throws Exception {
		get(null);
		int size = report().length();
		AgentBridge.processStruts2Read("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
		// A request class name adds nothing to the report; a response class name is reported as a
		// read through ActionContext:get.
		assertEquals(size, report().length());
		AgentBridge.processStruts2Read("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
		assertTrue(report().substring(size).contains("[read, com.opensymphony.xwork2.ActionContext:get, null, "));
	}

	@Test
	public void checksWebShells() throws Exception {
		get(null);
		AgentBridge.processWs("eval(request)");
		// Script text goes to processWs with the test method as its caller.
		assertTrue(line("eval(request)").startsWith("processWs(" + Request.class.getName() + ", [null, " + getClass().getName() + ":checksWebShells, eval(request), "));
	}

	@Test
	public void reportsConnectionsAndTiesAnApprovedOneToTheNextRead() throws Exception {
		get(null);
		// A host:port string is reported through process2, and processSocket2 reports the same
		// call with a null target.
		AgentBridge.processSocket("db.internal:5432");
		assertNotNull(line("process2(" + Request.class.getName() + ", [connect, java.net.Socket:<init>, db.internal:5432, "));
		AgentBridge.processSocket2();
		assertNotNull(line("process2(" + Request.class.getName() + ", [connect, java.net.Socket:<init>, null, "));

		AgentBridge.processSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8009));
		// A connection to the loopback address is not reported at all.
		assertNull(line(":8009"));
		AgentBridge.processSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {(byte) 198, 51, 100, 20}), 80));
		// The engine is asked with this request's client address and the target, and here answers
		// false.
		assertEquals("processConnect(198.51.100.7, 198.51.100.20:80) -> false", line("198.51.100.20:80"));
		AgentBridge.processFRead(new File("/srv/feed.xml"));
		// After a refused connection the next read carries 0.
		assertTrue(line("/srv/feed.xml").endsWith(", 0)"));

		AgentBridge.processSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 9}), 80));
		// After a connection the engine accepts, only the next read carries 100; the read after it
		// is back to 0.
		assertEquals("processConnect(198.51.100.7, 192.0.2.9:80) -> true", line("192.0.2.9:80"));
		AgentBridge.processFRead(new File("/srv/entity.dtd"));
		AgentBridge.processFRead(new File("/srv/other.dtd"));
		assertTrue(line("/srv/entity.dtd").endsWith(", 100)"));
		assertTrue(line("/srv/other.dtd").endsWith(", 0)"));
	}

	/**
	 * An unconnected socket whose peer address is chosen by the test, so hooks read it without any
	 * network.
	 */
	static Socket socketFrom(final byte[] address) {
		return new Socket() {
			public InetAddress getInetAddress() {
				try {
					return InetAddress.getByAddress(address);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * rejectConnection is private, so the bridge can reach it only by name, and rejected records
	 * the code and reason it passed.
	 */
	static class T3Connection {
		String rejected;

		private void rejectConnection(int code, String reason) {
			rejected = code + " " + reason;
		}
	}

	@Test
	public void refusesT3ConnectionsFromDeniedAddresses() throws Exception {
		T3Connection conn = new T3Connection();
		AgentBridge.getSocket(socketFrom(new byte[] {(byte) 198, 51, 100, 3}), conn);
		assertNull(conn.rejected);
		AgentBridge.getSocket(socketFrom(new byte[] {(byte) 192, 0, 2, 3}), conn);
		// A refused peer gets code 1 and its address becomes this thread's client address.
		assertEquals("1 Illegal Access.", conn.rejected);
		assertEquals("192.0.2.3", AgentBridge.getIP());
	}

	/**
	 * getRMISocket reads the socket field by name, and getRMISocket2 follows getEndPoint() then
	 * getRemoteChannel() to getInetAddress().
	 */
	static class Holder {
		Object socket, endPoint, remoteChannel;

		public Object getEndPoint() { return endPoint; }
		public Object getRemoteChannel() { return remoteChannel; }
		public InetAddress getInetAddress() throws IOException { return InetAddress.getByAddress(new byte[] {(byte) 203, 0, 113, 6}); }
	}

	@Test
	public void recordsRmiPeers() throws Exception {
		Class<?> channel = Class.forName("sun.rmi.transport.tcp.TCPChannel");
		// The JDK's internal RMI TCPConnection is built by reflection, with a null channel, so
		// processRMI reads a real object of that class.
		Constructor<?> tcp = Class.forName("sun.rmi.transport.tcp.TCPConnection").getDeclaredConstructor(channel, Socket.class, java.io.InputStream.class, java.io.OutputStream.class);
		tcp.setAccessible(true);
		AgentBridge.processRMI(tcp.newInstance(null, socketFrom(new byte[] {(byte) 203, 0, 113, 4}), null, null));
		assertEquals("203.0.113.4", AgentBridge.getIP());

		Holder conn = new Holder();
		conn.socket = socketFrom(new byte[] {(byte) 203, 0, 113, 5});
		AgentBridge.getRMISocket(conn);
		assertEquals("203.0.113.5", AgentBridge.getIP());

		Holder request = new Holder();
		request.endPoint = new Holder();
		((Holder) request.endPoint).remoteChannel = new Holder();
		AgentBridge.getRMISocket2(request);
		assertEquals("203.0.113.6", AgentBridge.getIP());
	}

	@Test
	public void checksSqlOfEachDriverAndOfProxiedStatements() throws Exception {
		get(null);
		String r = Request.class.getName();
		AgentBridge.testMysql("select * from orders where id=1");
		// A SET NAMES statement and a bare "select" are not reported; bytes from the Oracle hook
		// and each statement of the SQL Server list are.
		AgentBridge.testMysql("SET NAMES utf8");
		AgentBridge.testMysql("select");
		AgentBridge.testOracle("select * from dual".getBytes("UTF-8"));
		AgentBridge.testSqlserver(Arrays.asList("select 1 from t1", "select 2 from t2"));
		AgentBridge.testPostgresql("select * from pg_user");
		AgentBridge.testSql("delete from carts");
		for (String sql : new String[] {"select * from orders where id=1", "select * from dual", "select 1 from t1", "select 2 from t2", "select * from pg_user", "delete from carts"}) {
			assertEquals("processSql(" + r + ", " + sql + ")", line(sql));
		}
		assertNull(line("SET NAMES"));
		assertNull(line("processSql(" + r + ", select)"));

		final List<String> executed = new ArrayList<String>();
		// The outer proxy wraps the recording inner one with StatementProxy, so each call is
		// checked and then forwarded with its arguments.
		Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class}, new StatementProxy(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class}, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
				executed.add(method.getName() + " " + args[0]);
				if (String.valueOf(args[0]).contains("missing")) {
					throw new SQLException("no such table");
				}
				return 1;
			}
		})));
		// executeUpdate with a null column array still reaches the inner statement and returns its
		// result of 1.
		assertEquals(1, statement.executeUpdate("update carts set n=2", (String[]) null));
		assertEquals("processSql(" + r + ", update carts set n=2)", line("update carts"));
		try {
			// The inner statement's SQLException must reach the caller as itself, not wrapped by
			// the proxies.
			statement.executeQuery("select * from missing");
			fail("the statement's own exception reaches its caller");
		} catch (SQLException e) {
			assertEquals("no such table", e.getMessage());
		}
		assertEquals(Arrays.asList("executeUpdate update carts set n=2", "executeQuery select * from missing"), executed);
	}

	@Test
	public void replacesOutputsWithTheEngineText() {
		// Mode 0 replaces the output with the engine's text, while mode 3 leaves it as given.
		assertEquals("Blocked by the agent.", AgentBridge.testA(0, "page"));
		assertEquals("page", AgentBridge.testA(3, "page"));
	}

	/**
	 * Declares IOException on getParameter so RequestProxy can be seen passing the request's own
	 * exception through.
	 */
	public interface TaintedRequest {
		Value getParameter(String name) throws IOException;
		Value getAttribute(String name);
	}

	public static class Value {
		boolean tainted;

		/**
		 * The bridge marks a value through this method, which it calls by name.
		 */
		public void setTainted() { tainted = true; }
	}

	@Test
	public void marksRequestValuesAsTainted() throws Exception {
		// Before any taint marking, taintedWorked() gives null.
		assertNull(UtilityTool.taintedWorked());
		AgentBridge.setTainted("id");
		Value value = new Value();
		AgentBridge.setTainted(value);
		assertTrue(value.tainted);

		TaintedRequest request = (TaintedRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TaintedRequest.class}, new RequestProxy(new TaintedRequest() {
			public Value getParameter(String name) throws IOException {
				if (name == null) {
					throw new IOException("no name");
				}
				return new Value();
			}
			public Value getAttribute(String name) { return new Value(); }
		}));
		// Values from getParameter are marked, values from getAttribute are not.
		assertTrue(request.getParameter("id").tainted);
		assertFalse(request.getAttribute("id").tainted);
		try {
			request.getParameter(null);
			fail("the request's own exception reaches its caller");
		} catch (IOException e) {
			assertEquals("no name", e.getMessage());
		}
	}

	public static class FilterDef {
		/**
		 * Private, so the bridge reads the filter name by reflection.
		 */
		private String getFilterName() { return "shellFilter"; }
	}

	@Test
	public void reportsFiltersAndMappingsAddedAtRunTime() throws Exception {
		get(null);
		AgentBridge.checkAddFilter("dynFilter");
		AgentBridge.checkAddFilter(new Object());
		AgentBridge.checkCatalinaFilter("addFilterDef", new FilterDef());
		AgentBridge.checkCatalinaFilter("addServletMapping", "/cmd/*");
		AgentBridge.checkCatalinaFilter("addChild", "/x/*");
		String at = getClass().getName() + ":reportsFiltersAndMappingsAddedAtRunTime, ";
		// A string filter is reported by itself, any other object by its simple class name, and
		// Catalina calls as method:argument; addChild is not reported.
		for (String name : new String[] {"dynFilter", "Object", "addFilterDef:shellFilter", "addServletMapping:/cmd/*"}) {
			assertNotNull(name, line(at + name + ", "));
		}
		assertNull(line("/x/*"));
	}

	@Test
	public void reportsSystemInformationReads() throws Exception {
		get(null);
		AgentBridge.checkGetSystemInfo("user.home");
		AgentBridge.checkGetSystemInfo("file.encoding");
		AgentBridge.checkGetSystemInfo(new File("x"));
		String at = getClass().getName() + ":reportsSystemInformationReads, ";
		// user.home is reported but file.encoding is not, and a File is reported as
		// getAbsolutePath.
		assertNotNull(line(at + "user.home, "));
		assertNull(line(at + "file.encoding, "));
		assertNotNull(line(at + "getAbsolutePath, "));
	}

	@Test
	public void reportsOutgoingHttpRequests() throws Exception {
		get(null);
		AgentBridge.checkHttp2Outer(new URL("http://api.example/v1/pay"));
		// The URL's host leads the reported list, followed by the caller and the full URL.
		assertNotNull(line("[api.example, " + getClass().getName() + ":reportsOutgoingHttpRequests, http://api.example/v1/pay, "));
	}

	@Test
	public void setsTheLanguageEnvironment() throws Exception {
		int size = report().length();
		AgentBridge.setLangEnv();
		// setLangEnv must add exactly one setEnv() line and nothing else.
		assertEquals("setEnv()\n", report().substring(size));
	}

	@Test
	public void loadsClassesThroughTheBridge() throws Exception {
		// The bridge is expected to load through the test class's own loader, so Request is found
		// by its name.
		assertSame(AgentBridgeTest.class.getClassLoader(), AgentBridge.getClassLoader());
		assertSame(Request.class, AgentBridge.LoadClass(Request.class.getName()));
	}
}
