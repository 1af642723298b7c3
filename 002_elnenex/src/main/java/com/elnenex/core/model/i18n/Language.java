package com.elnenex.core.model.i18n;

/**
 * Languages that can be used in {@link Locale}s.
 */
public enum Language implements Localised {

    ar, bg, cs, da, de, el, en, es, et, fi, fr, he, hr, hi, hu, hy, id, is, it, ja, kk,
    lt, lv, nl, no, pl, pt, ro, ru, sk, sl, sv, tr, ko, zh;

    @Override
    public String getName(Locale locale) {
        String name = new java.util.Locale(this.name(), "", "").getDisplayLanguage(locale.toLocale());
        // Upper-cases the first letter with English rules, so the JVM default locale cannot change
        // the result.
        return name.substring(0, 1).toUpperCase(java.util.Locale.ENGLISH) + name.substring(1);
    }

    @Override
    public String toString() {
        return getName(Locale.getDefault());
    }
}
