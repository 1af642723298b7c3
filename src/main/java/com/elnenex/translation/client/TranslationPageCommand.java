/*
 * Builds paged translation inbox queries by adding equality filters and sort keys on the workflow
 * object's source and target locale. Each method returns this typed as the subclass, so locale
 * calls chain without casts.
 */
package com.elnenex.translation.client;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.workflow.client.WorkflowPageCommand;

public class TranslationPageCommand extends WorkflowPageCommand {
	
	protected static final String SOURCE_LOCALE = "workflowObject.sourceLocale";
	protected static final String TARGET_LOCALE = "workflowObject.targetLocale";

	public TranslationPageCommand() { }
	
	public TranslationPageCommand(int pageIndex, int pageSize) {
		super(pageIndex, pageSize);
	}
	
	public TranslationPageCommand setTargetLocaleFilter(Locale targetLocale) {
		// A null locale is passed on as a null filter value instead of being dereferenced;
		// otherwise its name() is the compared text.
		addTextEqualsFilter(TARGET_LOCALE, targetLocale == null ? null : targetLocale.name());
		return this;
	}
	
	public TranslationPageCommand sortByTargetLocale() {
		setSortBy(TARGET_LOCALE);
		return this;
	}
	
	public TranslationPageCommand setSourceLocaleFilter(Locale sourceLocale) {
		addTextEqualsFilter(SOURCE_LOCALE, sourceLocale == null ? null : sourceLocale.name());
		return this;
	}
	
	public TranslationPageCommand sortBySourceLocale() {
		setSortBy(SOURCE_LOCALE);
		return this;
	}

}
