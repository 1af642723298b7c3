package com.elnenex.core.model.i18n;

/**
 * Constants are lower-case codes whose names are used directly as JDK language codes.
 */
public enum Language implements Localised {

	ar,  // Arabic
	bg,  // Bulgarian
	cs,  // Czech
	da,  // Danish
	de,  // German
	el,  // Greek
	en,  // English
	es,  // Spanish
	et,  // Estonian
	fi,  // Finnish
	fr,  // French
	he,  // Hebrew
	hr,  // Croatian
	hi,  // Hindi
	hu,  // Hungarian
	hy,  // Armenian
	id,  // Indonesian
	is,  // Icelandic
	it,  // Italian
	ja,  // Japanese
	kk,  // Kazakh
	lt,  // Lithuanian
	lv,  // Latvian
	mk,  // Macedonian
	nl,  // Dutch
	no,  // Norwegian
	pl,  // Polish
	pt,  // Portuguese
	ro,  // Romanian
	ru,  // Russian
	sk,  // Slovak
	sl,  // Slovenian
	sv,  // Swedish
	th,  // Thai
	tr,  // Turkish
	vi,  // Vietnamese
	ko,  // Korean
	zh;  // Chinese

	@Override
	public String getName(Locale locale) {
		String name = new java.util.Locale(name(), "", "").getDisplayLanguage(locale.toLocale());
		// Upper-casing with English rules keeps the result independent of the JVM default locale.
		return name.substring(0, 1).toUpperCase(java.util.Locale.ENGLISH) + name.substring(1);
	}

	@Override
	public String toString() {
		return getName(Locale.getDefault());
	}

}
