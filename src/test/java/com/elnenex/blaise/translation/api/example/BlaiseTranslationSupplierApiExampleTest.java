/*
 * Runs the command-line example end to end against a fresh StubServer for each test. runAs adds
 * the user, password and stub URL, clears the captured log, calls main and returns what that run
 * logged. A WriterAppender with the layout "%m%n" sits on the root logger between start() and
 * stop(), so the expected texts are bare messages separated by newlines. Server state changed by
 * claiming, uploading or completing carries over between runs within one test.
 */
package com.elnenex.blaise.translation.api.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnenex.blaise.translation.api.ClientFactory;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.util.xml.DOM4J;
import com.elnenex.stubs.StubServer;
import com.elnenex.workflow.client.IllegalStateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the program, run through its main method against the server replacement started on
 * a free port with the sample data; the log is read back.
 */
public class BlaiseTranslationSupplierApiExampleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;
	private StringWriter log;
	private WriterAppender appender;

	@Before
	public void start() throws Exception {
		server = new StubServer(0, "stubs/sample-data.xml");
		log = new StringWriter();
		// "%m%n" writes only the message and a newline, so expected text such as "Found 3
		// states.\n\tto-translate" matches exactly.
		appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void stop() {
		Logger.getRootLogger().removeAppender(appender);
		server.stop();
		// Runs with -v or -r can leave these values changed, so each test starts again from 2.0
		// and revision 0.
		ClientFactory.setClientCoreVersion("2.0");
		ClientFactory.setClientCoreRevision(0);
	}

	private String runAs(String user, String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-u", user, "-p", "secret", "-url", "http://localhost:" + server.getPort() + "/"));
		args.addAll(Arrays.asList(options));
		// Clearing the buffer makes each call return only its own run's log, even when a test
		// calls main several times.
		log.getBuffer().setLength(0);
		BlaiseTranslationSupplierApiExample.main(args.toArray(new String[0]));
		return log.toString();
	}

	private String run(String... options) throws Exception {
		return runAs("anna", options);
	}

	/**
	 * sourceTargets alternates source and target texts: the pair ("A", "B") turns
	 * <source>A</source> into <source>A</source><target>B</target>. Only an exact source match
	 * changes; an odd count throws on i + 1. The result is written as UTF-8.
	 */
	private File translated(String name, String xliff, String... sourceTargets) throws Exception {
		for (int i = 0; i < sourceTargets.length; i += 2) {
			xliff = xliff.replace("<source>" + sourceTargets[i] + "</source>", "<source>" + sourceTargets[i] + "</source><target>" + sourceTargets[i + 1] + "</target>");
		}
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), xliff.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void helpIsPrintedOnParseErrorOrRequest() throws Exception {
		// System.out is restored in finally so the captured stream does not stay in place for
		// other tests when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// Without -u and -url the arguments fail to parse, so main prints the help and runs no
			// job; the empty log checked below shows this.
			BlaiseTranslationSupplierApiExample.main(new String[] {"-p", "secret", "-s"});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("usage: blaise-translation-supplier-api-example"));
		assertTrue(printed.toString("UTF-8").contains("-dla,--downloadAggregatedXliff <ids file>"));
		assertEquals("", log.toString());

		// With the required options the run goes on after the help, and its console log still shows.
		printed.reset();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// This ConsoleAppender writes to the replaced System.out, so the help and the job's log
		// end up in one buffer and their order can be checked.
		ConsoleAppender console = new ConsoleAppender(new PatternLayout("%m%n"));
		Logger.getRootLogger().addAppender(console);
		try {
			run("-h", "-s");
		} finally {
			System.setOut(out);
			Logger.getRootLogger().removeAppender(console);
		}
		String help = printed.toString("UTF-8");
		// The help starts with the full synopsis and also holds a line with only the program name;
		// the last check shows that the help comes before the job's output.
		assertTrue(help, help.startsWith("usage: blaise-translation-supplier-api-example [-c <ids>]"));
		assertTrue(help.contains("usage: blaise-translation-supplier-api-example\n"));
		assertTrue(help.indexOf("-dla,--downloadAggregatedXliff") < help.indexOf("Found 3 states."));
	}

	@Test
	public void logInWithVersionAndRevision() throws Exception {
		// Version 2.4 with revision 3 is accepted, while 3.0 is refused with a message naming 2.0
		// as the required version.
		assertTrue(run("-v", "2.4", "-r", "3", "-s").contains("Found 3 states."));
		try {
			run("-v", "3.0", "-s");
			fail();
		} catch (IncompatibleVersionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Incompatible core version: 3.0. Required: 2.0"));
		}
		// Puts back the version left by the -v 3.0 run, so the wrong-password run fails on
		// authentication and not on the version.
		ClientFactory.setClientCoreVersion("2.0");
		try {
			BlaiseTranslationSupplierApiExample.main(new String[] {"-u", "anna", "-p", "wrong", "-url", "http://localhost:" + server.getPort() + "/", "-s"});
			fail();
		} catch (SecurityException e) {
			assertEquals("Authentication", e.getMessage());
		}
		File data = new File(folder.getRoot(), "data.xml");
		// Copies the sample data with the revision raised from 0 to 5 and restarts the stub on it,
		// so revision 4 is refused and 5 is accepted.
		Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/sample-data.xml").toPath()), StandardCharsets.UTF_8)
				.replace("revision=\"0\"", "revision=\"5\"").getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new StubServer(0, data.getPath());
		try {
			run("-r", "4", "-s");
			fail();
		} catch (IncompatibleVersionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Incompatible revision: 4. Minimum required: 5"));
		}
		assertTrue(run("-r", "5", "-s").contains("Found 3 states."));
	}

	@Test
	public void countInboxOverAllWorkflowsWithFilters() throws Exception {
		// -n counts over all workflows: 4 entries in total, the target and description filters
		// narrow this to 1, and an empty description value filters nothing.
		assertTrue(run("-n").contains("Result: 4"));
		assertTrue(run("-n", "target=de_DE", "description=GUIDE").contains("Result: 1"));
		assertTrue(run("-n", "description=").contains("Result: 4"));
	}

	@Test
	public void listInboxAloneFilteredSortedAndPaged() throws Exception {
		// Each entry is logged as "id: description (class)" after a line giving the count.
		String all = run("-i");
		assertTrue(all, all.contains("Received 3 items from inbox."));
		assertTrue(all.contains("1: User guide (com.example.Document)\n2: Safety leaflet (com.example.Document)\n3: Quick start card (com.example.Card)"));
		assertTrue(run("-i", "sortDescription", "sortId").contains("1: User guide (com.example.Document)\n2: Safety leaflet (com.example.Document)\n3: Quick start card"));
		// Page index 1 with size 2 is the second page: the descending order by description is User
		// guide, Safety leaflet, Quick start card, so only entry 3 is left.
		String page = run("-i", "state=to-translate", "sortDescription", "desc=true", "pageSize=2", "pageIndex=1");
		assertTrue(page, page.contains("Received 1 items from inbox.\n3: Quick start card"));
		// Of ids 1, 3 and 5, only entry 3 also meets the source locale and class filters.
		String ids = run("-i", "ids=1,3,5", "source=en_US", "objectClassname=com.example.Card");
		assertTrue(ids, ids.contains("Received 1 items from inbox.\n3: Quick start card"));
	}

	@Test
	public void listReferences() throws Exception {
		// References of parent 1 are entries 3 and 2, in ascending description order, followed by
		// their ids joined with commas.
		String references = run("-lr", "parentId=1", "sortDescription");
		assertTrue(references, references.contains("Received 2 items from inbox.\n3: Quick start card (com.example.Card)\n2: Safety leaflet"));
		assertTrue(references.contains("IDs: 3,2"));
	}

	@Test
	public void countReferences() throws Exception {
		assertTrue(run("-cr", "parentId=1").contains("Result: 2"));
		// Adding relatedObjectId narrows the two references to one.
		assertTrue(run("-cr", "parentId=1", "relatedObjectId=102").contains("Result: 1"));
	}

	@Test
	public void listStatesOfTheWorkflow() throws Exception {
		assertTrue(run("-s").contains("Found 3 states.\n\tto-translate\n\ttranslated\n\trejected"));
		// -w picks the workflow whose states are listed; without it the translation workflow's
		// three states appear.
		assertTrue(run("-w", "REVIEW", "-s").contains("Found 2 states.\n\tto-review\n\tapproved"));
	}

	@Test
	public void listTransitions() throws Exception {
		assertTrue(run("-t", "to-translate").contains("Found 2 transitions.\n\tto-import-translation\n\treject"));
	}

	@Test
	public void claimGroupEntries() throws Exception {
		// Once entries 2 and 3 are claimed, a second user's inbox shows only entry 4.
		assertTrue(run("-c", "2,3").contains("claimed tasks: [2, 3]"));
		assertTrue(runAs("ben", "-i").contains("Received 1 items from inbox.\n4: Service manual"));
	}

	@Test
	public void downloadXliff() throws Exception {
		File file = new File(folder.getRoot(), "1.xlf");
		// The downloaded XLIFF keeps the document's original name and its three units in order.
		assertTrue(run("-dl", "1", file.getPath()).contains("File downloaded to: " + file.getPath()));
		Document xliff = DOM4J.parse(new FileInputStream(file));
		Element fileElement = xliff.getRootElement().element("file");
		assertEquals("user-guide.xml", fileElement.attributeValue("original"));
		assertEquals(3, fileElement.element("body").elements("trans-unit").size());
		assertEquals("Open the lid.", ((Element) fileElement.element("body").elements("trans-unit").get(0)).elementText("source"));
	}

	@Test
	public void downloadAggregatedXliffClaimsAndListsErrors() throws Exception {
		File file = new File(folder.getRoot(), "all.xlf");
		// The id list may contain spaces. Entry 4 is not claimed by this user, so it becomes an
		// error line while entries 1 and 2 are written, each file's original prefixed with "tid"
		// and the id.
		String output = run("-dla", "1, 2,4", file.getPath());
		assertTrue(output, output.contains("Encountered 1 errors\n1/1 - 4: Inbox entry 4 is not claimed by anna"));
		assertTrue(output.contains("No entries were skipped."));
		List<?> files = DOM4J.parse(new FileInputStream(file)).getRootElement().elements("file");
		assertEquals(2, files.size());
		assertEquals("tid1-user-guide.xml", ((Element) files.get(0)).attributeValue("original"));
		assertEquals("tid2-safety.xml", ((Element) files.get(1)).attributeValue("original"));
	}

	@Test
	public void uploadXliffStoresTheTranslation() throws Exception {
		File download = new File(folder.getRoot(), "1.xlf");
		run("-dl", "1", download.getPath());
		File upload = translated("1t.xlf", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8),
				"Then press the Start button.", "Drücken Sie dann Start.");
		// After the upload, completing entry 1 moves it on: statistics still answer for entry 3,
		// and the TRANSLATION inbox drops to 2 entries.
		assertTrue(run("-ul", "1", upload.getPath()).contains("File successfully uploaded."));
		run("-f", "1");
		assertTrue(run("-ls", "3").contains("3: new words count = 3"));
		assertTrue(run("-w", "TRANSLATION", "-i").contains("Received 2 items"));
	}

	@Test
	public void uploadAggregatedXliffCompletesPartsAndWritesFailures() throws Exception {
		run("-c", "2");
		File download = new File(folder.getRoot(), "all.xlf");
		run("-dla", "1,2", download.getPath());
		String xliff = new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8).replace("</xliff>",
				"<file original=\"tid4-service.xml\"><body><trans-unit id=\"1\"><source>Remove the back panel.</source></trans-unit></body></file></xliff>");
		File upload = translated("all_t.xlf", xliff, "Wait until the light turns green.", "Warten Sie, bis das Licht grün wird.",
				"Keep away from water.", "Tenir à l'écart de l'eau.", "Remove the back panel.", "Entfernen Sie die Rückwand.");
		String output = run("-ula", upload.getPath());
		assertTrue(output, output.contains("Encountered 1 errors\n1/1 - 4: Inbox entry 4 is not claimed by anna"));
		assertTrue(run("-i").contains("Received 1 items from inbox.\n3: Quick start card"));
		List<?> failures = DOM4J.parse(new FileInputStream(new File(folder.getRoot(), "all_t_failures.xml"))).getRootElement().elements("file");
		assertEquals(1, failures.size());
		assertEquals("tid4-service.xml", ((Element) failures.get(0)).attributeValue("original"));
	}

	@Test
	public void completeMovesAlongToImportTranslationOnlyInTranslation() throws Exception {
		File download = new File(folder.getRoot(), "1.xlf");
		run("-dl", "1", download.getPath());
		run("-ul", "1", translated("1t.xlf", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8), "Then press the Start button.", "Drücken Sie dann Start.").getPath());
		// Completing works in the TRANSLATION workflow; in REVIEW it throws the workflow client's
		// IllegalStateException, not the one in java.lang.
		assertTrue(run("-f", "1").contains("Workflow successfully completed."));
		assertTrue(run("-i").contains("Received 2 items from inbox.\n2: Safety leaflet"));
		try {
			run("-w", "REVIEW", "-f", "5");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Cannot execute complete() for workflow type: REVIEW", e.getMessage());
		}
	}

	@Test
	public void statisticsCountNewWords() throws Exception {
		String statistics = run("-ls", "1,3");
		// New words are counted per entry: 11 for entry 1 and 3 for entry 3.
		assertTrue(statistics, statistics.contains("1: new words count = 11"));
		assertTrue(statistics.contains("3: new words count = 3"));
	}

	@Test
	public void publicationTypeUsages() throws Exception {
		String usages = run("-lu", "1,2");
		// Each entry lists the publication types that use it, in the order given.
		assertTrue(usages.contains("1: usages = [Manual, Leaflet]"));
		assertTrue(usages.contains("2: usages = [Leaflet]"));
	}

	@Test
	public void unknownIdsAndOtherUsersEntriesAreRefused() throws Exception {
		try {
			run("-c", "99");
			fail();
		} catch (ObjectNotFoundException e) {
			assertEquals("No inbox entry 99", e.getMessage());
		}
		try {
			run("-c", "4");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Inbox entry 4 cannot be claimed by anna", e.getMessage());
		}
		try {
			run("-dl", "4", new File(folder.getRoot(), "4.xlf").getPath());
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Inbox entry 4 is not claimed by anna", e.getMessage());
		}
		try {
			run("-ls", "1,99");
			fail();
		} catch (ObjectNotFoundException e) {
			assertEquals("No inbox entry 99", e.getMessage());
		}
	}
}
