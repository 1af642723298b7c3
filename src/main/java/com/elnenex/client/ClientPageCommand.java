/*
 * Builds the query string for a paged REST call from paging, sorting and filter settings kept in
 * fields. The setters and filter adders return this, so calls can be chained before formatQuery
 * reads all the state at once. Each filter kind has its own map keyed by field name, so each kind
 * ends up under its own bracketed parameter name.
 */
package com.elnenex.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Class can be used to build query string parameters for filtering the queries on REST API. 
 */
public class ClientPageCommand {
  
  private static final String PAGE_INDEX = "pagingCurrentPage=";
  private static final String PAGE_SIZE = "pagingPageSize=";
  private static final String SORT_DESC = "sortingOrderDesc=";
  private static final String SORT_BY = "sortingOrderBy=";
  private static final String TEXT_LIKE_FILTER_PRE = "filteringTextLikeFilters[";
  private static final String TEXT_EQUALS_FILTER_PRE = "filteringTextEqualsFilters[";
  private static final String LONG_FILTER_PRE = "filteringLongFilters[";
  private static final String CONSTRAINTS_PRE = "constraints[";
  private static final String FILTER_POST = "]=";

  /**
   * Zero means unset: formatQuery writes the page index and page size only when they are greater
   * than zero.
   */
  private int pageIndex = 0;
  private int pageSize = 0;
  /**
   * The filter maps never hold a null value, because addFilter removes the key instead of storing
   * null.
   */
  private final Map<String, String> filteringTextLikeFilters = new HashMap<>();
  private final Map<String, String> filteringTextEqualsFilters = new HashMap<>();
  private final Map<String, Long> filteringLongFilters = new HashMap<>();
  private final Map<String, Object> constraints = new HashMap<>();
  private String sortBy = null;
  private boolean sortDesc = false;
  
  
  public ClientPageCommand() {}
  
  public ClientPageCommand(int pageIndex, int pageSize) { 
    this.pageIndex = pageIndex; 
    this.pageSize = pageSize; 
  }
  
  public Integer getPageIndex() { 
    return pageIndex; 
  }
  
  public ClientPageCommand setPageIndex(int pageIndex) { 
    this.pageIndex = pageIndex;
    return this;
  }

  
  public Integer getPageSize() { 
    return pageSize; 
  } 
  
  public ClientPageCommand setPageSize(int pageSize) { 
    this.pageSize = pageSize; 
    return this;
  }
  
  public String getSortBy() {
    return sortBy;
  }
  
  protected ClientPageCommand setSortBy(String sortBy) {
    this.sortBy = sortBy;
    return this;
  }
  
  protected ClientPageCommand addTextEqualsFilter(String field, String value) { 
    return addFilter(filteringTextEqualsFilters, field, value); 
  }
  
  protected ClientPageCommand addTextLikeFilter(String field, String value) { 
    return addFilter(filteringTextLikeFilters, field, value);
  }
  
  protected ClientPageCommand addLongFilter(String field, long value) { 
    return addFilter(filteringLongFilters, field, value);
  }
  
  public ClientPageCommand addConstraint(String field, Object value) {
    return addFilter(constraints, field, value);
  }
  
  /**
   * Shared by all four filter kinds. A null value removes the field, so a caller can clear a
   * filter it set earlier. Adding the same field again replaces the old value, because each field
   * can appear only once per map.
   */
  private <T> ClientPageCommand addFilter(Map<String, T> filters, String field, T value) { 
    if (value == null) {
      filters.remove(field);
    }
    else {
      filters.put(field, value); 
    }
    return this;
  }
  
  public Boolean isSortDesc() { 
    return sortDesc; 
  }
  
  public ClientPageCommand setSortDesc(boolean sortDesc) { 
    this.sortDesc = sortDesc; 
    return this;
  }

  /**
   * Format query parameters to be attached to REST API invocation.
   * 
   * @return String with query parameters.
   */
  public String formatQuery() {
    // The sort flag is always written first, so the query never starts empty and every later part
    // can begin with '&'. For example, page size 20 with addLongFilter("id", 5) gives
    // "?sortingOrderDesc=false&pagingPageSize=20&filteringLongFilters[id]=5".
    StringBuilder sb = new StringBuilder("?").append(SORT_DESC).append(sortDesc);
    
    if (pageIndex > 0) {
      sb.append("&").append(PAGE_INDEX).append(pageIndex);
    }

    if (pageSize > 0) {
      sb.append("&").append(PAGE_SIZE).append(pageSize);
    }
    
    if (sortBy != null) {
      sb.append("&").append(SORT_BY).append(sortBy);
    }
    
    /* Format like filters */
    for (Entry<String, String> entry : filteringTextLikeFilters.entrySet()) {
      // The entries of each map come out in HashMap order, so filters within one kind have no
      // fixed order in the query.
      formatFilter(sb, TEXT_LIKE_FILTER_PRE, FILTER_POST, entry);
    }
    
    /* Format text equals filters */
    for (Entry<String, String> entry : filteringTextEqualsFilters.entrySet()) {
      formatFilter(sb, TEXT_EQUALS_FILTER_PRE, FILTER_POST, entry);
    }
    
    /* Format long filters */
    for (Entry<String, Long> entry : filteringLongFilters.entrySet()) {
      formatFilter(sb, LONG_FILTER_PRE, FILTER_POST, entry);
    }
    
    /* Format constraints */
    for (Entry<String, Object> entry : constraints.entrySet()) {
      formatFilter(sb, CONSTRAINTS_PRE, FILTER_POST, entry);
    }
    
    return sb.toString();
  }

  /**
   * Writes one parameter as '&', prefix, key, suffix and value, using toString on both key and
   * value. Because of addFilter, every value that reaches here is non-null.
   */
  private StringBuilder formatFilter(StringBuilder sb, String prefix, String suffix, Entry<?, ?> entry) {
    sb.append('&').append(prefix).append(entry.getKey().toString()).append(suffix).append(entry.getValue().toString());
    return sb;
  }
}
