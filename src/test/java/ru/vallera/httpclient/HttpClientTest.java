package ru.vallera.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RpcServer;

/** Each job of the library against the stand-in server, as a caller uses it. */
public class HttpClientTest {
	/**
	 * Shared by every test; set once in startServer and stopped in stopServer.
	 */
	private static RpcServer server;
	private static String base;

	/**
	 * Stub interface covering primitives, arrays, lists, a void call, server-side state and a call
	 * that throws.
	 */
	public interface Calc {
		int add(int a, int b);
		String greet(String name);
		String[] split(String text);
		int[] twice(int[] values);
		List<String> upper(List<String> items);
		void store(String value);
		String stored();
		void fail(String message);
	}

	public static class CalcImpl implements Calc {
		private String value;
		public int add(int a, int b) { return a + b; }
		public String greet(String name) { return "Hello, " + name; }
		/**
		 * Splits on commas, so a,b gives two elements.
		 */
		public String[] split(String text) { return text.split(","); }
		public int[] twice(int[] values) {
			// Doubles the values in place and returns the same array, so {1, 2} becomes {2, 4}.
			for (int i = 0; i < values.length; i++) values[i] *= 2;
			return values;
		}
		public List<String> upper(List<String> items) {
			List<String> result = new ArrayList<String>();
			for (String s : items) result.add(s.toUpperCase());
			return result;
		}
		/**
		 * The server holds a single instance, so a value stored through one stub is the value
		 * stored returns through any stub.
		 */
		public void store(String value) { this.value = value; }
		public String stored() { return value; }
		/**
		 * The server reports this as the exception's toString, for example
		 * java.lang.IllegalStateException: broken.
		 */
		public void fail(String message) { throw new IllegalStateException(message); }
	}

	public interface Base {
		String name();
	}

	/** Redeclares its super interface's method. */
	public interface Named extends Base {
		/**
		 * Lets the tests call find on an interface whose method also appears in its super
		 * interface.
		 */
		String name();
	}

	public static class NamedImpl implements Named {
		private final String name;
		public NamedImpl(String name) { this.name = name; }
		public String name() { return name; }
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes a free port, which getPort reads back to build base.
		server = new RpcServer(0, "user", "secret");
		// Registered under each interface CalcImpl implements directly, here only Calc.
		server.register(new CalcImpl());
		server.register(new NamedImpl("default"));
		// A second object under an explicit name, reached only through find with that name.
		server.register("Other", new NamedImpl("other"));
		server.start();
		base = "http://127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static HttpClient client(String password) {
		HttpClient client = new HttpClient();
		client.setUrl(base + "/rpc");
		client.setAuth(base + "/auth", "user", password);
		return client;
	}

	/**
	 * Logs in with the right password before returning, since /rpc rejects calls without a
	 * session.
	 */
	private static HttpClient loggedIn() {
		HttpClient client = client("secret");
		client.login();
		return client;
	}

	/**
	 * Fails if the call returns normally; otherwise the cause's message must be the server's error
	 * text behind the Server exception prefix.
	 */
	private static void assertServerError(String expected, Runnable call) {
		try {
			call.run();
			fail("no ServerConnectorException");
		} catch (ServerConnectorException ex) {
			assertEquals("Server exception: " + expected, ex.getCause().getMessage());
		}
	}

	@Test
	public void remoteCallThroughStub() {
		Calc calc = loggedIn().find(Calc.class);
		assertEquals(5, calc.add(2, 3));
		assertEquals("Hello, you", calc.greet("you"));
		assertArrayEquals(new String[]{"a", "b"}, calc.split("a,b"));
		// The server doubles {1, 2}, and the decoded result must equal {2, 4}.
		assertArrayEquals(new int[]{2, 4}, calc.twice(new int[]{1, 2}));
		assertEquals(Arrays.asList("X", "Y"), calc.upper(Arrays.asList("x", "y")));
		calc.store("kept");
		// The stored value comes back on a second call, so both calls reach the same server
		// object.
		assertEquals("kept", calc.stored());
	}

	@Test
	public void findWithOtherNameReachesItsOwnObject() {
		HttpClient client = loggedIn();
		assertEquals("default", client.find(Named.class).name());
		assertEquals("other", client.find(Named.class, "Other").name());
		// Asking for the default again after Other shows that the named lookup did not replace the
		// default object.
		assertEquals("default", client.find(Named.class).name());
	}

