package com.elnenex.core.model.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Within each language, the constant flagged true is used when no exact language and country match
 * exists. For example, en_US covers every English request other than en_GB.
 */
public enum Locale implements Localised {

    ar_SA(Language.ar, Country.SA, WritingMode.RL_TB, true),
    bg_BG(Language.bg, Country.BG, true),
    cs_CZ(Language.cs, Country.CZ, true),
    da_DK(Language.da, Country.DK, true),
    de_DE(Language.de, Country.DE, true),
    el_GR(Language.el, Country.GR, true),
    en_GB(Language.en, Country.GB),
    en_US(Language.en, Country.US, true),
    es_ES(Language.es, Country.ES, true),
    es_MX(Language.es, Country.MX),
    et_EE(Language.et, Country.EE, true),
    fi_FI(Language.fi, Country.FI, true),
    fr_CA(Language.fr, Country.CA),
    fr_FR(Language.fr, Country.FR, true),
    he_IL(Language.he, Country.IL, WritingMode.RL_TB, true),
    hi_IN(Language.hi, Country.IN, true),
    hr_HR(Language.hr, Country.HR, true),
    hu_HU(Language.hu, Country.HU, true),
    hy_AM(Language.hy, Country.AM, true),
    id_ID(Language.id, Country.ID, true),
    is_IS(Language.is, Country.IS, true),
    it_IT(Language.it, Country.IT, true),
    ja_JP(Language.ja, Country.JP, true),
    kk_KZ(Language.kk, Country.KZ, true),
    ko_KR(Language.ko, Country.KR, true),
    lt_LT(Language.lt, Country.LT, true),
    lv_LV(Language.lv, Country.LV, true),
    nl_NL(Language.nl, Country.NL, true),
    no_NO(Language.no, Country.NO, true),
    pl_PL(Language.pl, Country.PL, true),
    pt_BR(Language.pt, Country.BR),
    pt_PT(Language.pt, Country.PT, true),
    ro_RO(Language.ro, Country.RO, true),
    ru_RU(Language.ru, Country.RU, true),
    sk_SK(Language.sk, Country.SK, true),
    sl_SI(Language.sl, Country.SI, true),
    sv_SE(Language.sv, Country.SE, true),
    tr_TR(Language.tr, Country.TR, true),
    zh_CN(Language.zh, Country.CN, true),
    zh_TW(Language.zh, Country.TW);

    private final Language language;
    private final Country country;
    private final WritingMode writingMode;
    private final boolean fallback;
    /**
     * Assigned only in the static block below. That block runs after all constants exist, so it
     * can refer to en_GB.
     */
    private static Locale DEFAULT_LOCALE;

    // The default locale comes from the "locales" bundle, falling back to en_GB when it is missing.
    static {
        try {
            // The "default" value must be a constant name such as "en_GB". An unknown name makes
            // valueOf throw IllegalArgumentException, which is not caught and fails class
            // initialisation.
            DEFAULT_LOCALE = Locale.valueOf(ResourceBundle.getBundle("locales").getString("default"));
        } catch (MissingResourceException e) {
            DEFAULT_LOCALE = en_GB;
        }
    }

    /**
     * Hyphen form, e.g. "en-GB". getLocaleCode gives "en_GB", which is also the constant name.
     */
    public String getRFC4646Code() {
        return this.getLanguage().name() + "-" + this.getCountry().name();
    }

    public String getLocaleCode() {
        return this.getLanguage().name() + "_" + this.getCountry().name();
    }

    public Language getLanguage() {
        return this.language;
    }

    public Country getCountry() {
        return this.country;
    }


    public WritingMode getWritingMode() {
        return this.writingMode;
    }

    public boolean isFallback() {
        return this.fallback;
    }

    Locale(Language language, Country country) {
        this(language, country, false);
    }

    Locale(Language language, Country country, boolean fallback) {
        this(language, country, WritingMode.LR_TB, fallback);
    }

    Locale(final Language language, final Country country, final WritingMode writingMode, boolean
            fallback) {
        this.language = language;
        this.country = country;
        this.writingMode = writingMode;
        this.fallback = fallback;
    }

    /**
     * Returns this locale if it is flagged as fallback. Otherwise returns the first flagged locale
     * of the same language in declaration order, or null if there is none.
     */
    public Locale getFallback() {
        if (this.fallback) {
            return this;
        } else {
            for (Locale locale : Locale.values()) {
                if (locale.getLanguage() == this.language && locale.isFallback()) {
                    return locale;
                }
            }
            return null;
        }
    }

    public static Locale getDefault() {
        return DEFAULT_LOCALE;
    }

    /**
     * An exact language and country match wins. Otherwise the last flagged locale of that language
     * is used, and failing that the default. For example, (de, AT) gives de_DE.
     */
    public static Locale get(final Language language, final Country country) {
        Locale fallback = getDefault();
        for (Locale locale : Locale.values()) {
            if (locale.getLanguage() == language && locale.getCountry() == country) {
                return locale;
            } else if (locale.getLanguage() == language && locale.isFallback()) {
                fallback = locale;
            }
        }
        return fallback;
    }

    /**
     * Same rules as get(Language, Country), compared by name. java.util.Locale keeps the language
     * lowercase and the country uppercase, matching the constant names.
     */
    public static Locale get(final java.util.Locale javaLocale) {
        Locale fallback = getDefault();
        for (Locale locale : Locale.values()) {
            if (locale.getLanguage().name().equals(javaLocale.getLanguage()) && locale.getCountry()
                    .name().equals(javaLocale.getCountry())) {
                return locale;
            } else if (locale.getLanguage().name().equals(javaLocale.getLanguage()) && locale
                    .isFallback()) {
                fallback = locale;
            }
        }
        return fallback;
    }

    @Override
    public String getName(Locale locale) {
        return this.language.getName(locale) + " (" + this.country.getName(locale) + ")";
    }

    @Override
    public String toString() {
        return getName(getDefault());
    }

    public java.util.Locale toLocale() {
        return new java.util.Locale(this.language.name(), this.country.name());
    }
}
