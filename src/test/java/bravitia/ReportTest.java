package bravitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Jobs 6 and 7: logging responses to the day's file and mailing them. */
public class ReportTest {

	/**
	 * Response objects from ResponseTest: an ok scan reply with time needed 5, and a failed one
	 * with a refused connection.
	 */
	private final List responses = Arrays.asList(new Response[] {
			ResponseTest.ok(ResponseTest.HEADER + "<scan><value>Abies alba</value>\r\n</scan>\r\n"), ResponseTest.failed()});

	private static List lines(File f) throws Exception {
		// A log file that does not exist yet counts as empty, so before is 0 on the first run of
		// the day.
		return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList();
	}

	@Test
	public void logsAllResponsesThenOnlyFailures() throws Exception {
		// The name is built as the library is expected to build it: application home, log/uloader,
		// today's date as yyyy-MM-dd, then .log.
		File log = new File(StaticStuff.getApplicationHome() + "log/uloader"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		int before = lines(log).size();
		StaticStuff.response2Log(responses);
		StaticStuff.failures2Log(responses);
		List added = lines(log).subList(before, lines(log).size());
		// Three lines: response2Log writes one per response, and failures2Log writes one for the
		// failed response only.
		assertEquals(3, added.size());
		// Fields are tab-separated: url, path, time of day, message (empty when ok), time needed,
		// request. The failure line checked last has no request field.
		assertTrue((String)added.get(0), ((String)added.get(0)).matches("http://localhost:8081\t/a.cgi\t\\d\\d:\\d\\d:\\d\\d\t\t5\t<request/>"));
		assertTrue((String)added.get(1), ((String)added.get(1)).matches(
				"http://localhost:9\t/b.cgi\t\\d\\d:\\d\\d:\\d\\d\tjava.net.ConnectException: Connection refused\t0\t<request/>"));
		assertTrue((String)added.get(2), ((String)added.get(2)).matches(
				"http://localhost:9\t/b.cgi\t\\d\\d:\\d\\d:\\d\\d\tjava.net.ConnectException: Connection refused\t0"));
	}

	@Test
	public void mailsTheResponses() throws Exception {
		assertTrue(StaticStuff.isEmailAdr("user@localhost"));
		assertFalse(StaticStuff.isEmailAdr("user at localhost"));
		GreenMail server = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		server.start();
		try {
			new ResponseMail("user@localhost", StaticStuff.createEmailContent(responses)).sendMail();
			// Waits up to 10 seconds for exactly one message to arrive.
			assertTrue(server.waitForIncomingEmail(10000, 1));
			MimeMessage[] received = server.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("bravitia@localhost", ((InternetAddress)received[0].getFrom()[0]).getAddress());
			assertEquals("user@localhost", received[0].getAllRecipients()[0].toString());
			assertEquals("Responses to your query", received[0].getSubject());
			String body = GreenMailUtil.getBody(received[0]);
			// Each response gets a block numbered from 1, made of name: value lines ended by CRLF;
			// an ok block then has a blank line and the content.
			assertTrue(body, body.contains("count: 1\r\nurl: http://localhost:8081\r\ncgiscript: /a.cgi\r\nstatus: ok\r\n"));
			assertTrue(body, body.contains("recordsDropped: 0\r\n\r\n" + ResponseTest.HEADER + "<scan><value>Abies alba</value>"));
			assertTrue(body, body.contains("count: 2\r\nurl: http://localhost:9\r\ncgiscript: /b.cgi\r\nstatus: failed\r\n"
					+ "message: java.net.ConnectException: Connection refused\r\n"));
		} finally {
			server.stop();
		}
	}
}
