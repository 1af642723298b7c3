package com.elnenex.blaise.translation.api.mux;

import com.elnenex.blaise.translation.api.TranslationAgencyClient;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.xml.DOM4J;
import com.elnenex.workflow.client.IllegalStateException;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Class for multiplexing several XLIFFs into a single XLIFF
 * and de-multiplexing such an XLIFF into original XLIFFs.
 */
public class XliffMultiplexer {

  private static final Logger LOGGER = Logger.getLogger(XliffMultiplexer.class);

  /**
   * Download and multiplex XLIFF of given entries.
   */
  public BatchOperationResult multiplex(Set<Long> ids, TranslationAgencyClient client) {
    BatchOperationResult result = new BatchOperationResult();
    
    LOGGER.info("Claiming and Downloading tasks.");
    Map<Long, Document> xliffs = new HashMap<>();
    for (Long id : ids) {
      try {
        // An IllegalStateException from claim is swallowed so the download is still tried; the
        // same exception from the download is recorded as an error.
        try { client.claim(Collections.singleton(id)); } catch (IllegalStateException ex) { }
        try (InputStream is = client.downloadXliff(id)) {
          xliffs.put(id, DOM4J.parse(is));
        }
      }
      catch (ObjectNotFoundException ex) { result.addSkip(id, ex); }
      catch (IOException | IllegalStateException ex) { result.addError(id, ex); }
    }
    
    // Failed or skipped ids are absent from the map; if every id fails, no stream is set.
    return multiplex(xliffs, client, result);
  }
  
  /**
   * Multiplex XLIFF Documents of given entries.
   */
  public BatchOperationResult multiplex(
          Map<Long, Document> xliffs, TranslationAgencyClient client, BatchOperationResult result) {
    LOGGER.info("Multiplexing.");
    Document mux = multiplex(xliffs);
    // The result is null only when the map is empty, which leaves the stream unset.
    if (mux == null) {
      LOGGER.info("Failed.");
    }
    else {
      LOGGER.info("Complete.");
      result.setStream(new ByteArrayInputStream(mux.asXML().getBytes(Charsets.UTF_8)));
    }
    
    return result;
  }

  /**
   * Demultiplex and submit XLIFF. This function will upload the XLIFF to Translation Agency Client and mark
   * all its entries as Completed (Final). If errors occur, an aggregated XLIFF of the failed entries
   * will be returned.
   */
  public BatchOperationResult demultiplex(org.dom4j.Document source, TranslationAgencyClient client) {
    BatchOperationResult result = new BatchOperationResult();

    /* Log involved entries */
    Set<Long> ids = new HashSet<>();
    LOGGER.info("Parsing XLIFF for Entry IDs.");
    for (Object object : source.getRootElement().elements("file")) {
      // The ids are only logged, but getId throws on any file whose "original" lacks the "tid"
      // prefix, which aborts before any upload.
      ids.add(getId(((Element) object).attribute("original")));
    }
    LOGGER.info(" - IDs: " + ids);
    
    /* Demultiplex XLIFF into map*/
    LOGGER.info("Demultiplexing ...");
    Map<Long, Document> xliffs = new XliffMultiplexer().demultiplex(source);
        
    /* Upload XLIFF to Translation Agency Client */
    LOGGER.info("Uploading XLIFF ...");
    for (Entry<Long, Document> entry : xliffs.entrySet()) {
      try (InputStream is = new ByteArrayInputStream(entry.getValue().asXML().getBytes(Charsets.UTF_8))) {
        client.uploadXliff(entry.getKey(), is); 
      } 
      catch (ObjectNotFoundException ex) { result.addSkip(entry.getKey(), ex); } 
      catch (ValidationException | IllegalStateException | IOException | SecurityException | RESTServiceException ex) {
        result.addError(entry.getKey(), ex);
      }
    }
    
    /* Mark all entries as Completed (Final)*/
    LOGGER.info("Submitting XLIFF ...");
    for (Entry<Long, Document> entry : xliffs.entrySet()) {
      // Entries whose upload raised an error or skip are never completed.
      if (!result.hasException(entry.getKey())) {
        try { client.complete(entry.getKey()); }
        catch (ValidationException | ObjectNotFoundException | IllegalStateException | IOException | SecurityException | RESTServiceException ex) {
          result.addError(entry.getKey(), ex);
        }
      }
    }
    
    /* Regenerate Aggregated XLIFF if any errors occured ... */
    if (result.hasError()) {
      LOGGER.info("Creating aggregated error file.");
      Map<Long, Document> files = new HashMap<>();
      // Only errors are regathered, not skips; failures from both upload and complete end up here.
      for (Long id : result.getErrors().keySet()) {
        files.put(id, xliffs.get(id));
      }

      // removeId stripped the prefixes, so multiplex can tag these documents again; the stream
      // holds only the failed entries.
      multiplex(files, client, result);
    }

    return result;
  }
  

