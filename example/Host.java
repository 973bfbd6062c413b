import com.brabeno.agent.AgentBridge;

import java.util.Arrays;

/**
 * Does the native agent's part, which is not in this repository: starts the bridge in this JVM,
 * then calls its hooks as the instrumented code does for one GET request from a client and for
 * one command started.
 *
 * Usage: Host <query string> <command> [args...]
 */
public class Host {

	/** The getters of a servlet request that the bridge and the engine call. */
	public static class Request {
		private final String query;

		Request(String query) {
			this.query = query;
		}

		public String getMethod() {
			return "GET";
		}

		public String getQueryString() {
			return query;
		}

		public String getRequestURI() {
			return "/index.jsp";
		}

		public String getCharacterEncoding() {
			return "UTF-8";
		}

		public String getContentType() {
			return null;
		}

		public String getRemoteAddr() {
			return "127.0.0.1";
		}
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: Host <query string> <command> [args...]");
			System.exit(2);
		}
		System.out.println("getUsed: " + AgentBridge.getUsed());
		System.out.println("toInitBasicFunc: " + AgentBridge.toInitBasicFunc());
		boolean blocked = AgentBridge.special(new Request(args[0]), new Object());
		System.out.println("request: " + (blocked ? "blocked" : "passed"));
		AgentBridge.process(Arrays.copyOfRange(args, 1, args.length));
		System.out.println("report: " + System.getProperty("jspAgent_dir") + "agent_" + ProcessHandle.current().pid() + ".log");
	}
}
