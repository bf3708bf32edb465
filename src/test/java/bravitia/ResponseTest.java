/*
 * Builds Response objects by hand, one ok and one failed, and checks their console output, their
 * HTML form and the content they return. The ok and failed factories are shared with ReportTest,
 * which uses the same objects for the log and the mail. Console output is captured with
 * Console.capture.
 */
package bravitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 5: showing responses on the console and as HTML, and the content they hand back. */
public class ResponseTest {

	/**
	 * An XML declaration with a CRLF line end; getContent is expected to leave it unchanged.
	 */
	static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

	static Response ok(String content) {
		// The four numbers give record count 1, record start 0, records dropped 0 and 3 total
		// hits, as screenShowsEveryField reads them back. The remaining strings fill status,
		// message, software, send time, source, destination, type and diagnostics, in that order.
		Response r = new Response("<request/>", "http://localhost:8081", "/a.cgi", content, 1, 0, 0, 3,
				"ok", "", "S -> 1.0", "2026-12-12T10:00:00", "http://localhost:8081/a.cgi", "localhost", "search",
				"code=QUERY;severity=INFO;message=3 hits");
		// Time needed is set apart from the constructor; the 5 shows in the HTML and in the log
		// line.
		r.setTimeNeeded(5);
		return r;
	}

	static Response failed() {
		// All four counts are -1 and the header fields are empty strings. Time needed is never
		// set, so it shows as 0.
		return new Response("<request/>", "http://localhost:9", "/b.cgi", "", -1, -1, -1, -1,
				"failed", "java.net.ConnectException: Connection refused", "", "", "", "", "", "");
	}

	@Test
	public void screenShowsEveryField() {
		final List list = Arrays.asList(new Response[] {ok(HEADER + "<DataSets xmlns=\"x\"></DataSets>\r\n"), failed()});
		String all = Console.capture(new Runnable() {
			public void run() {
				StaticStuff.results2Screen(list);
			}
		});
		assertTrue(all, all.contains("Count: 1\nurl:\t\t\thttp://localhost:8081\npath:\t\t\t/a.cgi\nstatus:\t\t\tok\n"));
		assertTrue(all, all.contains("type:\t\t\tsearch\nprovider software:\tS -> 1.0\nsend time:\t\t2026-12-12T10:00:00\n"
				+ "source:\t\t\thttp://localhost:8081/a.cgi\ndestination:\t\tlocalhost\ndiagnostics:\t\tcode=QUERY;severity=INFO;message=3 hits\n"
				+ "total search hits:\t3\nrecord start:\t\t0\nrecord count:\t\t1\nrecords dropped:\t\t0\n\n" + HEADER + "<DataSets"));
		assertTrue(all, all.contains("Count: 2\nurl:\t\t\thttp://localhost:9\n"));
		// A failed response prints its message and then empty header fields, such as type.
		assertTrue(all, all.contains("message:\t\t\tjava.net.ConnectException: Connection refused\ntime needed:\t\t0\ntype:\t\t\t\n"));

		String shortForm = Console.capture(new Runnable() {
			public void run() {
				failed().response2Screen();
			}
		});
		// Called on its own, response2Screen prints a shorter block for a failed response, ending
		// after time needed with a dashed rule; an ok response also shows the counts.
		assertTrue(shortForm, shortForm.endsWith("time needed:\t\t0\n------------------------------------------------------\n"));
		String longForm = Console.capture(new Runnable() {
			public void run() {
				ok("<x/>").response2Screen();
			}
		});
		assertTrue(longForm, longForm.contains("total search hits:\t3\n"));
	}

	@Test
	public void htmlReadsNameColonValue() {
		// HTML lines take the form name: value, joined by <br>. &, <, > and " are escaped, and a
		// blank line comes before the content.
		assertEquals("url: http://localhost:8081<br>path: /a.cgi<br>status: ok<br>message: <br>time needed: 5<br>"
				+ "type: search<br>provider software: S -&gt; 1.0<br>send time: 2026-12-12T10:00:00<br>"
				+ "source: http://localhost:8081/a.cgi<br>destination: localhost<br>"
				+ "diagnostics: code=QUERY;severity=INFO;message=3 hits<br><br>&lt;x a=&quot;1&amp;2&quot;/&gt;<br><br>",
				ok("<x a=\"1&2\"/>").response2HTML());
		// The HTML of a failed response has no header fields.
		assertFalse(failed().response2HTML().contains("type:"));
	}

	@Test
	public void contentPutsBackOnlyTheLostXmlns() {
		String scan = HEADER + "<scan><value>Abies alba</value>\r\n</scan>\r\n";
		assertEquals(scan, ok(scan).getContent());
		assertEquals("", ok("").getContent());
		// Only a lost xmlns name is put back: '<DataSets ="x"' becomes '<DataSets xmlns="x"'.
		// Content without that gap, and empty content, come back unchanged.
		assertEquals(HEADER + "<DataSets xmlns=\"x\"><DataSet>", ok(HEADER + "<DataSets =\"x\"><DataSet>").getContent());
	}
}
