package com.elnenex.core.model.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Each constant name is always language_country, so getLocaleCode() equals name().
 */
public enum Locale implements Localised {

	/**
	 * Keep exactly one fallback per language: getFallback() returns the first one declared and
	 * get() the last one seen, so two would make them disagree.
	 */
	ar_SA(Language.ar, Country.SA, WritingMode.RL_TB, true),   //    Arabic (fallback) / Saudi Arabia
	bg_BG(Language.bg, Country.BG, true),                      //  Bulgarian (fallback) / Bulgaria
	cs_CZ(Language.cs, Country.CZ, true),                      //    Czech (fallback) / Czech Republic
	da_DK(Language.da, Country.DK, true),                      //   Danish (fallback) / Denmark
	de_DE(Language.de, Country.DE, true),                      //   German (fallback) / Germany
	el_GR(Language.el, Country.GR, true),                      //    Greek (fallback) / Greece
	en_GB(Language.en, Country.GB),                            //  English           / Great Britain
	en_US(Language.en, Country.US, true),                      //  English (fallback)/ United States
	es_ES(Language.es, Country.ES, true),                      //  Spanish (fallback)/ Spain
	es_MX(Language.es, Country.MX),                            //  Mexican spanish   / Mexico
	et_EE(Language.et, Country.EE, true),                      // Estonian (fallback)/ Estonia
	fi_FI(Language.fi, Country.FI, true),                      //  Finnish (fallback)/ Finland
	fr_CA(Language.fr, Country.CA),                            //   French           / Canada
	fr_FR(Language.fr, Country.FR, true),                      //   French (fallback)/ France
	he_IL(Language.he, Country.IL, WritingMode.RL_TB, true),   //   Hebrew (fallback)/ Israel
	hi_IN(Language.hi, Country.IN, true),                      //    Hindi           / India
	hr_HR(Language.hr, Country.HR, true),                      //  Croatian (fallback)/ Croatia
	hu_HU(Language.hu, Country.HU, true),                      // Hungarian (fallback)/ Hungary
	hy_AM(Language.hy, Country.AM, true),                      // Armenian           / Armenia
	id_ID(Language.id, Country.ID, true),                      // Indonesian (fallback)/ Indonesia
	is_IS(Language.is, Country.IS, true),                      // Icelandic (fallback)/ Iceland
	it_IT(Language.it, Country.IT, true),                      // Italian (fallback) / Italy
	ja_JP(Language.ja, Country.JP, true),                      // Japanese (fallback)/ Japan
	kk_KZ(Language.kk, Country.KZ, true),                      // Kazakh (fallback)  / Kazakhstan
	ko_KR(Language.ko, Country.KR, true),                      // Korean (fallback)  / Korea
	lt_LT(Language.lt, Country.LT, true),                      // Lithuanian (fallback)/ Lithuania
	lv_LV(Language.lv, Country.LV, true),                      // Lettish / Latvian (fallback) / Latvia
	mk_MK(Language.mk, Country.MK, true),                      // Macedonian (fallback) / Macedonia
	nl_NL(Language.nl, Country.NL, true),                      // Dutch (fallback)   / Netherlands
	no_NO(Language.no, Country.NO, true),                      // Norwegian [Bokmål] (fallback) / Norway
	pl_PL(Language.pl, Country.PL, true),                      // Polish (fallback)  / Poland
	pt_BR(Language.pt, Country.BR),                            // Portuguese         / Brazil
	pt_PT(Language.pt, Country.PT, true),                      // Portuguese (fallback) / Portugal
	ro_RO(Language.ro, Country.RO, true),                      // Romanian (fallback)/ Romania
	ru_RU(Language.ru, Country.RU, true),                      // Russian (fallback) / Russian Federation
	sk_SK(Language.sk, Country.SK, true),                      // Slovak (fallback)  / Slovakia
	sl_SI(Language.sl, Country.SI, true),                      // Slovenian (fallback) / Slovenia
	sv_SE(Language.sv, Country.SE, true),                      // Swedish (fallback) / Sweden
	th_TH(Language.th, Country.TH, true),                      // Thai (fallback) / Thailand
	tr_TR(Language.tr, Country.TR, true),                      // Turkish (fallback) / Turkey
	vi_VN(Language.vi, Country.VN, true),                      // Vietnamese (fallback) / Vietnam
	zh_CN(Language.zh, Country.CN, true),                      // Chinese (fallback) / China
	zh_TW(Language.zh, Country.TW);
	
