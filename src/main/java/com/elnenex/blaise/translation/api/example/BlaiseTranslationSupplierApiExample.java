/*
 * Command-line client that logs in to a translation-agency service and runs the requested inbox,
 * workflow and XLIFF operations against it. main parses the options with commons-cli, builds one
 * TranslationAgencyClient through ClientFactory, and then checks each operation option in turn, so
 * one run can combine several operations, which execute in the fixed order of the if blocks rather
 * than the order typed. Query-style options share getPageCommand, which turns their tokens into a
 * TranslationPageCommand, and both aggregated XLIFF operations share printBatchResult for
 * reporting and saving output.
 */
package com.elnenex.blaise.translation.api.example;

import com.elnenex.blaise.translation.api.ClientFactory;
import com.elnenex.blaise.translation.api.TranslationAgencyClient;
import com.elnenex.blaise.translation.api.mux.BatchOperationResult;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.translation.client.PublicationTypeUsageDetails;
import com.elnenex.translation.client.TranslationPageCommand;
import com.elnenex.translation.client.TranslationStatisticsDetails;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class BlaiseTranslationSupplierApiExample {

	/**
	 * Operation results and progress go through this log4j logger, while parse failures go to
	 * System.err and help text to System.out.
	 */
	private static final Logger LOGGER = Logger.getLogger(BlaiseTranslationSupplierApiExample.class);
	
	/**
	 * Each operation's exceptions propagate out of main, so a failing operation stops every
	 * operation after it in the same run.
	 */
	public static void main(String[] args) throws SecurityException, IncompatibleVersionException, MalformedURLException, IOException, URISyntaxException, NumberFormatException, ObjectNotFoundException, RESTServiceException, com.elnenex.workflow.client.IllegalStateException {
		// The url, username and password options are marked required, so parsing fails without
		// them unless those values are supplied.
		Options options = new Options();
		// parameters
		options.addOption(Option.builder("u").longOpt("username").hasArg().required().argName("username").build());
		options.addOption(Option.builder("p").longOpt("password").hasArg().required().argName("password").build());
		options.addOption(Option.builder("url").hasArg().required().argName("url").build());
		// Workflow name passed to ClientFactory.createClient; "TRANSLATION" is used when the
		// option is absent.
		options.addOption(Option.builder("w").longOpt("workflow").hasArgs().argName("workflow").build());

		// utility
		options.addOption(Option.builder("h").longOpt("help").build());
		// api operations
		options.addOption(Option.builder("n").longOpt("count").hasArgs().numberOfArgs(10).optionalArg(true).argName("description=? source=? target=? desc=?").build());
		// Tokens state=... and ids=... are read by main itself to pick a listInbox overload;
		// getPageCommand ignores them because they match none of its keys.
		options.addOption(Option.builder("i").longOpt("listInbox").hasArgs().numberOfArgs(10).optionalArg(true).argName("sortDescription sortSource sortTarget sortRelatedObjectId sortId sortDueDate sortCreationDate pageIndex=? pageSize=? objectClassname=? state=? ids=? description=? source=? target=? desc=? relatedObjectId=?").desc("List contents of users inbox filtering on given state and/or ids").build());
		// parentId=... must be among the tokens, because the handler passes it to Long.parseLong
		// and a missing value throws NumberFormatException.
		options.addOption(Option.builder("lr").longOpt("listReferences").hasArgs().numberOfArgs(10).optionalArg(true).argName("parentId=? sortDescription sortSource sortTarget sortRelatedObjectId sortId sortDueDate sortCreationDate pageIndex=? pageSize=? objectClassname=? description=? source=? target=? desc=? relatedObjectId=?").desc("List contents of users inbox filtering on given state and/or ids").build());
		options.addOption(Option.builder("cr").longOpt("countReferences").hasArgs().numberOfArgs(10).optionalArg(true).argName("parentId=? sortDescription sortSource sortTarget sortRelatedObjectId sortId sortDueDate sortCreationDate pageIndex=? pageSize=? objectClassname=? description=? source=? target=? desc=? relatedObjectId=?").desc("List contents of users inbox filtering on given state and/or ids").build());
		options.addOption(Option.builder("s").longOpt("listStates").desc("List states of workflow.").build());
		options.addOption(Option.builder("t").longOpt("listTransitions").hasArg().argName("state").desc("List transitions of a given state.").build());
		options.addOption(Option.builder("c").longOpt("claim").hasArg().argName("ids").desc("Claim given inbox items. usage: --claim 1,2,3,4").build());
		// The two tokens are positional: the first is the numeric entry id and the second is the
		// output path.
		options.addOption(Option.builder("dl").longOpt("downloadXliff").hasArgs().numberOfArgs(2).argName("id file").desc("Download xliff file with given id to given file.").build());
		// The first token is a comma-separated id list such as "3, 5,8", which is trimmed per id,
		// so spaces only work inside a quoted argument.
		options.addOption(Option.builder("dla").longOpt("downloadAggregatedXliff").hasArgs().numberOfArgs(2).argName("ids file").desc("Download aggregated xliff file with given ids to given file.").build());
		options.addOption(Option.builder("ul").longOpt("uploadXliff").hasArgs().numberOfArgs(2).argName("id file").desc("Upload xliff file with given id form given file").build());
		// Besides being read, the path decides where failures are written: its text before the
		// last dot gets "_failures.xml" appended.
		options.addOption(Option.builder("ula").longOpt("uploadAggregatedXliff").hasArgs().numberOfArgs(1).argName("file").desc("Upload aggregated xliff file.").build());
		options.addOption(Option.builder("v").longOpt("clientCoreVersion").hasArg().argName("version").build());
		options.addOption(Option.builder("r").longOpt("clientCoreRevision").hasArg().argName("revision").build());
		options.addOption(Option.builder("f").longOpt("complete").hasArg().argName("id").desc("Complete translation workflow with given id.").build());
		options.addOption(Option.builder("ls").longOpt("statistics").hasArg().argName("ids").desc("List statistics for given inbox entry ids.").build());
		options.addOption(Option.builder("lu").longOpt("usages").hasArg().argName("ids").desc("List publication type usages for given inbox entry ids.").build());

		// Stays null when parsing throws, which the finally block uses to decide that help should
		// be shown.
		CommandLine line = null;
		try {
			// create the parser
			CommandLineParser parser = new DefaultParser();
			// parse the command line arguments
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			return;
		}finally {
			// The finally block runs before the return above, so on a parse failure the help text
			// follows the error message; help is also printed for -h or when exactly three
			// argument tokens were given, and the run then continues.
			if (line == null || line.hasOption("h") || args.length == 3) {
				printHelp(options);
			}
		}
		
		String url = line.getOptionValue("url");
		String username = line.getOptionValue("u");
		// commons-cli resolves an option by either its short or long name, so "password" and "u"
		// both work here.
		String password = line.getOptionValue("password");
		String workflow = line.getOptionValue("w", "TRANSLATION");
		String clientCoreVersion = line.getOptionValue("clientCoreVersion");
		String clientCoreRevision = line.getOptionValue("clientCoreRevision");
		
		LOGGER.info(String.format("Creating client: %s@%s", username, url));
		
		// Both core settings are static on ClientFactory and are applied before createClient, so
		// the client built below is created after them.
		if (clientCoreVersion != null) {
			ClientFactory.setClientCoreVersion(clientCoreVersion);
		}
		if (clientCoreRevision != null) {
			// A non-numeric revision throws NumberFormatException before any connection is made.
			ClientFactory.setClientCoreRevision(Integer.parseInt(clientCoreRevision));
		}
		TranslationAgencyClient client = ClientFactory.createClient(new URL(url), username, password, workflow);
		
		if (line.hasOption("count")) {
			// Tokens are optional, so params may be null; getPageCommand then returns a command
			// with no filters, sorting or paging set.
			String params[] = line.getOptionValues("count");
			TranslationPageCommand translationPageCommand = getPageCommand(params);
			LOGGER.info(String.format("count > query: %s", translationPageCommand.formatQuery()));
			LOGGER.info("Result: " + client.getInboxEntryCount(translationPageCommand));	
		}
		
		if (line.hasOption("listInbox")) {
			Set<Long> ids = new HashSet<Long>();
			String state = null;
			String[] params = line.getOptionValues("listInbox");
			TranslationPageCommand translationPageCommand = getPageCommand(params);
			// "-i" alone gives no tokens, and then the whole inbox is listed.
			for (String param : params != null ? params : new String[0]) {
				// The value is everything after the first "=", so "state=IN_PROGRESS" yields
				// "IN_PROGRESS"; a later state token replaces an earlier one.
				if(param.startsWith("state")) {
					state = param.substring(param.indexOf("=") + 1);
				}
				else if (param.startsWith("ids")) {
					// Ids are parsed without trimming and collected into a set, so "ids=4,4,9"
					// gives {4, 9} and "ids=4, 9" throws NumberFormatException.
					String[] idCsv = param.substring(param.indexOf("=") + 1).split(",");
					for (String id : idCsv) {
						ids.add(Long.parseLong(id));
					}
				}
			}
			
			List<InboxEntry> inboxEntries;
			// Four client overloads cover the combinations of state and ids; for example "-i
			// state=X ids=1,2" sets both and reaches the last branch.
			if(state == null && ids.isEmpty()) {
				LOGGER.info(String.format("listInbox > query: %s", translationPageCommand.formatQuery()));
				inboxEntries = client.listInbox(translationPageCommand);	
			}
			else if(state != null && ids.isEmpty()) {
				LOGGER.info(String.format("listInbox > state: %s, query: %s", state, translationPageCommand.formatQuery()));
				inboxEntries = client.listInbox(new State(state), translationPageCommand);	
			}
			else if(state == null) {
				LOGGER.info(String.format("listInbox > ids: %s, query: %s", ids, translationPageCommand.formatQuery()));
				inboxEntries = client.listInbox(ids, translationPageCommand);	
			}
			else {
				LOGGER.info(String.format("listInbox > state: %s, ids: %s, query: %s", state, ids, translationPageCommand.formatQuery()));
				inboxEntries = client.listInbox(new State(state), ids, translationPageCommand);	
			}
			
			LOGGER.info("Received " + inboxEntries.size() + " items from inbox.");
			for (InboxEntry inboxEntry : inboxEntries) {
				LOGGER.info(String.format("%d: %s (%s)", inboxEntry.getId(), inboxEntry.getDescription(), inboxEntry.getRelatedObjectClassName()));						
			}
		}
		
		if (line.hasOption("listReferences")) {
			String parentId = null;
			String[] params = line.getOptionValues("listReferences");
			// Unlike listInbox, no null guard is applied here, so the option needs at least one
			// token.
			for (String param : params) {
				if(param.startsWith("parentId")) {
					parentId = param.substring(param.indexOf("=") + 1);
				}
			}
			
			TranslationPageCommand translationPageCommand = getPageCommand(params);
			
			LOGGER.info(String.format("listReferences > query: %s", translationPageCommand.formatQuery()));
			List<InboxEntry> inboxEntries = client.listReferences(Long.parseLong(parentId), translationPageCommand);	
			LOGGER.info("Received " + inboxEntries.size() + " items from inbox.");
			// Builds a comma-joined id list, for example entries 12 and 15 give "12,15", ready to
			// paste into --claim or --downloadAggregatedXliff.
			StringBuilder sb = new StringBuilder();
			for (InboxEntry inboxEntry : inboxEntries) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(inboxEntry.getId());
				LOGGER.info(String.format("%d: %s (%s)", inboxEntry.getId(), inboxEntry.getDescription(), inboxEntry.getRelatedObjectClassName()));						
			}
			LOGGER.info("IDs: " + sb.toString());
		}
		
		if (line.hasOption("countReferences")) {
			String parentId = null;
			String[] params = line.getOptionValues("countReferences");
			for (String param : params) {
				if(param.startsWith("parentId")) {
					parentId = param.substring(param.indexOf("=") + 1);
				}
			}
			
			TranslationPageCommand translationPageCommand = getPageCommand(params);
			
			LOGGER.info(String.format("listReferences > query: %s", translationPageCommand.formatQuery()));
			
	    	LOGGER.info(String.format("count > query: %s", translationPageCommand.formatQuery()));
			// Same parentId rule as listReferences: without a parentId token Long.parseLong
			// receives null and throws.
			LOGGER.info("Result: " + client.getReferenceCount(Long.parseLong(parentId), translationPageCommand));	
		}
		
		
		if (line.hasOption("listStates")) {
			LOGGER.info("listStates");
			List<State> states = client.listStates();
			LOGGER.info("Found " + states.size() + " states.");
			for (State state : states) {
				LOGGER.info("\t" + state.getId());
			}
		}
		
		if (line.hasOption("listTransitions")) {
			LOGGER.info("listTransitions");
			// The state id given on the command line is wrapped in a new State and its outgoing
			// transitions are listed.
			List<Transition> transitions = client.listTransitions(new State(line.getOptionValue("listTransitions")));
			LOGGER.info("Found " + transitions.size() + " transitions.");
			for (Transition transition : transitions) {
				LOGGER.info("\t" + transition.getId());
			}
		}

		if (line.hasOption("claim")) {
			LOGGER.info("claim");
			// Ids are split on commas without trimming, so "1,2,3" works but "1, 2" throws
			// NumberFormatException before anything is claimed.
			String[] idCsv = line.getOptionValue("claim").split(",");
			Set<Long> ids = new HashSet<Long>();
			for (String id : idCsv) {
				ids.add(Long.parseLong(id));
			}
			client.claim(ids);
			LOGGER.info("claimed tasks: " + ids);
		}

		if (line.hasOption("downloadXliff")) {
			LOGGER.info("downloadXliff");
			String[] params = line.getOptionValues("downloadXliff");
			// The download stream is requested before the output file is opened, so an unknown id
			// fails without creating a file.
			InputStream is = client.downloadXliff(Long.parseLong(params[0]));	
			OutputStream os = null;
			// FileOutputStream creates or truncates the target; both streams are closed quietly in
			// finally so a close failure cannot hide a copy exception.
			try {
				os = new FileOutputStream(params[1]);
				IOUtils.copy(is, os);
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
			LOGGER.info("File downloaded to: " + params[1]);
		}

		
		if (line.hasOption("downloadAggregatedXliff")) {
			LOGGER.info("downloadAggregatedXliff");
			String[] params = line.getOptionValues("downloadAggregatedXliff");
			Set<Long> ids = new HashSet<Long>();
			// The set drops duplicate ids, so "7,7" requests a single entry.
			for (String id : params[0].split(",")) {
				ids.add(Long.parseLong(id.trim()));
			}
			LOGGER.info(" - IDs: " + ids);
			BatchOperationResult result = client.downloadAggregatedXliff(ids);
			// params[1] is the file the aggregated XLIFF is saved to when the result carries a
			// stream.
			printBatchResult(result, params[1]);
		}

		if (line.hasOption("uploadXliff")) {
			LOGGER.info("uploadXliff");
			String[] params = line.getOptionValues("uploadXliff");
			// The file is opened before the try block, so a missing file throws
			// FileNotFoundException before any upload call.
			InputStream is = new FileInputStream(new File(params[1]));
			try {
				client.uploadXliff(Long.parseLong(params[0]), is);
			} finally {
				IOUtils.closeQuietly(is);
			}
			LOGGER.info("File successfully uploaded.");
		}

		if (line.hasOption("uploadAggregatedXliff")) {
			LOGGER.info("uploadAggregatedXliff");
			String[] params = line.getOptionValues("uploadAggregatedXliff");
			// try-with-resources closes the input file after the upload call and the reporting
			// finish, even when either throws.
			try (InputStream is = new FileInputStream(params[0])) {
				BatchOperationResult result = client.uploadAggregatedXliff(is);
				// Failures are written beside the input, for example "batch.xlf" gives
				// "batch_failures.xml"; the path must contain a dot or substring throws.
				printBatchResult(result, params[0].substring(0,params[0].lastIndexOf(".")) + "_failures.xml");
			};
		}

		if (line.hasOption("complete")) {
			LOGGER.info("complete");
			// Completes the workflow for exactly one entry id, parsed with Long.parseLong.
			client.complete(Long.parseLong(line.getOptionValue("complete")));
			LOGGER.info("Workflow successfully completed.");
		}

		if (line.hasOption("statistics")) {
			LOGGER.info("statistics");
			String[] params = line.getOptionValues("statistics");
			Set<Long> ids = new HashSet<Long>();
			// Only the first token is read; it is a comma-separated id list, trimmed per id like
			// the other batch options.
			for (String id : params[0].split(",")) {
				ids.add(Long.parseLong(id.trim()));
			}
			LOGGER.info(" - IDs: " + ids);
			Map<InboxEntry, TranslationStatisticsDetails> statistics = client.mapTranslationStatistics(ids);
			for (Entry<InboxEntry, TranslationStatisticsDetails> statistic : statistics.entrySet()) {
				// Only the new-sentence word count is logged for each returned inbox entry.
				LOGGER.info(statistic.getKey().getId() + ": new words count = " + statistic.getValue().getNewSentencesWords());
			}
		}

		if (line.hasOption("usages")) {
			LOGGER.info("usages");
			String[] params = line.getOptionValues("usages");
			Set<Long> ids = new HashSet<Long>();
			for (String id : params[0].split(",")) {
				ids.add(Long.parseLong(id.trim()));
			}
			LOGGER.info(" - IDs: " + ids);
			// Result maps each inbox entry to its publication type usages, and the types are
			// logged per entry id.
			Map<InboxEntry, PublicationTypeUsageDetails> usages = client.mapPublicationTypeUsages(ids);
			for (Entry<InboxEntry, PublicationTypeUsageDetails> usage : usages.entrySet()) {
				LOGGER.info(usage.getKey().getId() + ": usages = " + usage.getValue().getTypes());
			}
		}

	}

	/**
	 * Reports a batch result in three parts: errors, skipped entries, then the optional returned
	 * stream, which is copied to path.
	 */
	private static void printBatchResult(BatchOperationResult result, String path) throws FileNotFoundException, IOException {
		if (result.hasError()) {
			int index = 0;
			LOGGER.error("Encountered " + result.getErrors().size() + " errors");
			for (Entry<Long, Exception> error : result.getErrors().entrySet()) {
				// Each line carries a running position, the entry id and the exception message,
				// for example "2/5 - 418: message".
				LOGGER.error(String.format("%d/%d - %d: %s", ++index,result.getErrors().size(),error.getKey(), error.getValue().getMessage()));
			}
		} else {
			LOGGER.info("No errors.");
		}
		if (result.hasSkip()) {
			int index = 0;
			// The skip count is logged at error level while each skipped entry is logged at warn
			// level.
			LOGGER.error("Skipped " + result.getSkipped().size() + " entries");
			for (Entry<Long, Exception> error : result.getSkipped().entrySet()) {
				LOGGER.warn(String.format("%d/%d - %d: %s", ++index,result.getSkipped().size(),error.getKey(), error.getValue().getMessage()));
			}
		} else {
			LOGGER.info("No entries were skipped.");
		}
		// The file at path is created only when the result holds a stream, so a result without a
		// stream leaves no file behind.
		if (result.getStream() != null) {
			try (OutputStream os = new FileOutputStream(path)) {
				IOUtils.copy(result.getStream(), os);
			} finally {
				// The result stream is closed in finally, after try-with-resources has already
				// closed the output file.
				IOUtils.closeQuietly(result.getStream());
			}
			LOGGER.info("File downloaded to: " + path);
		}
	}

	/**
	 * Turns option tokens into a TranslationPageCommand; tokens that match no flag or key are
	 * ignored, and null params give a default command.
	 */
	private static TranslationPageCommand getPageCommand(String[] params) {
		TranslationPageCommand translationPageCommand = new TranslationPageCommand();
		if(params != null) {
			for (String param : params) {
				// Bare sort flags must match exactly; the sort direction is set separately through
				// "desc=true".
				if(param.equals("sortDescription")) {
					translationPageCommand.sortByDescription();
				}
				else if(param.equals("sortSource")) {
					translationPageCommand.sortBySourceLocale();
				}
				else if(param.equals("sortTarget")) {
					translationPageCommand.sortByTargetLocale();
				}
				else if(param.equals("sortDueDate")) {
					translationPageCommand.sortByDueDate();
				}
				else if(param.equals("sortCreationDate")) {
					translationPageCommand.sortByCreationDate();
				}
				else if(param.equals("sortRelatedObjectId")) {
					translationPageCommand.sortByRelatedObjectId();
				}
				else if(param.equals("sortId")) {
					translationPageCommand.sortById();
				}
				else {
					// parameter with value; "description=" gives an empty value
					String[] keyValue = param.split("=", 2);
					if(keyValue[0].equals("pageIndex")) {
						// Non-numeric page values throw NumberFormatException out of main.
						translationPageCommand.setPageIndex(Integer.parseInt(keyValue[1]));
					}
					else if(keyValue[0].equals("pageSize")) {
						translationPageCommand.setPageSize(Integer.parseInt(keyValue[1]));
					}
					else if(keyValue[0].equals("desc")) {
						// Boolean.parseBoolean returns true only for "true", ignoring case, so
						// "desc=yes" means ascending.
						translationPageCommand.setSortDesc(Boolean.parseBoolean(keyValue[1]));
					}
					else if(keyValue[0].equals("description")) {
						translationPageCommand.setDescriptionFilter(keyValue[1]);
					}
					else if(keyValue[0].equals("source")) {
						// Locale codes are converted by the core model's Locale.valueOf, so the
						// token must name a value it accepts.
						translationPageCommand.setSourceLocaleFilter(Locale.valueOf(keyValue[1]));
					}
					else if(keyValue[0].equals("target")) {
						translationPageCommand.setTargetLocaleFilter(Locale.valueOf(keyValue[1]));
					}
					else if(keyValue[0].equals("relatedObjectId")) {
						// Long.valueOf throws NumberFormatException for a non-numeric related
						// object id.
						translationPageCommand.setRelatedObjectIdFilter(Long.valueOf(keyValue[1]));
					}
					else if(keyValue[0].equals("objectClassname")) {
						translationPageCommand.setObjectClassnameFilter(keyValue[1]);
					}
				}
			}
		}
		return translationPageCommand;
	}

	private static void printHelp(Options options) {
		// Wraps System.out in a writer so HelpFormatter's writer-based methods can be used.
		PrintWriter writer = new PrintWriter(System.out);
		HelpFormatter helpFormatter = new HelpFormatter();
		// Prints a compact usage line at width 80, followed by the full option list using the
		// formatter's own width and paddings.
		helpFormatter.printUsage(writer, 80, "blaise-translation-supplier-api-example", options);
		helpFormatter.printHelp(writer, helpFormatter.getWidth(), "blaise-translation-supplier-api-example", null, options, helpFormatter.getLeftPadding(), helpFormatter.getDescPadding(), null);
		// Flushed, not closed: closing would close System.out for the rest of the run.
		writer.flush();
	}

}
