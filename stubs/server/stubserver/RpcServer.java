/*
 * Stand-in for the servlet server that ru.vallera.httpclient talks to, which is not published.
 * Written for this project from what the client sends, on embedded Jetty, listening on 127.0.0.1 only:
 * /auth opens a session for the server's own login and password, /rpc calls the objects registered
 * here, /echo answers the object it is sent, /files/* stores PUT bodies and gives them back on GET.
 * The bodies of /auth, /rpc and /echo are gzip'd Java serialization both ways.
 */
package stubserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;

public class RpcServer {
	private final Server server;
	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public RpcServer(int port, final String login, final String password) {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(new ServletHolder(new ObjectServlet() {
			@Override
			Object answer(HttpServletRequest req, Object body) {
				Object[] auth = (Object[]) body;
				if (!login.equals(new String((byte[]) auth[0])) || !password.equals(new String((byte[]) auth[1]))) {
					return error("Wrong login or password");
				}
				HttpSession session = req.getSession(true);
				session.setAttribute("login", login);
				return new Object[]{login, session.getId()};
			}
		}), "/auth");
		handler.addServlet(new ServletHolder(new ObjectServlet() {
			@Override
			Object answer(HttpServletRequest req, Object body) {
				HttpSession session = req.getSession(false);
				if (session == null || session.getAttribute("login") == null) {
					return error("Not logged in");
				}
				return call((Object[]) body);
			}
		}), "/rpc");
		handler.addServlet(new ServletHolder(new ObjectServlet() {
			@Override
			Object answer(HttpServletRequest req, Object body) {
				return body;
			}
		}), "/echo");
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				files.put(req.getPathInfo(), IO.readBytes(req.getInputStream()));
			}

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				byte[] file = files.get(req.getPathInfo());
				if (file == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					resp.getOutputStream().write(file);
				}
			}
		}), "/files/*");
		server.setHandler(handler);
	}

	/** Registers the object under each interface that its class implements. */
	public void register(Object service) {
		for (Class<?> i : service.getClass().getInterfaces()) {
			register(i.getName(), service);
		}
	}

	public void register(String name, Object service) {
		services.put(name, service);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Calls the request that ServerConnector.requestRPC builds: [0] service name, [1] method name,
	 * [2] parameters, [3] parameter type names, [4] productVersion.
	 */
	private Object call(Object[] request) {
		String name = new String((byte[]) request[0]);
		Object service = services.get(name);
		if (service == null) {
			return error("No service " + name);
		}
		try {
			String[] typeNames = (String[]) request[3];
			Class<?>[] types = new Class<?>[typeNames.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = typeOf(typeNames[i]);
			}
			Method method = service.getClass().getMethod(new String((byte[]) request[1]), types);
			Map<String, Object> resp = new HashMap<String, Object>();
			resp.put("__PRODUCT_VERSION__", request[4]);
			resp.put("__RESPONSE_TYPE__", "java");
			resp.put("__RESPONSE_OBJECT__", method.invoke(service, (Object[]) request[2]));
			return resp;
		} catch (InvocationTargetException ex) {
			return error(ex.getCause().toString());
		} catch (Exception ex) {
			return error(ex.toString());
		}
	}

	private static Class<?> typeOf(String name) throws ClassNotFoundException {
		for (Class<?> c : Arrays.asList(int.class, long.class, double.class, float.class,
				boolean.class, short.class, byte.class, char.class)) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return Class.forName(name);
	}

	private static Map<String, String> error(String message) {
		return Collections.singletonMap("ERROR", message);
	}

	/** Reads the gzip'd serialized body and writes the gzip'd serialized answer. */
	private abstract static class ObjectServlet extends HttpServlet {
		abstract Object answer(HttpServletRequest req, Object body);

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Object body;
			try {
				// an empty body, as requestServlet sends for no object, is read as null
				body = req.getContentLength() == 0 ? null : new ObjectInputStream(new GZIPInputStream(req.getInputStream())).readObject();
			} catch (ClassNotFoundException ex) {
				throw new IOException(ex);
			}
			Object answer = answer(req, body);
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(resp.getOutputStream()));
			out.writeObject(answer);
			out.close();
		}
	}

	/**
	 * main(port, login, password, services...): each service is a class name, registered under its
	 * interfaces' names, or name=class, registered under that name.
	 */
	public static void main(String[] args) throws Exception {
		RpcServer server = new RpcServer(Integer.parseInt(args[0]), args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			String[] named = args[i].split("=");
			Object service = Class.forName(named[named.length - 1]).newInstance();
			if (named.length == 2) {
				server.register(named[0], service);
			} else {
				server.register(service);
			}
		}
		server.start();
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + " (/auth, /rpc, /echo, /files/)");
		server.server.join();
	}
}
