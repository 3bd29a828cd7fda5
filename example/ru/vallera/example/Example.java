package ru.vallera.example;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.vallera.httpclient.AsyncSender;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.httpclient.HttpFileConnection;
import ru.vallera.httpclient.HttpFileTransport;
import ru.vallera.httpclient.ServerConnector;

/** Runs each job of the library against a server: Example baseUrl login password */
public class Example {

	public static void main(String[] args) throws Exception {
		// Arguments are base URL, login and password; if any is missing, the array access throws.
		String base = args[0];
		HttpClient client = new HttpClient();
		client.setUrl(base + "/rpc");
		client.setAuth(base + "/auth", args[1], args[2]);
		client.login();

		final Calculator calc = client.find(Calculator.class);
		System.out.println("add(2, 3) = " + calc.add(2, 3));
		System.out.println("greet(\"world\") = " + calc.greet("world"));
		System.out.println("split(\"a b c\") = " + Arrays.toString(calc.split("a b c")));
		System.out.println("sorted([pear, apple, fig]) = " + calc.sorted(Arrays.asList("pear", "apple", "fig")));
		calc.remember("bought milk");
		System.out.println("notes() after remember = " + calc.notes());

		// Looks the service up under the name backup instead of the interface name, so its notes
		// come from whatever object the server registered under that name.
		Calculator backup = client.find(Calculator.class, "backup");
		System.out.println("notes() of \"backup\" = " + backup.notes());

		ServerConnector conn = client.getServerConnector();
		// Posts the string to /echo, which sends back the object it receives.
		System.out.println("requestServlet(/echo, \"ping\") = " + conn.requestServlet(base + "/echo", null, "ping"));

		final CountDownLatch async = new CountDownLatch(1);
		conn.requestAsync(new AsyncSender() {
			@Override
			public void send() {
				System.out.println("requestAsync on " + Thread.currentThread().getName() + ": add(40, 2) = " + calc.add(40, 2));
				async.countDown();
			}
		});
		// Waits up to 30 seconds; on timeout the result is not checked and main simply goes on.
		async.await(30, TimeUnit.SECONDS);

		for (int i = 1; i <= 2; i++) {
			final int job = i;
			final CountDownLatch done = new CountDownLatch(1);
			// Each job runs on the connector's worker thread, and the latch below keeps the two
			// jobs from overlapping.
			conn.requestJob(new AsyncSender() {
				@Override
				public void send() {
					System.out.println("requestJob " + job + ": add(" + job + ", 10) = " + calc.add(job, 10));
					done.countDown();
				}
			});
			done.await(30, TimeUnit.SECONDS);
			// lets the worker thread end before the next job, as a job sent later would find it
			Thread.sleep(300);
		}

		HttpFileTransport files = new HttpFileTransport();
		files.setUrl(base + "/files");
		HttpFileConnection upload = files.getServerOutput("/objects.bin");
		// Writes three objects with Java serialization into the upload stream; closing it finishes
		// the body before the response code is read.
		ObjectOutputStream out = new ObjectOutputStream(upload.getOutputStream());
		out.writeObject("a string");
		out.writeObject(42);
		out.writeObject(Arrays.asList(1.5, 2.5));
		out.close();
		System.out.println("upload response code = " + upload.getResponseCode());
		// Downloads the same file and deserializes its objects in the order they were written.
		System.out.println("objects read back = " + files.getObjectsFromFile(base + "/files/objects.bin"));
	}
}
