/*
 * Builds protocol requests with ProtocolQuery, Comp and QBool, then checks the XML text or JDOM
 * document they yield, the checks Comp and QBool make on operators and value types, and the
 * lookups of concepts and settings in StaticStuff. Each test builds its own queries, so the only
 * state shared between tests is the default time zone, which one test changes and restores.
 * Request text is checked with contains and startsWith rather than whole-string equality because
 * the header also carries a send time that differs on every run.
 */
package bravitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

/** Jobs 1 and 2: composing requests, checking comparisons against the settings. */
public class ProtocolQueryTest {

	/**
	 * Full concept paths as they appear in path attributes; COUNTRY is what
	 * getQueryConcept("Country") is expected to return, as conceptsAndSettingsLookUp checks.
	 */
	private static final String COUNTRY = "/DataSets/DataSet/Units/Unit/Gathering/Country/Name";
	private static final String ALTITUDE = "/DataSets/DataSet/Units/Unit/Gathering/Altitude/MeasurementOrFactAtomised/LowerValue";
	/**
	 * Expected as both requestFormat and responseFormat of a search, and as requestFormat of a
	 * scan.
	 */
	private static final String ABCD = "http://www.tdwg.org/schemas/abcd/2.06";

	@Test
	public void searchWithNestedFilter() {
		// Three values for one eq are joined in the expected XML as nested, right-leaning ors:
		// Germany or (France or Austria). So n values give n-1 <or> elements.
		List values = new ArrayList(Arrays.asList(new String[] {"Germany", "France", "Austria"}));
		// 'nor' is expected to become <orNot>, and the two-argument Comp (isNull) an empty element
		// carrying only the path.
		QBool filter = new QBool("and", new QBool("eq", StaticStuff.getQueryConcept("Country"), values),
				new QBool("nor", new Comp("lt", ALTITUDE, "100", true), new Comp("isNull", ALTITUDE)));
		ProtocolQuery query = new ProtocolQuery("search");
		query.addSenderIP("localhost");
		// Start 2 and limit 10 should appear as the responseFormat attributes, and false as
		// <count>false</count>.
		query.setQuery(2, 10, filter, false);

		String request = query.getProtocolRequestString();
		assertTrue(request, request.startsWith("<request xmlns=\"http://www.biocase.org/schemas/protocol/1.3\""));
		assertTrue(request, request.contains("<source>localhost</source><type>search</type></header>"));
		assertTrue(request, request.contains("<search><requestFormat>" + ABCD + "</requestFormat>"
				+ "<responseFormat start=\"2\" limit=\"10\">" + ABCD + "</responseFormat><filter><and>"
				+ "<or><equals path=\"" + COUNTRY + "\">Germany</equals>"
				+ "<or><equals path=\"" + COUNTRY + "\">France</equals><equals path=\"" + COUNTRY + "\">Austria</equals></or></or>"
				+ "<orNot><lessThan path=\"" + ALTITUDE + "\">100</lessThan><isNull path=\"" + ALTITUDE + "\" /></orNot>"
				+ "</and></filter><count>false</count></search></request>"));

		ProtocolQuery numbers = new ProtocolQuery("search");
		// Values need not be strings: the Integer 300 is expected to be written as its decimal
		// text.
		numbers.setQuery(new QBool("eq", ALTITUDE, new ArrayList(Arrays.asList(new Integer[] {100, 200, 300}))), false);
		request = numbers.getProtocolRequestString();
		assertTrue(request, request.contains("<equals path=\"" + ALTITUDE + "\">300</equals>"));
	}

	@Test
	public void sendTimeCarriesTheOffsetInForce() {
		TimeZone original = TimeZone.getDefault();
		// Adelaide's offset is not a whole number of hours (+09:30 or +10:30), so the send time
		// must carry the minutes of the offset. The expected suffix is formatted from the same
		// default zone and the current date, so it also follows daylight saving.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Adelaide"));
		try {
			Element root = new ProtocolQuery("capabilities").getProtocolRequestDoc().getRootElement();
			Namespace ns = root.getNamespace();
			String sendTime = root.getChild("header", ns).getChildText("sendTime", ns);
			assertTrue(sendTime, sendTime.endsWith(new SimpleDateFormat("XXX").format(new Date())));
		} finally {
			// Restored in finally so that a failing assertion does not leave the zone changed for
			// later tests in the same JVM.
			TimeZone.setDefault(original);
		}
	}

