/*
 * Holds one translation inbox item: the shared inbox data kept by InboxEntry plus the source type
 * and revision, source and target locales, checkout flag, company name and workflow object id. The
 * public constructor hands the shared values to the superclass and stores the translation-specific
 * ones, and the class offers no setters. With FIELD access, JAXB reads and writes these private
 * fields directly rather than through the getters.
 */
package com.elnenex.translation.client.workflow;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Translation inbox item
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslationInboxEntry extends InboxEntry {

    private String sourceType;
    private int sourceRevision;
    private Locale sourceLocale;
    private Locale targetLocale;
    private boolean checkedOut;
    private long workflowObjectId;
    private String companyName;

    public String getSourceType() {
        return sourceType;
    }

    public int getSourceRevision() {
        return sourceRevision;
    }

    public Locale getSourceLocale() {
        return sourceLocale;
    }

    public Locale getTargetLocale() {
        return targetLocale;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public String getCompanyName() {
        return companyName;
    }
    
    public long getWorkflowObjectId() {
        return workflowObjectId;
    }

    /**
     * Gives JAXB a no-argument constructor to create the object before it fills the fields during
     * unmarshalling.
     */
    private TranslationInboxEntry() {
    }

    public TranslationInboxEntry(long id, String workflowId, Date workflowStartDate, State state, boolean group, String description,
            int attachmentsNumber, long relatedObjectId, String relatedObjectClassname, String sourceType,
            int sourceRevision, Locale sourceLocale, Locale targetLocale, Date dueDate, boolean checkedOut, String companyName,
            long workflowObjectId) {
        super(id, workflowId, workflowStartDate, state, group, description, attachmentsNumber, relatedObjectId, relatedObjectClassname,
                dueDate);

        this.sourceType = sourceType;
        this.sourceRevision = sourceRevision;
        this.sourceLocale = sourceLocale;
        this.targetLocale = targetLocale;
        this.checkedOut = checkedOut;
        this.companyName = companyName;
        this.workflowObjectId = workflowObjectId;
    }

    /**
     * Equality is decided entirely by InboxEntry.equals, and this class compares none of the seven
     * fields it adds.
     */
    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }

    /**
     * Delegates like equals does, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
