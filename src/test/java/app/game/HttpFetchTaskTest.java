package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The aikotoba fetch against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetchTaskTest {
	private HttpServer server;
	private String base;
	/**
	 * The server's handler thread adds paths while the test thread reads them, hence a concurrent
	 * list.
	 */
	private final List<String> paths = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			paths.add(path);
			// The three lines "ai", "ko" and "toba" come back as "aikotoba", so the task joins the
			// lines with nothing between them.
			byte[] body = (path.equals("/word") ? "ai\nko\ntoba\n" : "not here").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/word") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static HttpFetchTask fetch(String url, String tag) throws Exception {
		HttpFetchTask task = new HttpFetchTask();
		// get waits at most 30 s for the background work; the URL and the tag are its two
		// parameters.
		task.execute(new String[] {url, tag}).get(30, TimeUnit.SECONDS);
		// Work posted to the main looper runs only when that looper is idled, and only then is
		// running false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(task.running);
		return task;
	}

	@Test
	public void fetchesBodyLinesJoinedEmptyOnErrorStatusNullWhenUnreachable() throws Exception {
		assertEquals("aikotoba", fetch(base + "/word", "aikotoba_connect").result);
		// An error status gives an empty string, not null, and the "not here" body is not
		// returned.
		assertEquals("", fetch(base + "/other", "aikotoba_connect").result);
		int closedPort;
		// The socket is closed at once, so the port is free and a connection to it is refused,
		// which the task reports as null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(fetch("http://127.0.0.1:" + closedPort + "/word", "aikotoba_connect").result);
	}

	@Test
	public void illegalCharactersBecomeUnderscoresAndOtherTagsFetchNothing() throws Exception {
		// The space and the quote each turn into an underscore, so the server sees "/a_b_c".
		fetch(base + "/a b\"c", "aikotoba_connect");
		assertEquals(List.of("/a_b_c"), paths);
		// With any tag other than "aikotoba_connect" the result is empty and the path count stays
		// 1, so no request was made.
		assertEquals("", fetch(base + "/word", "other").result);
		assertEquals(1, paths.size());
	}

	@Test
	public void aUrlThatEndsTooSoonFinishesWithEmpty() throws Exception {
		assertEquals("", fetch("http://", "aikotoba_connect").result);
		assertEquals(List.of(), paths);
	}
}
