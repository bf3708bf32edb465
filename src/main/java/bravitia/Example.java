package bravitia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the front end that calls this library: queries the providers and, when all have
 * answered, shows, logs and mails their responses.
 * Arguments: the providers' full URLs (comma-separated), a mail address or '-', then
 * 'capabilities', or 'scan SHORTNAME', or 'search SHORTNAME OP VALUE...'.
 */
public class Example implements IUnitRequest {
	private String mailAddress;

	public Example(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public static void main(String[] args) {
		List providers = new ArrayList();
		String[] urls = args[0].split(",");
		for (int i = 0; i < urls.length; i++) {
			providers.add(new Provider(StaticStuff.url2hostAndPort(urls[i]), StaticStuff.url2cgiPath(urls[i])));
		}

		// ProtocolQuery throws IllegalArgumentException for any type other than search,
		// capabilities or scan.
		ProtocolQuery query = new ProtocolQuery(args[2]);
		query.addSenderIP(StaticStuff.getParam("thisIP"));
		if (args[2].equals("scan")) {
			query.setScanFilter(StaticStuff.getQueryConcept(args[3]));
		} else if (args[2].equals("search")) {
			String concept = StaticStuff.getQueryConcept(args[3]);
			// Exactly one value gives a single comparison. More values, from index 5 on, are
			// combined by QBool, so "search Country eq Germany France" compares against both.
			if (args.length == 6) {
				boolean typeChecking = StaticStuff.getParam("typeChecking").equals("yes");
				query.setQuery(new Comp(args[4], concept, args[5], typeChecking), true);
			} else {
				List values = new ArrayList(Arrays.asList(args).subList(5, args.length));
				query.setQuery(new QBool(args[4], concept, values), true);
			}
		}

		UnitRequest request = new UnitRequest(providers, query.getProtocolRequestString(), 30000, new Example(args[1]));
		request.callThreads();
	}

	/** Called back once all providers have answered. */
	public void contProcessing(List outputUnits) {
		StaticStuff.results2Screen(outputUnits);
		StaticStuff.response2Log(outputUnits);
		StaticStuff.failures2Log(outputUnits);
		// Passing '-' or any other non-address as the second argument only skips the mail.
		if (StaticStuff.isEmailAdr(this.mailAddress)) {
			new ResponseMail(this.mailAddress, StaticStuff.createEmailContent(outputUnits)).sendMail();
		} else {
			System.out.println("'" + this.mailAddress + "' is not an email address: nothing is mailed.");
		}
	}
}
