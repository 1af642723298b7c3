/*
 * Runs XSLT transformations through one shared Saxon processor and caches each compiled stylesheet
 * by its path under the classpath folder /xsl/. The public overloads take a Reader, a
 * JAXB-marshalled object or a Source, and write to a UTF-8 string, an OutputStream or a SAX
 * ContentHandler. All of them end in two private methods: one runs a single stylesheet, the other
 * chains several so that each feeds the next. Input is always reparsed by a SAX reader with
 * external DTDs and entities turned off. When debug logging is on, the input and parameters are
 * first written to a per-run directory under the temporary directory, and earlier days'
 * directories are pruned at most once a day, tracked by a marker file.
 */
package com.elnenex.core.service.util.xml;

import com.elnenex.core.service.util.Closeables;
import com.elnenex.core.service.util.TemporaryFiles;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XSL
{


	/**
	 * Built once by getProcessor and used for every compile, document build and serializer.
	 */
	private static final Processor PROCESSOR = getProcessor();
	/**
	 * Maps a stylesheet path to its compiled form; entries are never removed. It is a plain
	 * HashMap, so every access must go through the synchronized block in getTemplate.
	 */
	private static final Map<String, XsltExecutable> TEMPLATES_CACHE = new HashMap<String, XsltExecutable>();

	private static final Logger LOGGER = Logger.getLogger(XSL.class);
	/**
	 * Selects the per-run debug subdirectories that removeOldDirectories may prune.
	 */
	private static final FileFilter DIRECTORIES_FILE_FILTER = new FileFilter()
	{
		public boolean accept(File pathName)
		{
			if (pathName != null && pathName.isDirectory())
			{
				return true;
			}
			return false;
		}
	};

	/**
	 * Marker files named with this prefix plus a yyyy-MM-dd date record that pruning already ran
	 * on that day.
	 */
	private static final String CHECKED_PREFIX = "checked_";
	private static final FilenameFilter CHECKED_FILE_FILTER = new FilenameFilter()
	{
		public boolean accept(File dir, String name)
		{
			if (name.startsWith(CHECKED_PREFIX))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	};

	private XSL()
	{
	}

	/**
	 * The serializer's bytes are collected in memory and decoded as UTF-8. The reader is closed by
	 * the OutputStream overload this delegates to.
	 */
	public static String transform(final Reader input, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transform(input, output, stylesheet, parameters, uriResolver);
		return new String(output.toByteArray(), Charsets.UTF_8);
	}

	/**
	 * Unlike the single-stylesheet Reader overload, this path does not close the reader itself.
	 */
	public static String transform(final Reader input, final String stylesheets[], final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transform(SAX.getSource(input), PROCESSOR.newSerializer(output), stylesheets, parameters, uriResolver);
		return new String(output.toByteArray(), Charsets.UTF_8);
	}

	/**
	 * The object is marshalled with JAXB into an XML string, which is then parsed again as
	 * ordinary input.
	 */
	public static String transform(final Object input, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		StringWriter writer = new StringWriter();
		JAXB.marshal(input, writer);
		return transform(new StringReader(writer.toString()), stylesheet, parameters, uriResolver);
	}

	/**
	 * The finally block closes the reader even when the transformation throws.
	 */
	public static void transform(final Reader input, final OutputStream output, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		try
		{
			transform(SAX.getSource(input), output, stylesheet, parameters, uriResolver);
		} finally
		{
			Closeables.close(input, false);
		}
	}

	public static String transform(final Source input, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transform(input, output, stylesheet, parameters, uriResolver);
		return new String(output.toByteArray(), Charsets.UTF_8);
	}

	public static String transform(final Source input, final String stylesheets[], final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transform(input, PROCESSOR.newSerializer(output), stylesheets, parameters, uriResolver);
		return new String(output.toByteArray(), Charsets.UTF_8);
	}

	/**
	 * The output stream is closed after the transform, even on failure, so callers cannot append
	 * to it afterwards.
	 */
	public static void transform(final Source input, final OutputStream output, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		try
		{
			transform(input, PROCESSOR.newSerializer(output), stylesheet, parameters, uriResolver);
		} finally
		{
			Closeables.close(output, false);
		}
	}

	/**
	 * The handler receives the result as SAX events; nothing here closes or ends it beyond what
	 * the transformation emits.
	 */
	public static void transform(final Source input, final ContentHandler output, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		transform(input, new SAXDestination(output), stylesheet, parameters, uriResolver);
	}

	public static void transform(final Source input, final ContentHandler output, final String stylesheets[], final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		transform(input, new SAXDestination(output), stylesheets, parameters, uriResolver);
	}

	/**
	 * getResourceAsStream returns null when no resource exists at that path. Setting the system id
	 * from the same resource path gives relative references inside the stylesheet a base to
	 * resolve against.
	 */
	static StreamSource getStylesheetSource(final String path)
	{
		InputStream inputStream = XSL.class.getResourceAsStream("/xsl/" + path);
		StreamSource stylesheetSource = new StreamSource(inputStream);
		stylesheetSource.setSystemId(ResourceURIResolver.getSystemId("/xsl/" + path));
		return stylesheetSource;
	}

	/**
	 * Debug capture must come before setupParser: writeDebugInputFile consumes the input and
	 * returns a fresh source that replaces it. Saxon failures are rethrown unchecked.
	 */
	private static void transform(final Source input, final Destination output, final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		try
		{
			Source source = writeDebugFiles(input, stylesheet, parameters);
			source = setupParser(source);

			XsltTransformer transformer = getTransformer(stylesheet, parameters, uriResolver);
			DocumentBuilder documentBuilder = PROCESSOR.newDocumentBuilder();

			// The whole input is built into an in-memory tree before the stylesheet starts.
			XdmNode xdmNode = documentBuilder.build(source);
			transformer.setInitialContextNode(xdmNode);
			transformer.setDestination(output);
			transformer.transform();
		} catch (SaxonApiException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Needs at least one stylesheet; an empty array fails at index 0. The first stylesheet's name
	 * alone decides the debug directory.
	 */
	private static void transform(final Source input, final Destination output, final String stylesheets[], final Map<String, ? extends Object> parameters, final URIResolver uriResolver)
	{
		try
		{
			Source source = writeDebugFiles(input, stylesheets[0], parameters);
			source = setupParser(source);

			// Every transformer in the chain gets the same parameters and the same URI resolver.
			XsltTransformer transformers[] = new XsltTransformer[stylesheets.length];
			for (int i = 0; i < stylesheets.length; i++)
			{
				transformers[i] = getTransformer(stylesheets[i], parameters, uriResolver);
			}

			DocumentBuilder documentBuilder = PROCESSOR.newDocumentBuilder();
			XdmNode xdmNode = documentBuilder.build(source);
			transformers[0].setInitialContextNode(xdmNode);

			// For stylesheets a, b, c, this sets a's destination to b and b's to c, and the loop
			// after it sends c to the output. Only transformers[0] is run, because each
			// XsltTransformer is itself a Destination that processes what it receives.
			for (int i = 0; i < stylesheets.length - 1; i++)
			{
				transformers[i].setDestination(transformers[i + 1]);
			}
			transformers[stylesheets.length - 1].setDestination(output);
			transformers[0].transform();
		} catch (SaxonApiException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call loads a new transformer from the cached executable, so per-call parameters and
	 * resolvers never leak into other calls.
	 */
	private static XsltTransformer getTransformer(final String stylesheet, final Map<String, ? extends Object> parameters, final URIResolver uriResolver) throws SaxonApiException
	{
		XsltExecutable xslt = getTemplate(stylesheet);
		XsltTransformer transformer = xslt.load();
		transformer.setErrorListener(new TransformationErrorListener(stylesheet));
		if (uriResolver != null)
		{
			transformer.setURIResolver(uriResolver);
		}

		if (parameters != null)
		{
			for (Map.Entry<String, ? extends Object> parameter : parameters.entrySet())
			{
				// Each key becomes a QName with no namespace, so it matches xsl:param names
				// without a prefix.
				transformer.setParameter(new QName(parameter.getKey()), wrapParameterValue(parameter.getValue()));
			}
		}

		return transformer;
	}

	/**
	 * The lock is held while compiling, so first uses of different stylesheets wait on each other.
	 * If compilation throws, nothing is cached and the next call tries again.
	 */
	private static XsltExecutable getTemplate(final String stylesheet) throws SaxonApiException
	{
		synchronized (TEMPLATES_CACHE)
		{
			if (!TEMPLATES_CACHE.containsKey(stylesheet))
			{
				XsltCompiler compiler = PROCESSOR.newXsltCompiler();
				// Stylesheet references are resolved at compile time by ResourceURIResolver; the
				// caller's resolver is applied only later, to each transformer.
				compiler.setURIResolver(new ResourceURIResolver());
				compiler.setErrorListener(new TransformationErrorListener(stylesheet));
				StreamSource stylesheetSource = XSL.getStylesheetSource(stylesheet);
				try
				{
					TEMPLATES_CACHE.put(stylesheet, compiler.compile(stylesheetSource));
				} finally
				{
					// The resource stream is closed whether or not compilation succeeds.
					Closeables.close(stylesheetSource.getInputStream(), true);
				}
			}
			return TEMPLATES_CACHE.get(stylesheet);
		}
	}

	/**
	 * Classes are matched exactly, so subclasses are rejected. Source is the one exception, since
	 * it is tested with isAssignableFrom. A null value throws NullPointerException at getClass,
	 * and types such as Byte or Date get IllegalArgumentException.
	 */
	private static XdmValue wrapParameterValue(final Object parameterValue) throws SaxonApiException
	{
		if (parameterValue.getClass() == String.class)
		{
			return new XdmAtomicValue((String) parameterValue);
		}
		else if (parameterValue.getClass() == Integer.class || parameterValue.getClass() == Long.class || parameterValue.getClass() == Short.class)
		{
			// Integer, Long and Short are all widened to long, so a Short 5 reaches the stylesheet
			// as the integer 5.
			return new XdmAtomicValue(((Number) parameterValue).longValue());
		}
		else if (parameterValue.getClass() == Float.class)
		{
			return new XdmAtomicValue(((Float) parameterValue).floatValue());
		}
		else if (parameterValue.getClass() == Double.class)
		{
			return new XdmAtomicValue(((Double) parameterValue).doubleValue());
		}
		else if (parameterValue.getClass() == BigDecimal.class)
		{
			return new XdmAtomicValue((BigDecimal) parameterValue);
		}
		else if (parameterValue.getClass() == Boolean.class)
		{
			return new XdmAtomicValue(((Boolean) parameterValue).booleanValue());
		}
		else if (parameterValue.getClass() == URI.class)
		{
			return new XdmAtomicValue((URI) parameterValue);
		}
		else if (Source.class.isAssignableFrom(parameterValue.getClass()))
		{
			// A Source parameter is parsed into a document node so the stylesheet can navigate it
			// like any input tree.
			DocumentBuilder builder = PROCESSOR.newDocumentBuilder();
			return new XdmValue(builder.build((Source) parameterValue));
		}
		throw new IllegalArgumentException("Unsupported parameter type (" + parameterValue.getClass().getName() + ")");
	}

	/**
	 * Returns the input untouched when debug is off. Otherwise it returns a replacement source,
	 * because reading the input to write it out consumes the input.
	 */
	private static Source writeDebugFiles(final Source input, final String stylesheet, final Map<String, ? extends Object> parameters)
	{
		Source source = input;
		if (LOGGER.isDebugEnabled())
		{
			File debugDirectory = getDebugDirectory(stylesheet);
			writeDebugParametersFile(parameters, debugDirectory);
			source = writeDebugInputFile(input, debugDirectory);
		}

		return source;
	}

	/**
	 * Turning off external DTD loading and external general and parameter entities stops parsing
	 * from fetching outside resources. A parser that does not recognise one of these feature names
	 * throws a SAXException, which is rethrown as RuntimeException.
	 */
	private static Source setupParser(final Source input)
	{
		try
		{
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			SAXParser saxParser = parserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			return new SAXSource(xmlReader, SAXSource.sourceToInputSource(input));
		} catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		} catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a path of the form temp/xsl/stylesheet/yyyy-MM-dd-HH-mm-ss_uuid; the UUID keeps runs
	 * within the same second apart. Pruning happens before the new directory is made, and since
	 * its name starts with today's date it is never pruned that day.
	 */
	private static File getDebugDirectory(final String stylesheet)
	{
		Date now = new Date();
		String formattedDateString = new SimpleDateFormat("yyyy-MM-dd").format(now);
		// A stylesheet path with slashes produces nested directories. Pruning is skipped unless
		// the last part ends in .xsl.
		removeOldDirectories(new File(TemporaryFiles.getDirectory() + "/xsl/" + stylesheet), formattedDateString);
		File debugDirectory = new File(TemporaryFiles.getDirectory() + "/xsl/" + stylesheet + "/" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now) + "_" + UUID.randomUUID().toString());
		if (!debugDirectory.mkdirs())
		{
			throw new RuntimeException("Could not create debug directory " + debugDirectory.getAbsolutePath());
		}
		return debugDirectory;
	}

	/**
	 * The input is run through an identity transform over the hardened parser and written out as
	 * text. Then SVG 1.1 module entity declarations written as <!ENTITY %svg-NAME.mod PUBLIC
	 * ...//EN" > are rewritten with a space after the percent sign and a system identifier built
	 * from NAME.
	 */
	private static Source writeDebugInputFile(final Source input, final File directory)
	{
		try
		{
			StringWriter writer = new StringWriter();
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(setupParser(input), new StreamResult(writer));

			// The same replacement is applied twice, so the saved input.xml and the source
			// returned for the transformation hold identical text.
			writeDebugFile("input.xml", writer.toString().
					replaceAll("(<!ENTITY %svg-)(.*)(\\.mod PUBLIC \")(-//W3C//)(.*)( SVG 1\\.1 )(.*)(//EN\")( >)",
							"<!ENTITY % svg-$2$3$4$5$6$7$8 \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11-$2.mod\"$9"
					)
					, directory);
			return SAX.getSource(new StringReader(writer.toString().
					replaceAll("(<!ENTITY %svg-)(.*)(\\.mod PUBLIC \")(-//W3C//)(.*)( SVG 1\\.1 )(.*)(//EN\")( >)",
							"<!ENTITY % svg-$2$3$4$5$6$7$8 \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11-$2.mod\"$9"
					)));
		} catch (TransformerException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one key=value line per entry using each value's toString, so a Source value appears
	 * only as its object text. A null map writes no file.
	 */
	private static void writeDebugParametersFile(final Map<String, ? extends Object> parameters, final File directory)
	{
		if (parameters != null)
		{
			StringBuilder buffer = new StringBuilder();
			for (Map.Entry<String, ? extends Object> parameter : parameters.entrySet())
			{
				buffer.append(parameter.getKey()).append("=").append(parameter.getValue()).append("\n");
			}
			writeDebugFile("parameters.properties", buffer.toString(), directory);
		}
	}

	/**
	 * Null content writes nothing; an existing file with the same name is overwritten.
	 */
	private static void writeDebugFile(final String name, final String content, final File directory)
	{
		try
		{
			if (content != null)
			{
				Files.write(content.getBytes(Charsets.UTF_8), new File(directory, name));
			}
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * false asks Saxon for a processor without licensed features.
	 */
	private static Processor getProcessor()
	{
		// Recover silently from recoverable errors instead of reporting them
		Processor processor = new Processor(false);
		processor.setConfigurationProperty("http://saxon.sf.net/feature/recoveryPolicyName", "recoverSilently");
		return processor;
	}

	/**
	 * Checks the parent directory supplied for 'checked' files and then if not,
	 * removes any old directories.
	 *
	 * @param parentDirectory parent directory (usually the name of the xslt file)
	 * @param date            date these files must be made
	 */
	private static void removeOldDirectories(final File parentDirectory, final String date)
	{
		// A stylesheet that has never been debugged has no directory yet, so there is nothing to
		// prune.
		if (!parentDirectory.exists())
		{
			return;
		}
		if (!parentDirectory.isDirectory())
		{
			LOGGER.warn("Unexpected file passed to removeOldDirectories");
			return;
		}
		// The directory is named after the stylesheet, so this guard keeps deletion away from any
		// directory whose name does not end in .xsl.
		if (!parentDirectory.getName().endsWith(".xsl"))
		{
			LOGGER.warn("Unexpected file passed to removeOldDirectories");
			return;
		}

		// Markers are listed before today's marker is created. On the first call of a day the list
		// therefore lacks today's marker, checked stays false and pruning runs. Later calls that
		// day find the marker and skip pruning.
		File[] checkedFiles = parentDirectory.listFiles(CHECKED_FILE_FILTER);
		File checkedFile = new File(parentDirectory, CHECKED_PREFIX + date);
		if (!checkedFile.exists())
		{
			try
			{
				// If the marker cannot be created, the IOException is ignored and pruning simply
				// runs again on later calls.
				boolean createNewFile = checkedFile.createNewFile();
				if (!createNewFile)
				{
					LOGGER.warn("Unable to create checked file at: " + checkedFile.getPath());
				}
			} catch (IOException ioe)
			{
				// ignored
			}
		}

		boolean checked = false;
		if (checkedFiles != null && checkedFiles.length > 0)
		{
			for (File file : checkedFiles)
			{
				if (file.getName().endsWith(date))
				{
					checked = true;
				}
				else
				{
					// remove old checked files
					boolean delete = file.delete();
					if (!delete)
					{
						LOGGER.warn("Unable to delete checked file at: " + file.getPath());
					}
				}
			}
		}

		if (!checked)
		{
			File[] subDirectories = parentDirectory.listFiles(DIRECTORIES_FILE_FILTER);
			if (subDirectories != null)
			{
				for (File subDirectory : subDirectories)
				{
					// Run directories start with yyyy-MM-dd, so a prefix match on today's date
					// keeps every run from today and deletes the rest.
					if (!subDirectory.getName().startsWith(date))
					{
						recursiveDelete(subDirectory);
					}
				}
			}
		}

	}

	/**
	 * Deletes depth first, emptying each child directory before deleting it, and deletes the
	 * directory itself last. A null directory or a failed listing deletes nothing.
	 */
	private static void recursiveDelete(final File directory)
	{
		File[] children = directory == null ? new File[0] : directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isFile())
				{
					TemporaryFiles.delete(child);
				}
				else
				{
					recursiveDelete(child);
					TemporaryFiles.delete(child);
				}
			}

			TemporaryFiles.delete(directory);
		}
	}

	/**
	 * Fatal errors are logged and rethrown so the transformation stops. Errors are only logged as
	 * warnings, so processing continues. Warnings about a stylesheet being included or imported
	 * more than once are dropped. Every message is prefixed with the stylesheet path.
	 */
	public static class TransformationErrorListener implements ErrorListener
	{
		private final String stylesheet;
		private static final Logger LOGGER = Logger.getLogger(XSL.class);

		public TransformationErrorListener(final String stylesheet)
		{
			this.stylesheet = stylesheet;
		}

		public void fatalError(final TransformerException exception) throws TransformerException
		{
			LOGGER.error(getMessage("error", exception), exception);
			// The rethrown exception carries the stylesheet path in its message and keeps the
			// original as its cause.
			throw new TransformerException(getMessage("fatal error", exception), exception);
		}

		public void error(final TransformerException exception) throws TransformerException
		{
			LOGGER.warn(getMessage("error", exception), exception);
		}

		public void warning(final TransformerException exception) throws TransformerException
		{
			if (!exception.getMessage().contains("is included or imported more than once"))
			{
				LOGGER.warn(getMessage("warning", exception), exception);
			}
		}

		private String getMessage(final String errorType, final TransformerException exception)
		{
			return errorType + " in " + stylesheet + ": " + exception.getMessage();
		}
	}


}
