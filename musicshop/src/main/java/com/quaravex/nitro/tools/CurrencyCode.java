/*
 * Maps currency codes to their display symbols. Each constant's name is the code, and it carries
 * one symbol string that getSymbol returns. A lookup scans values() for an exact name match and
 * returns null when none matches. Several codes share one symbol, such as "$" or "£", so a symbol
 * cannot be mapped back to a single code.
 */
package com.quaravex.nitro.tools;

public enum CurrencyCode {
    ALL("Lek"),
    AFN("؋"),
    ARS("$"),
    AWG("ƒ"),
    AUD("$"),
    AZN("ман"),
    BSD("$"),
    BBD("$"),
    BYR("p."),
    BZD("BZ$"),
    BMD("$"),
    BOB("$b"),
    BAM("KM"),
    BWP("P"),
    BGN("лв"),
    BRL("R$"),
    BND("$"),
    KHR("៛"),
    CAD("$"),
    KYD("$"),
    CLP("$"),
    CNY("¥"),
    COP("$"),
    CRC("₡"),
    HRK("kn"),
    CUP("₱"),
    CZK("Kč"),
    DKK("kr"),
    DOP("RD$"),
    XCD("$"),
    EGP("£"),
    SVC("$"),
    EUR("€"),
    FKP("£"),
    FJD("$"),
    GHS("¢"),
    GIP("£"),
    GTQ("Q"),
    GGP("£"),
    GYD("$"),
    HNL("L"),
    HKD("$"),
    HUF("Ft"),
    ISK("kr"),
    INR("₹"),
    IDR("Rp"),
    IRR("﷼"),
    IMP("£"),
    ILS("₪"),
    JMD("J$"),
    JPY("¥"),
    JEP("£"),
    KZT("лв"),
    KPW("₩"),
    KRW("₩"),
    KGS("лв"),
    LAK("₭"),
    LBP("£"),
    LRD("$"),
    MKD("ден"),
    MYR("RM"),
    MUR("₨"),
    MXN("$"),
    MNT("₮"),
    MZN("MT"),
    NAD("$"),
    NPR("₨"),
    ANG("ƒ"),
    NZD("$"),
    NIO("C$"),
    NGN("₦"),
    NOK("kr"),
    OMR("﷼"),
    PKR("₨"),
    PAB("B/."),
    PYG("Gs"),
    PEN("S/."),
    PHP("₱"),
    PLN("zł"),
    QAR("﷼"),
    RON("lei"),
    RUB("руб"),
    SHP("£"),
    SAR("﷼"),
    RSD("Дин."),
    SCR("₨"),
    SGD("$"),
    SBD("$"),
    SOS("S"),
    ZAR("R"),
    LKR("₨"),
    SEK("kr"),
    CHF("CHF"),
    SRD("$"),
    SYP("£"),
    TWD("NT$"),
    THB("฿"),
    TTD("TT$"),
    TRY("₺"),
    TVD("$"),
    UAH("₴"),
    GBP("£"),
    USD("$"),
    UYU("$U"),
    UZS("лв"),
    VEF("Bs"),
    VND("₫"),
    YER("﷼"),
    ZWD("Z$");

    /**
     * A symbol may be more than one character, for example "BZ$" or "CHF".
     */
    private final String symbol;

    CurrencyCode(String symbol) {
        this.symbol = symbol;
    }

    /**
     * The match is case-sensitive: "USD" returns USD, but "usd" returns null. A null name also
     * returns null, because name().equals(null) is false for every constant.
     */
    public static CurrencyCode findByName(String name) {
        for (CurrencyCode currencyCode : CurrencyCode.values()) {
            if (currencyCode.name().equals(name)) {
                return currencyCode;
            }
        }

        return null;
    }

    /**
     * Returns null for a null name without scanning; otherwise it gives the same result as
     * findByName.
     */
    public static CurrencyCode findByNameOrNull(String name) {
        return name == null ? null : findByName(name);
    }

    public String getSymbol() {
        return symbol;
    }
}