  /**
   * Multiplex all XLIFF documents into one document. This function operates on Document objects.
   */
  public Document multiplex(Map<Long, Document> xliffs) {
    Document result = null;
    // Map order decides the order of file elements in the output. Each document must have a "file"
    // element whose "original" does not start with "tid". Only the first "file" of each document
    // is tagged and moved.
    for (Entry<Long, Document> entry : xliffs.entrySet()) { /* Iterate over all entries */
      Document xliff = entry.getValue();
      
      /* Include original task id inside of the file tag */
      injectId(xliff.getRootElement().element("file").attribute("original"), entry.getKey());

      if (result == null) { /* If we have no results, move the current XLIFF into results. */
        // The input documents are changed: the first one becomes the result, and the others lose
        // their "file" element.
        result = xliff;
      }
      else { /* Otherwise, move the file tag to results */
        result.getRootElement().add(xliff.getRootElement().element("file").detach());
      }
    }
    return result;
  }
 
  /** 
   * Deconstructs XLIFF of tasks into map/dictionary of XLIFFs indexed by their entry task ids.
   */
  public Map<Long, Document> demultiplex(org.dom4j.Document source) {
    Map<Long, Document> result = new HashMap<>();

    /* Template used for demultiplexing */
    String xml;
    // The template is read on every call; an unreadable template throws a RuntimeException.
    try (InputStream is = Resources.getResource("template.xml").openStream()) {
      xml = IOUtils.toString(is);
    }
    catch (IOException e) {
      throw new RuntimeException("Failed to parse template");
    }
    List<Element> translations = new ArrayList<>();
    // Only direct "file" children are kept; other children of the root are dropped.
    for (Object obj : source.getRootElement().elements()) {
      if (obj instanceof Element && ((Element) obj).getName().equals("file")) {
        translations.add((Element) obj);
      }
    }
    
    /* Create a new XLIFF for every entry */
    for (Element file : translations) {
      // Each entry gets its own fresh copy parsed from the template.
      Document xliff = DOM4J.parse(xml);
      // detach moves the element, so the source document loses its "file" elements.
      xliff.getRootElement().add(file.detach());
      
      Attribute original = file.attribute("original");
      long id = getId(original);
      removeId(original, id);
      // If two files carry the same id, the later one replaces the earlier.
      result.put(id, xliff);
    }
    
    return result;
  }
  
  /**
   *  Get the id injected as "original" attribute
   *  @param original Original tag
   *  @return Extracted id
   */
  protected long getId(Attribute original) {
    if (!original.getValue().startsWith("tid")) {
      throw new RuntimeException("Cannot locate task ID: " + original.getValue());
    }

    // "tid42-doc.xml" gives 42. With no '-' this throws StringIndexOutOfBoundsException;
    // non-digits throw NumberFormatException.
    return Long.parseLong(original.getValue().substring("tid".length(), original.getValue().indexOf('-')));
  }
  
  /**
   * Inject id into reference file section.
   */
  protected void injectId(Attribute original, Long id) {
    // Refuses to tag a value twice, which would leave two prefixes.
    if (original.getValue().startsWith("tid")) {
      throw new RuntimeException("Original file format mismatch: " + original.getValue());
    }
    // "doc.xml" with id 42 becomes "tid42-doc.xml".
    original.setValue(formatId(id) + original.getValue());
  }
  
  /**
   * Remove previously injected Id from file section.
   */
  protected void removeId(Attribute original, Long id) {
    if (!original.getValue().startsWith("tid")) {
      throw new RuntimeException("Cannot locate task ID: " + original.getValue());
    }
    
    // Cuts by the length of formatId(id), so the id must be the one injected: "tid42-doc.xml" with
    // 42 gives "doc.xml".
    original.setValue(original.getValue().substring(formatId(id).length()));
  }
  
  /**
   * Format Entry id as prefix of reference in originating file.
   */
  protected String formatId(Long id) {
    return "tid" + String.valueOf(id) + "-";
  }
}