	private final Language language;
	private final Country country;
	private final WritingMode writingMode;
	private final boolean fallback;
	
	private static Locale defaultLocale;

	static {
		try {
			// The bundle value must be an exact constant name such as en_US. A missing bundle or
			// key leaves en_GB as the default.
			defaultLocale = Locale.valueOf(ResourceBundle.getBundle("locales").getString("default"));
		} catch (MissingResourceException e) {
			defaultLocale = en_GB;
		}
	}

	/**
	 * Hyphenated form, e.g. zh_TW gives "zh-TW".
	 */
	public String getRFC4646Code() {
		return getLanguage().name() + "-" + getCountry().name();
	}

	public String getLocaleCode() {
		return getLanguage().name() + "_" + getCountry().name();
	}
	
	public Language getLanguage() {
		return language;
	}

	public Country getCountry() {
		return country;
	}

	public WritingMode getWritingMode() {
		return writingMode;
	}

	public boolean isFallback() {
		return fallback;
	}

	/**
	 * Without a flag, the constant is not its language's fallback.
	 */
	Locale(Language language, Country country) {
		this(language, country, false);
	}

	/**
	 * Writing mode defaults to left-to-right, top-to-bottom.
	 */
	Locale(Language language, Country country, boolean fallback) {
		this(language, country, WritingMode.LR_TB, fallback);
	}

	Locale(Language language, Country country, WritingMode writingMode, boolean fallback) {
		this.language = language;
		this.country = country;
		this.writingMode = writingMode;
		this.fallback = fallback;
	}

	/**
	 * A fallback locale is its own fallback. Otherwise the language's fallback constant is
	 * returned, e.g. en_GB gives en_US, or null if the language has none.
	 */
	public Locale getFallback() {
		if (fallback) {
			return this;
		}
		for (Locale l : values()) {
			if (l.getLanguage() == language && l.isFallback()) {
				return l;
			}
		}
		return null;
	}

	public static Locale getDefault() {
		return defaultLocale;
	}

	/**
	 * An exact language and country match wins. Otherwise the language's fallback is used, e.g.
	 * (en, CA) gives en_US, and a language with no constants gives the default.
	 */
	public static Locale get(Language language, Country country) {
		Locale fallback = getDefault();
		for (Locale locale : values()) {
			if (locale.getLanguage() == language && locale.getCountry() == country) {
				return locale;
			} else if (locale.getLanguage() == language && locale.isFallback()) {
				fallback = locale;
			}
		}
		return fallback;
	}

	/**
	 * Same rules as above, matched by exact string equality against the JDK locale's language and
	 * country codes.
	 */
	public static Locale get(java.util.Locale locale) {
		Locale fallback = getDefault();
		for (Locale l : values()) {
			if (l.getLanguage().name().equals(locale.getLanguage()) && l.getCountry().name().equals(locale.getCountry())) {
				return l;
			} else if (l.getLanguage().name().equals(locale.getLanguage()) && l.isFallback()) {
				fallback = l;
			}
		}
		return fallback;
	}

	@Override
	public String getName(Locale locale) {
		return language.getName(locale) + " (" + country.getName(locale) + ")";
	}

	@Override
	public String toString() {
		return getName(getDefault());
	}
	
	/**
	 * Uses the constant names of language and country as the JDK codes.
	 */
	public java.util.Locale toLocale() {
		return new java.util.Locale(language.name(), country.name());
	}
	
}