	@Test
	public void callsNeedLogin() {
		final HttpClient wrong = client("wrong");
		try {
			wrong.login();
			fail("login with a wrong password");
		} catch (ServerConnectorException ex) {
		}
		// A client that never logged in still builds a stub; only its first call fails, with the
		// server's Not logged in error.
		final Calc calc = client("secret").find(Calc.class);
		assertServerError("Not logged in", new Runnable() {
			public void run() { calc.add(1, 1); }
		});
	}

	@Test
	public void requestServletAnswersTheObject() {
		ServerConnector conn = loggedIn().getServerConnector();
		// The echo servlet returns what it reads, so the array comes back equal; null is sent as
		// an empty body and read back as null.
		Object answer = conn.requestServlet(base + "/echo", null, new Object[]{"a", 1});
		assertArrayEquals(new Object[]{"a", 1}, (Object[]) answer);
		assertNull(conn.requestServlet(base + "/echo", null, null));
	}

	@Test
	public void requestAsyncRunsOnAnotherThread() throws Exception {
		final Thread[] ran = new Thread[1];
		final CountDownLatch done = new CountDownLatch(1);
		loggedIn().getServerConnector().requestAsync(new AsyncSender() {
			@Override
			public void send() {
				ran[0] = Thread.currentThread();
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The latch guarantees ran[0] is set before this check; a different thread shows
		// requestAsync did not run send on the caller's thread.
		assertNotSame(Thread.currentThread(), ran[0]);
	}

	@Test
	public void requestJobRunsEveryJobSentAfterTheLast() throws Exception {
		ServerConnector conn = loggedIn().getServerConnector();
		// each job is sent as the worker is leaving its loop for the one before
		for (int i = 0; i < 500; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			conn.requestJob(new AsyncSender() {
				@Override
				public void send() {
					done.countDown();
				}
			});
			// A job lost in that handover would leave the latch at 1, and the test fails after
			// five seconds naming its index.
			assertTrue("job " + i, done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void uploadAndDownloadFiles() throws Exception {
		HttpFileTransport files = new HttpFileTransport();
		files.setUrl(base + "/files");
		HttpFileConnection up = files.getServerOutput("/a.txt");
		up.getOutputStream().write("first".getBytes());
		// Closing the output stream completes the PUT; code 200 shows the server took the body.
		up.getOutputStream().close();
		assertEquals(200, up.getResponseCode());
		// Takes the whole URL instead of a path under the transport's URL.
		up = files.getServerOutputFullAddress(base + "/files/b.txt");
		up.getOutputStream().write("second".getBytes());
		up.getOutputStream().close();
		assertEquals(200, up.getResponseCode());

		assertEquals("first", read(files.getServerInput("/a.txt")));
		assertEquals("second", read(files.getServerInputFullAddress(base + "/files/b.txt")));
		try {
			// An unknown path gets a 404 from the server, which reaches the caller as
			// FileNotFoundException.
			files.getServerInput("/none.txt");
			fail("no file");
		} catch (FileNotFoundException ex) {
		}
	}

	private static String read(HttpFileConnection down) throws Exception {
		// Reads once into 100 bytes, which holds the short test files.
		byte[] data = new byte[100];
		int n = down.getInputStream().read(data);
		down.getInputStream().close();
		return new String(data, 0, n);
	}

	@Test
	public void objectsFromFileGiveBackTheUploadedObjects() throws Exception {
		HttpFileTransport files = new HttpFileTransport();
		files.setUrl(base + "/files");
		HttpFileConnection up = files.getServerOutput("/objects.bin");
		ObjectOutputStream out = new ObjectOutputStream(up.getOutputStream());
		out.writeObject("text");
		out.writeObject(7);
		out.close();
		assertEquals(200, up.getResponseCode());
		// The objects come back in the order they were written, with 7 boxed as an Integer.
		assertEquals(Arrays.<Object>asList("text", 7), files.getObjectsFromFile(base + "/files/objects.bin"));
	}

	@Test
	public void errorsBecomeServerConnectorException() throws Exception {
		HttpClient client = loggedIn();
		final Calc calc = client.find(Calc.class);
		// The server sends the thrown exception's toString as its error text.
		assertServerError("java.lang.IllegalStateException: broken", new Runnable() {
			public void run() { calc.fail("broken"); }
		});
		// A normal call after a server error still works, and the client still reports a
		// connection.
		calc.add(1, 1);
		assertTrue(client.isConnectExists());

		// Binding port 0 and closing the socket gives a port with nothing listening, to force a
		// connection failure.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// The existing stub is used again below; the test expects it to follow the client's new
		// URL.
		client.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/rpc");
		try {
			calc.add(1, 1);
			fail("no server");
		} catch (ServerConnectorException ex) {
			// After a failed connection the client reports that no connection exists.
			assertFalse(client.isConnectExists());
		}
	}
}
