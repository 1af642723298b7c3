package com.elnenex.blaise.translation.api.mux;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Class collects errors and issues that may occur during batch operations. Also try to collect
 * resulting content in stream.
 */
public class BatchOperationResult {
  
  /**
   * Stream containing resulting content.
   */
  private InputStream stream;

  /**
   * Map to collect unrecoverable errors.
   */
  private Map<Long, Exception> errors = new HashMap<>();
  
  /**
   * Map to collect objects that have been skipped, for example because they could not be found.
   */
  private Map<Long, Exception> skipped = new HashMap<>();
  
  public void addError(long id, Exception exception) {
    // Only one exception is kept per id, so a later error for the same id replaces the earlier
    // one.
    errors.put(id, exception);
  }
  
  public void addSkip(long id, Exception exception) {
    skipped.put(id, exception);
  }
  
  public Exception getError(long id) {
    return errors.get(id);
  }
  
  public Exception getSkip(long id) {
    return skipped.get(id);
  }
  
  public boolean hasError() {
    return errors.size() > 0;
  }
  
  public boolean hasSkip() {
    return skipped.size() > 0;
  }
  
  public void setStream(InputStream stream) {
    this.stream = stream;
  }

  public InputStream getStream() {
    return stream;
  }

  /**
   * Returns the live map, so changes made by a caller change this result.
   */
  public Map<Long, Exception> getErrors() {
    return errors;
  }

  public Map<Long, Exception> getSkipped() {
    return skipped;
  }
  
  /**
   * True if the id is in either map; demultiplex uses this to skip completing entries whose upload
   * failed or was skipped.
   */
  public boolean hasException(long id) {
    return errors.containsKey(id) || skipped.containsKey(id);
  }
}
