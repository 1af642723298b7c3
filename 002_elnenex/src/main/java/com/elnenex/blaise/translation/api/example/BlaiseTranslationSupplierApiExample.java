package com.elnenex.blaise.translation.api.example;

import com.elnenex.blaise.translation.api.ClientFactory;
import com.elnenex.blaise.translation.api.TranslationAgencyClient;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;

import java.io.File;
import java.io.FileInputStream;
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

/**
 * Example for using the translation agency api.
 */
public class BlaiseTranslationSupplierApiExample {

    private static final Logger LOGGER = Logger.getLogger(BlaiseTranslationSupplierApiExample.class);

    /**
     * @param args arguments
     * @throws com.elnenex.client.IncompatibleVersionException if the client core version does not
     *                                                           match the server version
     * @throws java.net.MalformedURLException                    if the url is malformed
     * @throws java.io.IOException                               if a general IO problem occured
     * @throws java.net.URISyntaxException                       if the uri is incorrect
     * @throws com.elnenex.core.service.ObjectNotFoundException          if a referenced object does not exist
     * @throws com.elnenex.client.RESTServiceException         if a remote service call caused an exception
     * @throws com.elnenex.workflow.client.IllegalStateException         if the action cannot be performed in the current state
     */
    public static void main(String[] args)
            throws SecurityException, IncompatibleVersionException, MalformedURLException,
            IOException, URISyntaxException, NumberFormatException, ObjectNotFoundException,
            RESTServiceException, com.elnenex.workflow.client.IllegalStateException {

        // create Options object
        Options options = new Options();

        // The u, p and url options are required, so parsing fails without them.
        options.addOption(Option.builder("u").longOpt("username").hasArg().required().argName("username")
                .build());
        options.addOption(Option.builder("p").longOpt("password").hasArg().required().argName("password")
                .build());
        options.addOption(Option.builder("url").hasArg().required().argName("url").build());
        // This option accepts several values, but only the first is read below.
        options.addOption(Option.builder("w").longOpt("workflow").hasArgs().argName("workflow").build());

        options.addOption(Option.builder("h").longOpt("help").build());
        // Because the argument is optional, "-i" alone lists the whole inbox and "-i STATE"
        // filters on that state.
        options.addOption(Option.builder("i").longOpt("listInbox")
                .hasArg()
                .optionalArg(true)
                .argName("state")
                .desc("List contents of users inbox filtering on given state")
                .build());
        options.addOption(Option.builder("s").longOpt("listStates")
                .desc("List states of workflow.")
                .build());
        options.addOption(Option.builder("t").longOpt("listTransitions").hasArg().argName("state")
                .desc("List transitions of a given state.").build());
        options.addOption(Option.builder("c").longOpt("claim").hasArg().argName("ids")
                .desc("Claim given inbox items. usage: --claim 1,2,3,4").build());
        // This option takes exactly two values, id then file path, e.g. "-dl 42 out.xlf". The same
        // holds for -ul.
        options.addOption(Option.builder("dl").longOpt("downloadXliff").hasArgs().numberOfArgs(2)
                .argName("id file").desc("Download xliff file with given id to given file.").build());
        options.addOption(Option.builder("ul").longOpt("uploadXliff").hasArgs().numberOfArgs(2)
                .argName("id file").desc("Upload xliff file with given id form given file").build());
        options.addOption(Option.builder("v").longOpt("clientCoreVersion").hasArg().argName("version")
                .build());
        options.addOption(Option.builder("r").longOpt("clientCoreRevision").hasArg().argName("revision")
                .build());
        options.addOption(Option.builder("f").longOpt("complete").hasArg().argName("id")
                .desc("Complete translation workflow with given id.")
                .build());

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);

        } catch (ParseException exp) {
            // oops, something went wrong
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            // This return runs after the finally block, so the help text is still printed on a
            // parse failure.
            return;
        } finally {
            // The finally block runs on success and on failure. Help is printed when parsing
            // failed, -h was given, or there are exactly three arguments; with -h the run still
            // continues.
            if ((line == null) || line.hasOption("h") || args.length == 3) {
                printHelp(options);
            }
        }

        String url = line.getOptionValue("url");
        String username = line.getOptionValue("u");
        // "password" is the long name of option "p", so -p and --password both end up here.
        String password = line.getOptionValue("password");
        String workflow = line.getOptionValue("w", "TRANSLATION");
        String clientCoreVersion = line.getOptionValue("clientCoreVersion");
        String clientCoreRevision = line.getOptionValue("clientCoreRevision");

        LOGGER.info(String.format("Creating client: %s@%s", username, url));
        // The static factory defaults are overridden only when given. This must happen before
        // createClient, which reads them at creation.
        if (clientCoreVersion != null) {
            ClientFactory.setClientCoreVersion(clientCoreVersion);
        }
        if (clientCoreRevision != null) {
            // A non-numeric revision throws NumberFormatException, which main declares.
            ClientFactory.setClientCoreRevision(Integer.parseInt(clientCoreRevision));
        }

        TranslationAgencyClient client =
                ClientFactory.createClient(new URL(url), username, password, workflow);

        // Each action is checked independently in a fixed order: listInbox, listStates,
        // listTransitions, claim, downloadXliff, uploadXliff, complete. Several can run in one
        // invocation, e.g. claim then download.
        if (line.hasOption("listInbox")) {

            // This is null when -i is given without a state.
            final String state = line.getOptionValue("listInbox");

            List<InboxEntry> inboxEntries;

            if (state == null) {
                LOGGER.info("listInbox");
                inboxEntries = client.listInbox();
            } else {
                LOGGER.info("listInbox > " + state);
                inboxEntries = client.listInbox(new State(state));
            }
            LOGGER.info("Found " + inboxEntries.size() + " items in inbox.");
            for (InboxEntry entry : inboxEntries) {
                LOGGER.info(String.format("%d: %s", entry.getId(), entry.getDescription()));
            }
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
            List<Transition> transitions = client
                    .listTransitions(new State(line.getOptionValue("listTransitions")));
            LOGGER.info("Found " + transitions.size() + " transitions.");
            for (Transition transition : transitions) {
                LOGGER.info("\t" + transition.getId());
            }
        }

        if (line.hasOption("claim")) {
            LOGGER.info("claim");
            // "1,2,3" yields {1, 2, 3} and repeated ids collapse. Tokens with spaces or empty
            // tokens, as in "1,,2", throw NumberFormatException.
            String[] idCsv = line.getOptionValue("claim").split(",");
            Set<Long> ids = new HashSet<>();
            for (String id : idCsv) {
                ids.add(Long.parseLong(id));
            }
            client.claim(ids);
            LOGGER.info("claimed tasks: " + ids);
        }

        if (line.hasOption("downloadXliff")) {
            LOGGER.info("downloadXliff");
            String[] params = line.getOptionValues("downloadXliff");
            // params[0] is the item id and params[1] is the target path. FileOutputStream replaces
            // any existing file at that path.
            InputStream is = client.downloadXliff(Long.parseLong(params[0]));
            OutputStream os = new FileOutputStream(params[1]);
            IOUtils.copy(is, os);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            LOGGER.info("File downloaded to: " + params[1]);
        }

        if (line.hasOption("uploadXliff")) {
            LOGGER.info("uploadXliff");
            String[] params = line.getOptionValues("uploadXliff");
            // The argument order is the same as for download: id first, then the local file to
            // send.
            InputStream is = new FileInputStream(new File(params[1]));
            client.uploadXliff(Long.parseLong(params[0]), is);
            IOUtils.closeQuietly(is);
            LOGGER.info("File successfully uploaded.");
        }

        if (line.hasOption("complete")) {
            LOGGER.info("complete");
            client.complete(Long.parseLong(line.getOptionValue("complete")));
            LOGGER.info("Workflow successfully completed.");
        }
    }

    /**
     * Usage goes through the writer at width 80, and the full help is printed under the command
     * name "ant".
     */
    private static void printHelp(Options options) {

        PrintWriter writer = new PrintWriter(System.out);

        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printUsage(writer, 80, "blaise-translation-supplier-api-example", options);
        helpFormatter.printHelp("ant", options);
        writer.close();
    }
}
