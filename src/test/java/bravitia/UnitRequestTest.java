/*
 * Sends protocol requests through UnitRequest and PosterThread to a local provider started once
 * for the class, and to unreachable or malformed addresses, then checks the Response list handed
 * back through IUnitRequest. Caller records each contProcessing call and releases a latch, so the
 * test can wait for the callback and then check that it came exactly once, with one Response per
 * provider. The tests check how replies, paging, HTTP errors, connection failures and validation
 * output turn into Response fields.
 */
package bravitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.xerces.parsers.SAXParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubs.ProviderStub;

/** Jobs 3 and 4: one request to several providers, each reply parsed into a Response. */
public class UnitRequestTest {

	/**
	 * Shared by all tests; started in startStub and stopped in stopStub.
	 */
	private static ProviderStub stub;
	private static String stubUrl;

	/** The caller's part: records the lists it is called back with. */
	static class Caller implements IUnitRequest {
		final List calls = new ArrayList();
		/**
		 * Released on the first callback. A second callback is detected by counting calls, not by
		 * the latch.
		 */
		final CountDownLatch called = new CountDownLatch(1);

		/**
		 * synchronized because the callback may come from another thread, so the adds to calls do
		 * not race.
		 */
		public synchronized void contProcessing(List outputUnits) {
			calls.add(outputUnits);
			called.countDown();
		}
	}

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 makes the stub take a free port, and stubUrl is built from the port it got.
		stub = new ProviderStub(0, new File("stubs/units.xml"));
		stubUrl = "http://localhost:" + stub.getPort();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	private static String search(int start, int limit, Comp comp) {
		ProtocolQuery query = new ProtocolQuery("search");
		query.addSenderIP(StaticStuff.getParam("thisIP"));
		// typeChecking is true, so each Comp must fit the type of its concept.
		query.setQuery(start, limit, comp, true);
		return query.getProtocolRequestString();
	}

	/** Runs a UnitRequest and returns the one list it calls back with. */
	private static List run(List providers, String query) throws Exception {
		Caller caller = new Caller();
		new UnitRequest(providers, query, 10000, caller).callThreads();
		assertTrue("no callback", caller.called.await(20, TimeUnit.SECONDS));
		// Waits a little after the first callback, so a second, unwanted one would have time to
		// arrive and be counted.
		Thread.sleep(200);
		assertEquals(1, caller.calls.size());
		List responses = (List)caller.calls.get(0);
		// One Response per provider, failed ones included.
		assertEquals(providers.size(), responses.size());
		return responses;
	}

	/**
	 * Responses are matched by CGI path because their order in the list is not relied on.
	 */
	private static Response byPath(List responses, String path) {
		for (int i = 0; i < responses.size(); i++) {
			Response r = (Response)responses.get(i);
			if (r.getCGIScriptPath().equals(path)) return r;
		}
		throw new AssertionError(path);
	}

	/**
	 * Binds a free port and closes it at once, so a connection to it should be refused.
	 */
	private static int closedPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void severalProvidersAnswerOnce() throws Exception {
		List providers = Arrays.asList(new Provider[] {
				new Provider(stubUrl, "/a.cgi"), new Provider(stubUrl, "/b.cgi"),
				new Provider("http://localhost:" + closedPort(), "/c.cgi")});
		// Two of the stub's seven units match Abies*, as the diagnostics checked below state.
		String query = search(0, 10, new Comp("like", StaticStuff.getQueryConcept("ScientificName"), "Abies*", true));
		List responses = run(providers, query);

		for (int i = 0; i < 2; i++) {
			Response r = byPath(responses, i == 0 ? "/a.cgi" : "/b.cgi");
			assertEquals("ok", r.getStatus());
			assertEquals(query, r.getProtocolQuery());
			assertTrue(r.getContent(), r.getContent().startsWith(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DataSets xmlns=\"http://www.tdwg.org/schemas/abcd/2.06\"><DataSet><Units><Unit><UnitID>B 10 0001</UnitID>"));
			assertTrue(r.getContent().contains("<UnitID>B 10 0002</UnitID>"));
			assertFalse(r.getContent().contains("<UnitID>B 10 0003</UnitID>"));
			assertEquals(2, r.getRecordCount());
			assertEquals(0, r.getRecordStart());
			assertEquals(0, r.getRecordDropped());
			assertEquals(2, r.getTotalSearchHits());
			assertEquals("ProviderStub -> 1.0", r.getProvSoftware());
			assertEquals(stubUrl + r.getCGIScriptPath(), r.getSource());
			assertEquals("localhost", r.getDestination());
			assertEquals("search", r.getType());
			assertEquals("code=QUERY;severity=INFO;message=2 of 7 units match the filter", r.getDiagnostics());
		}
		Response failed = byPath(responses, "/c.cgi");
		assertEquals("failed", failed.getStatus());
		assertEquals("java.net.ConnectException: Connection refused", failed.getMessage());
		// A provider that could not be reached gets status failed, the exception's text as its
		// message, and -1 counts.
		assertEquals(-1, failed.getTotalSearchHits());
	}

