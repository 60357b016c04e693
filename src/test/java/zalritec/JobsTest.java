package zalritec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts each program as a user does, in a child JVM, against a validator played by this test:
 * it records every request and answers as the Nu Html Checker (or, under /check, the W3C Markup
 * Validator with JSON output) does, invalid when the body or the address holds "bad", unable to
 * fetch an address that holds "gone", and with status 500 under /down.
 */
public class JobsTest {
	/**
	 * Plain-text Nu report for a valid document. The tests match only against the NU_INVALID text.
	 */
	private static final String NU_VALID = "The document validates according to the specified schema(s).\n";
	/**
	 * The tests look for "Error: Stray end tag" and "There were errors." in program output, so
	 * both must stay in this text.
	 */
	private static final String NU_INVALID = "Error: Stray end tag \u201cdiv\u201d.\n"
		+ "From line 2, column 44; to line 2, column 49\nThere were errors.\n";
	/**
	 * Sent when the address holds "gone", so a fetch failure is a distinct outcome from an invalid
	 * document.
	 */
	private static final String NU_UNDETERMINED = "IO Error: HTTP request failed\n"
		+ "The result cannot be determined due to a non-document-error.\n";
	/**
	 * W3C JSON result whose messages array is empty, standing for valid.
	 */
	private static final String W3C_VALID = "{\"url\": \"upload://Form Submission\", \"messages\": [], "
		+ "\"source\": {\"encoding\": \"utf-8\", \"type\": \"\"}}\n";
	/**
	 * Holds one message of type "error"; the W3C test looks for "which is not open" in the
	 * program's output.
	 */
	private static final String W3C_INVALID = "{\"url\": \"upload://Form Submission\", \"messages\": [{\"lastLine\": 2, "
		+ "\"message\": \"end tag for element \\\"DIV\\\" which is not open\", \"type\": \"error\"}], "
		+ "\"source\": {\"encoding\": \"utf-8\", \"type\": \"\"}}\n";

	/**
	 * One recorded request, with the body read in full so tests can compare exact bytes.
	 */
	static class Request {
		String method, uri, contentType;
		byte[] body;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String url;
	/**
	 * Synchronized because answer runs on the server's handler thread while the test thread reads
	 * the list.
	 */
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Overwritten by each run, so they hold only the latest child process's stdout and stderr.
	 */
	private String output, log;

