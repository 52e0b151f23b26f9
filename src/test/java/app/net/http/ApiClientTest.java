/*
 * Runs ApiClient.sendRequest against an in-process HttpServer on a loopback port and checks the
 * Object[] it returns, which is indexed by ResultField. The handler records each request in
 * received as method, raw query and body. It answers with the status and reply fields, which each
 * test sets before sending. For the timeout case, a raw ServerSocket queues connections but never
 * answers them.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest
{
	private HttpServer server;
	private final List<String> received = new ArrayList<>();
	private int status = 200;
	private String reply = "";
	private String url;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and the port actually chosen is read back into
		// url.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// HttpServer takes -1 to mean no body, because a length of 0 would mean chunked
			// streaming of unknown length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private Object[] send(ApiClient.HttpMethod method) throws Exception
	{
		// The null third value checks that parameter c is dropped. "x y" and the Korean character
		// check form encoding, which appears in received as + and UTF-8 percent escapes.
		return ApiClient.sendRequest("test", url, new String[]{"a", "b", "c"}, new String[]{"x y", "한", null}, method);
	}

	@Test
	public void getAndPostEncodeParametersAndTypeTheReply() throws Exception
	{
		reply = "{\"k\":1}";
		Object[] get = send(ApiClient.HttpMethod.GET);
		reply = "[1,2]";
		Object[] post = send(ApiClient.HttpMethod.POST);

		// GET puts the parameters in the query and sends an empty body. POST sends them as the
		// body with no query, so its raw query is the literal null.
		assertEquals("GET a=x+y&b=%ED%95%9C ", received.get(0));
		assertEquals("POST null a=x+y&b=%ED%95%9C", received.get(1));
		assertEquals(200, get[ApiClient.ResultField.CODE.getValue()]);
		assertEquals("{\"k\":1}", get[ApiClient.ResultField.CONTENTS.getValue()]);
		assertEquals(ApiClient.ResultType.JSONObject, get[ApiClient.ResultField.JSON.getValue()]);
		assertEquals(ApiClient.ResultType.JSONArray, post[ApiClient.ResultField.JSON.getValue()]);
	}

	@Test
	public void errorsPlainBodiesAndMissingMethodGiveNoJson() throws Exception
	{
		status = 404;
		reply = "{\"ignored\":true}";
		Object[] notFound = send(ApiClient.HttpMethod.GET);
		assertEquals(404, notFound[ApiClient.ResultField.CODE.getValue()]);
		assertEquals("", notFound[ApiClient.ResultField.CONTENTS.getValue()]);
		assertTrue(((String) notFound[ApiClient.ResultField.MESSAGE.getValue()]).contains("설명 : 해당 문서를 찾을 수 없습니다"));
		assertNull(notFound[ApiClient.ResultField.JSON.getValue()]);

		status = 200;
		reply = "not json";
		Object[] plain = send(ApiClient.HttpMethod.GET);
		assertEquals("not json", plain[ApiClient.ResultField.CONTENTS.getValue()]);
		assertNull(plain[ApiClient.ResultField.JSON.getValue()]);

		// A null method sends nothing: the code is 0 and the message is empty, and the server
		// still holds only the two earlier requests.
		Object[] none = send(null);
		assertEquals(0, none[ApiClient.ResultField.CODE.getValue()]);
		assertEquals("", none[ApiClient.ResultField.MESSAGE.getValue()]);
		assertNull(none[ApiClient.ResultField.JSON.getValue()]);
		assertEquals(2, received.size());
	}

	/**
	 * The JUnit timeout stops the run if no SocketTimeoutException arrives within 30 seconds.
	 */
	@Test(timeout = 30000)
	public void aServerThatNeverRepliesTimesOut() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			url = "http://127.0.0.1:" + silent.getLocalPort() + "/api";
			send(ApiClient.HttpMethod.GET);
			fail("no timeout");
		}
		catch (SocketTimeoutException expected)
		{
		}
	}
}