	@Test
	public void lastTwoRepliesAtOnceCallBackOnce() throws Exception {
		Caller caller = new Caller();
		final UnitRequest request = new UnitRequest(Arrays.asList(new Provider[] {
				new Provider(stubUrl, "/a.cgi"), new Provider(stubUrl, "/b.cgi")}), "<request/>", 10000, caller);
		Thread[] replies = new Thread[2];
		// The test holds the request's monitor while both reply threads start and call
		// callBackHandler, so that the two replies reach it together. Exactly one callback must
		// follow.
		synchronized (request) {
			for (int i = 0; i < 2; i++) {
				final int n = i;
				replies[i] = new Thread() {
					public void run() {
						request.callBackHandler(n, ResponseTest.failed());
					}
				};
				replies[i].start();
			}
			Thread.sleep(200);
		}
		// Both handlers must have finished before the calls are counted.
		replies[0].join();
		replies[1].join();
		assertEquals(1, caller.calls.size());
	}

	@Test
	public void contentCountsAreReadByName() throws Exception {
		XmlExtractor extractor = new XmlExtractor();
		XMLReader reader = new SAXParser();
		reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		reader.setContentHandler(extractor);
		// recordCount is given, recordStart is empty and the other two are missing. The extractor
		// is expected to read each count by name and to give -1 for an empty or missing one.
		reader.parse(new InputSource(new StringReader("<response xmlns=\"" + StaticStuff.getParam("protocolNsURI")
				+ "\"><content recordCount=\"2\" recordStart=\"\"><scan/></content></response>")));
		assertEquals(2, extractor.getRecordCountValue());
		assertEquals(-1, extractor.getRecordStartValue());
		assertEquals(-1, extractor.getRecordDroppedValue());
		assertEquals(-1, extractor.getTotalSearchHitsValue());
	}

	@Test
	public void pagingMissingContentAndHttpErrors() throws Exception {
		List providers = Arrays.asList(new Provider[] {new Provider(stubUrl, "/p.cgi")});
		// Start 1 and limit 2 over the two Germany units return only the second, B 10 0003. So the
		// record count is 1 while total hits stay 2.
		Response page = (Response)run(providers, search(1, 2, new Comp("eq", StaticStuff.getQueryConcept("Country"), "Germany", true))).get(0);
		assertEquals(1, page.getRecordStart());
		assertEquals(1, page.getRecordCount());
		assertEquals(2, page.getTotalSearchHits());
		assertTrue(page.getContent().contains("<UnitID>B 10 0003</UnitID>"));
		assertFalse(page.getContent().contains("<UnitID>B 10 0001</UnitID>"));

		// For a concept the stub does not hold, the reply has diagnostics but no content, which
		// the library turns into status failed.
		Response none = (Response)run(providers, search(0, 10, new Comp("eq", "/DataSets/DataSet/Units/Unit/Nothing", "x", false))).get(0);
		assertEquals("failed", none.getStatus());
		assertEquals("Protocol document is valid but does not have any <content>.", none.getMessage());
		assertTrue(none.getDiagnostics(), none.getDiagnostics().startsWith("code=CONCEPT;severity=ERROR;"));

		// This is not a protocol request, so the stub answers HTTP 400. The message is expected to
		// be the status reason, Bad Request.
		Response refused = (Response)run(providers, "no request").get(0);
		assertEquals("failed", refused.getStatus());
		assertEquals("Bad Request", refused.getMessage());
	}

	@Test
	public void providersFromUrlsComeBack() throws Exception {
		// url2hostAndPort keeps the scheme, the host and any port, and drops the path, which
		// url2cgiPath returns instead.
		assertEquals("http://localhost", StaticStuff.url2hostAndPort("http://localhost/provider.cgi"));
		assertEquals("http://localhost:8081", StaticStuff.url2hostAndPort("http://localhost:8081/x"));
		List providers = Arrays.asList(new Provider[] {
				new Provider(StaticStuff.url2hostAndPort("http://localhost/provider.cgi"), StaticStuff.url2cgiPath("http://localhost/provider.cgi")),
				new Provider("no url", "/x")});
		// Only getURL is checked for the first provider; the outcome of contacting the default
		// port is not.
		List responses = run(providers, new ProtocolQuery("capabilities").getProtocolRequestString());
		assertEquals("http://localhost", byPath(responses, "/provider.cgi").getURL());
		Response malformed = byPath(responses, "/x");
		assertEquals("failed", malformed.getStatus());
		// An address that is not a URL fails with MalformedURLException, and its text names the
		// address.
		assertEquals("java.net.MalformedURLException: URL seems to be malformed (no url).", malformed.getMessage());
	}

	@Test
	public void validationFollowsTheSetting() throws Exception {
		final String query = new ProtocolQuery("capabilities").getProtocolRequestString();
		for (int i = 0; i < 2; i++) {
			final boolean validation = i == 0;
			final Caller caller = new Caller();
			final UnitRequest request = new UnitRequest(Arrays.asList(new Provider[] {new Provider(stubUrl, "/v.cgi")}), query, 10000, caller);
			String printed = Console.capture(new Runnable() {
				public void run() {
					// Calls run() on this thread rather than start(), so Console.capture sees what
					// it prints and the callback has already happened when the assertion below
					// reads it.
					new PosterThread(0, stubUrl, "/v.cgi", query, 10000, validation, request).run();
				}
			});
			// With validation on, the reply fails schema validation and the error is printed, yet
			// the status stays ok. With validation off, nothing is printed.
			assertEquals(validation, printed.contains("cvc-elt.1.a: Cannot find the declaration of element 'response'."));
			assertEquals("ok", ((Response)((List)caller.calls.get(0)).get(0)).getStatus());
		}
	}
}
