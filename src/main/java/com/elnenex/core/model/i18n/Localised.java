/*
 * Gives types a display name in the language of a given Locale.
 */
package com.elnenex.core.model.i18n;

public interface Localised {

    String getName(final Locale locale);

}