	@Before
	public void startValidator() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into url for the child
		// processes.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopValidator() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		r.uri = exchange.getRequestURI().toString();
		r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		r.body = exchange.getRequestBody().readAllBytes();
		requests.add(r);
		// A request is invalid if "bad" appears in either the URI or the decoded body, so both
		// file posts and address lookups can trigger it.
		boolean bad = r.uri.contains("bad") || new String(r.body, UTF_8).contains("bad");
		// /check is tested first, so the W3C format wins whatever the address holds, and "gone" is
		// tested before "bad". For example, "/?out=text&doc=...gone.html" gets NU_UNDETERMINED.
		String report = r.uri.startsWith("/check") ? (bad ? W3C_INVALID : W3C_VALID)
			: r.uri.contains("gone") ? NU_UNDETERMINED : bad ? NU_INVALID : NU_VALID;
		byte[] out = report.getBytes(UTF_8);
		// Under /down the status is 500, yet the valid report is still sent as the body, so a
		// program must fail on the status alone.
		exchange.sendResponseHeaders(r.uri.startsWith("/down") ? 500 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * The server url is always the first argument, ahead of args, and the flag order inside args
	 * varies between tests.
	 */
	private int run(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), mainClass));
		command.add(url);
		command.addAll(Arrays.asList(args));
		File errors = tmp.newFile();
		Process process = new ProcessBuilder(command).redirectError(errors).start();
		// Stdout is drained before waitFor, so the child cannot block on a full pipe and stall the
		// test.
		output = new String(process.getInputStream().readAllBytes(), UTF_8);
		int exitCode = process.waitFor();
		// Read only after the process exits, once stderr has been fully written to the file.
		log = new String(Files.readAllBytes(errors.toPath()), UTF_8);
		return exitCode;
	}

	private String file(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(UTF_8));
		return f.getPath();
	}

	private static final String GOOD = "<!DOCTYPE html>\n<html lang=\"es\"><title>Acción</title><p>Año, ñandú</html>";
	private static final String BAD = "<!DOCTYPE html>\n<html lang=\"en\"><title>x</title><p>bad</div></html>";

	private static String encode(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	private void assertRequest(Request r, String method, String uri) {
		assertEquals(method, r.method);
		assertEquals(uri, r.uri);
	}

	/** Each text was posted to a Nu checker as UTF-8 HTML, its lines each ending in "\n". */
	private void assertNuFilePosts(String... texts) {
		assertEquals(texts.length, requests.size());
		for (int i = 0; i < texts.length; i++) {
			assertRequest(requests.get(i), "POST", "/?out=text");
			assertEquals("text/html; charset=UTF-8", requests.get(i).contentType);
			// Neither constant ends in a newline, so the expected body is the text plus one
			// trailing "\n".
			assertArrayEquals((texts[i] + "\n").getBytes(UTF_8), requests.get(i).body);
		}
	}

	/** Each address was sent to a Nu checker for it to fetch, in this order. */
	private void assertNuAddressGets(String... addresses) {
		assertEquals(addresses.length, requests.size());
		for (int i = 0; i < addresses.length; i++) {
			assertRequest(requests.get(i), "GET", "/?out=text&doc=" + encode(addresses[i]));
		}
	}

	@Test
	public void runnerPostsFilesToNuAndStopsAtFirstFailure() throws Exception {
		String good = file("good.html", GOOD), bad = file("bad.html", BAD), third = file("third.html", GOOD);
		// Only two posts are expected, so the third file after the failing one must never be sent.
		assertEquals(1, run("zalritec.Runner", good, bad, third));
		assertNuFilePosts(GOOD, BAD);
		assertTrue(output, output.startsWith(good + ":\n" + bad + ":\n"));
		assertTrue(output, output.contains("There were errors."));
	}

	@Test
	public void runnerSendsAddressesToNu() throws Exception {
		// The query with "&" checks that the address is URL-encoded as one doc parameter.
		String http = "http://example.test/a.html?x=1&y=2", https = "https://example.test/b.html";
		assertEquals(0, run("zalritec.Runner", http, https));
		assertNuAddressGets(http, https);
		// With the base under /down, every request gets status 500, which must turn into exit code
		// 1.
		url += "/down";
		assertEquals(1, run("zalritec.Runner", http));
	}

	@Test
	public void runnerW3cPostsFilesAsFragment() throws Exception {
		String good = file("good.html", GOOD), bad = file("bad.html", BAD);
		assertEquals(1, run("zalritec.Runner", good, bad, "--w3c"));
		assertEquals(2, requests.size());
		assertRequest(requests.get(0), "POST", "/check");
		// The fields are joined with ";" rather than "&", and the file text is encoded with its
		// added trailing newline.
		assertEquals("fragment=" + encode(GOOD + "\n") + ";output=json", new String(requests.get(0).body, UTF_8));
		assertEquals("fragment=" + encode(BAD + "\n") + ";output=json", new String(requests.get(1).body, UTF_8));
		assertTrue(output, output.contains("which is not open"));
	}

	@Test
	public void runnerW3cSendsAddresses() throws Exception {
		String good = "https://example.test/a.html?x=1&y=2";
		assertEquals(0, run("zalritec.Runner", "--w3c", good));
		assertEquals(1, requests.size());
		assertRequest(requests.get(0), "GET", "/check?uri=" + encode(good) + ";output=json");
	}

	@Test
	public void zalriTecPostsFilesAndPrintsFailingReport() throws Exception {
		String good = file("good.html", GOOD), bad = file("bad.html", BAD);
		assertEquals(1, run("zalritec.ZalriTec", good, bad));
		assertNuFilePosts(GOOD, BAD);
		// Output begins with the failing file's name, so the valid file's report is not printed
		// first.
		assertTrue(output, output.startsWith(bad + ":\n\nError: Stray end tag"));
	}

	@Test
	public void zalriTecSendsAddresses() throws Exception {
		String http = "http://example.test/a.html?x=1&y=2", https = "https://example.test/gone.html";
		// The unreachable "gone" address yields the undetermined report, which must count as a
		// failure.
		assertEquals(1, run("zalritec.ZalriTec", http, https));
		assertNuAddressGets(http, https);
		assertTrue(output, output.startsWith(https + ":\n\n"));
	}

	@Test
	public void unreadableFileIsLoggedAndFailsTheCheck() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.html").getPath(), good = file("good.html", GOOD);
		String[][] jobs = { { "zalritec.Runner", missing, good }, { "zalritec.Runner", "--w3c", missing, good },
			{ "zalritec.ZalriTec", missing, good } };
		for (String[] job : jobs) {
			assertEquals(job[0], 1, run(job[0], Arrays.copyOfRange(job, 1, job.length)));
			assertTrue(log, log.contains("FileNotFoundException"));
		}
		// No job sent any request, not even for the readable file listed after the missing one.
		assertEquals(0, requests.size());
	}
}