	@Test
	public void scanAndCapabilitiesDocuments() {
		ProtocolQuery scan = new ProtocolQuery("scan");
		scan.setScanFilter(COUNTRY);
		Element root = scan.getProtocolRequestDoc().getRootElement();
		Namespace ns = root.getNamespace();
		assertEquals("scan", root.getChild("header", ns).getChildText("type", ns));
		assertEquals(ABCD, root.getChild("scan", ns).getChildText("requestFormat", ns));
		// The scan document carries the full path given to setScanFilter as its concept.
		assertEquals(COUNTRY, root.getChild("scan", ns).getChildText("concept", ns));

		ProtocolQuery capabilities = new ProtocolQuery("capabilities");
		// A capabilities request needs nothing beyond its type to be complete.
		assertTrue(capabilities.requestComplete());
		root = capabilities.getProtocolRequestDoc().getRootElement();
		// ns taken from the scan document is reused here; both documents are expected to use the
		// same protocol namespace.
		assertEquals("capabilities", root.getChild("header", ns).getChildText("type", ns));
		// The capabilities request has only a header, with no body element.
		assertEquals(1, root.getChildren().size());
	}

	@Test
	public void incompleteSearchWarns() {
		final ProtocolQuery query = new ProtocolQuery("search");
		// A search with no filter set is not complete.
		assertFalse(query.requestComplete());
		String printed = Console.capture(new Runnable() {
			public void run() {
				query.getProtocolRequestString();
			}
		});
		// An incomplete request does not throw. Building its string prints a warning to
		// System.out, which is why the output is captured.
		assertTrue(printed, printed.contains("A filter needs to be set for request type 'search' requests."));
	}

	@Test
	public void requestDocumentOnEveryCall() {
		ProtocolQuery query = new ProtocolQuery("capabilities");
		Document first = query.getProtocolRequestDoc();
		Document second = query.getProtocolRequestDoc();
		assertNotNull(second);
		// Repeated calls are expected to hand back the same root element, not a rebuilt one.
		assertSame(first.getRootElement(), second.getRootElement());
	}

	@Test
	public void messagesNameWhatIsAccepted() {
		try {
			new ProtocolQuery("status");
			fail();
		} catch (IllegalArgumentException e) {
			// An unknown request type is rejected with IllegalArgumentException, and the message
			// lists the accepted types.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Use 'search', 'capabilities', or 'scan'"));
		}
		try {
			new Comp("in", COUNTRY, "Germany", false);
			fail();
		} catch (IllegalArgumentException e) {
			// Comp does not accept 'in'; its message lists the accepted operators, 'like' among
			// them.
			assertTrue(e.getMessage(), e.getMessage().contains("'like'"));
		}
		// No assertion is needed: the constructor completing shows that like is accepted on a text
		// concept with typeChecking off.
		new Comp("like", COUNTRY, "Ger*", false);
	}

	@Test
	public void typeCheckingFollowsTheConceptType() {
		// lt on the numeric altitude concept passes with type checking on.
		new Comp("lt", ALTITUDE, "100", true);
		try {
			new Comp("like", ALTITUDE, "1*", true);
			fail();
		} catch (IllegalArgumentException e) {
			// like is refused on the numeric concept when typeChecking is true.
			assertEquals("like does not support numeric values.", e.getMessage());
		}
		try {
			new QBool("lt", COUNTRY, new ArrayList(Arrays.asList(new String[] {"A"})));
			fail();
		} catch (IllegalArgumentException e) {
			// QBool takes no typeChecking flag, yet still refuses a numeric operator on the text
			// concept Country.
			assertEquals("lt does not support string values.", e.getMessage());
		}
	}

	@Test
	public void conceptsAndSettingsLookUp() {
		assertEquals(COUNTRY, StaticStuff.getQueryConcept("Country"));
		// An unknown concept name gives the empty string rather than an exception, unlike an
		// unknown setting below.
		assertEquals("", StaticStuff.getQueryConcept("NoSuchConcept"));
		// The settings are expected to have typeChecking set to yes.
		assertEquals("yes", StaticStuff.getParam("typeChecking"));
		try {
			StaticStuff.getParam("noSuchSetting");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("noSuchSetting is not a valid parameter.", e.getMessage());
		}
	}
}
