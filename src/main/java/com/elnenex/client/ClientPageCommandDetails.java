/*
 * Paging extra sent back with paged data: a count of inbox items, mapped to an XML attribute.
 */
package com.elnenex.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Details that may be returned alongside larger amounts of paged data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientPageCommandDetails {
  
  @XmlAttribute
  private int inboxItemCount;

  /**
   * A no-argument constructor that JAXB can use when it unmarshals this type.
   */
  private ClientPageCommandDetails() {
  }
    
  public ClientPageCommandDetails(int inboxItemCount) {
    this.inboxItemCount = inboxItemCount;
  }

  public int getInboxItemCount() {
    return inboxItemCount;
  }
  
}
