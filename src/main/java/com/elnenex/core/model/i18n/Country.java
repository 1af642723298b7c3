/*
 * Models the countries that project Locales can refer to. Each constant's name is its two-letter
 * code, and it also carries a three-letter code. get resolves either form of code back to a
 * constant. getName builds a JDK locale from the constant name and the language of a project
 * Locale, then asks the JDK for the display name. toString gives the name in the default project
 * Locale.
 */
package com.elnenex.core.model.i18n;

/**
 * Countries that can be used in {@link Locale}s.
 */
public enum Country implements Localised {
    /**
     * Each constant name is passed unchanged as the country of a java.util.Locale in getName, so
     * names must stay valid two-letter codes.
     */
    AD("AND"), AE("ARE"), AF("AFG"), AG("ATG"), AI("AIA"), AL("ALB"), AM("ARM"), AN("ANT"), AO("AGO"), AQ("ATA"),
    AR("ARG"), AS("ASM"), AT("AUT"), AU("AUS"), AW("ABW"), AX("ALA"), AZ("AZE"), BA("BIH"), BB("BRB"), BD("BGD"),
    BE("BEL"), BF("BFA"), BG("BGR"), BH("BHR"), BI("BDI"), BJ("BEN"), BL("BLM"), BM("BMU"), BN("BRN"), BO("BOL"),
    BR("BRA"), BS("BHS"), BT("BTN"), BV("BVT"), BW("BWA"), BY("BLR"), BZ("BLZ"), CA("CAN"), CC("CCK"), CD("COD"),
    CF("CAF"), CH("CHE"), CI("CIV"), CK("COK"), CL("CHL"), CM("CMR"), CN("CHN"), CO("COL"), CR("CRI"), CU("CUB"),
    CV("CPV"), CX("CXR"), CY("CYP"), CZ("CZE"), DE("DEU"), DJ("DJI"), DK("DNK"), DM("DMA"), DO("DOM"), DZ("DZA"),
    EC("ECU"), EE("EST"), EG("EGY"), EH("ESH"), ER("ERI"), ES("ESP"), ET("ETH"), FI("FIN"), FJ("FJI"), FK("FLK"),
    FM("FSM"), FO("FRO"), FR("FRA"), GA("GAB"), GB("GBR"), GD("GRD"), GE("GEO"), GF("GUF"), GG("GGY"), GH("GHA"),
    GI("GIB"), GL("GRL"), GM("GMB"), GN("GIN"), GP("GLP"), GQ("GNQ"), GR("GRC"), GT("GTM"), GU("GUM"), GW("GNB"),
    GY("GUY"), HK("HKG"), HM("HMD"), HN("HND"), HR("HRV"), HT("HTI"), HU("HUN"), ID("IDN"), IE("IRL"), IL("ISR"),
    IM("IMN"), IN("IND"), IO("IOT"), IQ("IRQ"), IR("IRN"), IS("ISL"), IT("ITA"), JE("JEY"), JM("JAM"), JO("JOR"),
    JP("JPN"), KE("KEN"), KG("KGZ"), KH("KHM"), KI("KIR"), KM("COM"), KN("KNA"), KP("PRK"), KR("KOR"), KW("KWT"),
    KY("CYM"), KZ("KAZ"), LA("LAO"), LB("LBN"), LC("LCA"), LI("LIE"), LK("LKA"), LR("LBR"), LS("LSO"), LT("LTU"),
    LU("LUX"), LV("LVA"), LY("LBY"), MA("MAR"), MC("MCO"), MD("MDA"), ME("MNE"), MF("MAF"), MG("MDG"), MH("MHL"),
    MK("MKD"), ML("MLI"), MM("MMR"), MN("MNG"), MO("MAC"), MP("MNP"), MQ("MTQ"), MR("MRT"), MS("MSR"), MT("MLT"),
    MU("MUS"), MV("MDV"), MW("MWI"), MX("MEX"), MY("MYS"), MZ("MOZ"), NA("NAM"), NC("NCL"), NE("NER"), NF("NFK"),
    NG("NGA"), NI("NIC"), NL("NLD"), NO("NOR"), NP("NPL"), NR("NRU"), NU("NIU"), NZ("NZL"), OM("OMN"), PA("PAN"),
    PE("PER"), PF("PYF"), PG("PNG"), PH("PHL"), PK("PAK"), PL("POL"), PM("SPM"), PN("PCN"), PR("PRI"), PS("PSE"),
    PT("PRT"), PW("PLW"), PY("PRY"), QA("QAT"), RE("REU"), RO("ROU"), RS("SRB"), RU("RUS"), RW("RWA"), SA("SAU"),
    SB("SLB"), SC("SYC"), SD("SDN"), SE("SWE"), SG("SGP"), SH("SHN"), SI("SVN"), SJ("SJM"), SK("SVK"), SL("SLE"),
    SM("SMR"), SN("SEN"), SO("SOM"), SR("SUR"), ST("STP"), SV("SLV"), SY("SYR"), SZ("SWZ"), TC("TCA"), TD("TCD"),
    TF("ATF"), TG("TGO"), TH("THA"), TJ("TJK"), TK("TKL"), TL("TLS"), TM("TKM"), TN("TUN"), TO("TON"), TR("TUR"),
    TT("TTO"), TV("TUV"), TW("TWN"), TZ("TZA"), UA("UKR"), UG("UGA"), UM("UMI"), US("USA"), UY("URY"), UZ("UZB"),
    VA("VAT"), VC("VCT"), VE("VEN"), VG("VGB"), VI("VIR"), VN("VNM"), VU("VUT"), WF("WLF"), WS("WSM"), YE("YEM"),
    YT("MYT"), ZA("ZAF"), ZM("ZMB"), ZW("ZWE");

    /**
     * The ISO 3166-1 Alpha-3 country code.
     */
    private final String iso3166_1Alpha3Code;

    Country(String iso3166_1Alpha3Code) {
        this.iso3166_1Alpha3Code = iso3166_1Alpha3Code;
    }

    public String getIso3166_1Alpha3Code() {
        return this.iso3166_1Alpha3Code;
    }

    /**
     * Any two-character code goes through valueOf, which is case-sensitive and throws
     * IllegalArgumentException for unknown names ("de" throws). Other lengths are matched by a
     * linear scan of the three-letter codes, so "DEU" gives DE and "XYZ" gives null. A null code
     * throws NullPointerException.
     */
    public static Country get(String code) {
        if (code.length() == 2) {
            return Country.valueOf(code);
        } else {
            for (Country country : Country.values()) {
                if (country.getIso3166_1Alpha3Code().equals(code)) {
                    return country;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Relies on the default project Locale, so the text changes with that setting.
        return getName(Locale.getDefault());
    }

    @Override
    public String getName(Locale locale) {
        // The language is left empty so that only the country part is set.
        java.util.Locale countryLocale = new java.util.Locale("", this.name(), "");
        // Only the language of the given locale is used, taken as the name of its language
        // constant.
        java.util.Locale languageLocale =
                new java.util.Locale(locale.getLanguage().name(), "", "");
        return countryLocale.getDisplayCountry(languageLocale);
    }
}
