/*
 * Holds the fixed country table used by the pickers and derives each country's English name from
 * its code. Every entry is built once, when the class loads, and the COUNTRIES array shares those
 * same objects with every picker, so a change to an entry or to its flagResId is seen by all of
 * them. countryList starts null, and nothing in this class fills it.
 */
package app.country;

import java.util.List;
import java.util.Locale;

/**
 * One country of the pickers: ISO 3166 code, English name, international dialling code, and the
 * flag drawable id that CountryAdapter looks up once (-1 until then).
 */
public class Country {

    /** Filled from COUNTRIES the first time a picker is built. */
    public static List<Country> countryList;

    public String isoCode;
    public String name;
    /**
     * Dial codes are not unique: "+1" belongs to both CA and US, "+7" to KZ and RU, and "+262" to
     * YT and RE. A dial code alone therefore cannot pick a country; look countries up by isoCode.
     */
    public String dialCode;
    /**
     * Kept on the shared entry, so a flag found once is reused by every later picker without
     * another lookup.
     */
    public int flagResId = -1;

    /**
     * getDisplayCountry(Locale.ENGLISH) answers in English whatever the device language, for
     * example "DE" gives "Germany". A code the locale data does not know comes back unchanged as
     * the name.
     */
    public Country(String isoCode, String dialCode) {
        this.isoCode = isoCode;
        this.dialCode = dialCode;
        this.name = new Locale("", isoCode).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Entries follow the English names (Afghanistan, Albania, Algeria, ...), and a list built from
     * this array keeps that order unless it is sorted. Several dial codes embed an area code after
     * "+1", such as "+1684" for AS, so a prefix match on "+1" also matches those entries.
     */
    public static final Country[] COUNTRIES = {
            new Country("AF", "+93"), new Country("AL", "+355"), new Country("DZ", "+213"), new Country("AS", "+1684"),
            new Country("AD", "+376"), new Country("AO", "+244"), new Country("AI", "+1264"), new Country("AG", "+1268"),
            new Country("AR", "+54"), new Country("AM", "+374"), new Country("AW", "+297"), new Country("AU", "+61"),
            new Country("AT", "+43"), new Country("AZ", "+994"), new Country("BS", "+1242"), new Country("BH", "+973"),
            new Country("BD", "+880"), new Country("BB", "+1246"), new Country("BY", "+375"), new Country("BE", "+32"),
            new Country("BZ", "+501"), new Country("BJ", "+229"), new Country("BM", "+1441"), new Country("BT", "+975"),
            new Country("BO", "+591"), new Country("BA", "+387"), new Country("BW", "+267"), new Country("BR", "+55"),
            new Country("BN", "+673"), new Country("BG", "+359"), new Country("BF", "+226"), new Country("BI", "+257"),
            new Country("KH", "+855"), new Country("CM", "+237"), new Country("CA", "+1"), new Country("CV", "+238"),
            new Country("KY", "+1345"), new Country("CF", "+236"), new Country("TD", "+235"), new Country("CL", "+56"),
            new Country("CN", "+86"), new Country("CO", "+57"), new Country("KM", "+269"), new Country("CG", "+242"),
            new Country("CD", "+243"), new Country("CK", "+682"), new Country("CR", "+506"), new Country("CI", "+225"),
            new Country("HR", "+385"), new Country("CU", "+53"), new Country("CY", "+357"), new Country("CZ", "+420"),
            new Country("DK", "+45"), new Country("DJ", "+253"), new Country("DM", "+1767"), new Country("DO", "+1809"),
            new Country("EC", "+593"), new Country("EG", "+20"), new Country("SV", "+503"), new Country("GQ", "+240"),
            new Country("ER", "+291"), new Country("EE", "+372"), new Country("ET", "+251"), new Country("FO", "+298"),
            new Country("FJ", "+679"), new Country("FI", "+358"), new Country("FR", "+33"), new Country("GF", "+594"),
            new Country("PF", "+689"), new Country("GA", "+241"), new Country("GM", "+220"), new Country("GE", "+995"),
            new Country("DE", "+49"), new Country("GH", "+233"), new Country("GI", "+350"), new Country("GR", "+30"),
            new Country("GL", "+299"), new Country("GD", "+1473"), new Country("GP", "+590"), new Country("GU", "+1671"),
            new Country("GT", "+502"), new Country("GN", "+224"), new Country("GW", "+245"), new Country("GY", "+592"),
            new Country("HT", "+509"), new Country("HN", "+504"), new Country("HK", "+852"), new Country("HU", "+36"),
            new Country("IS", "+354"), new Country("IN", "+91"), new Country("ID", "+62"), new Country("IR", "+98"),
            new Country("IQ", "+964"), new Country("IE", "+353"), new Country("IL", "+972"), new Country("IT", "+39"),
            new Country("JM", "+1876"), new Country("JP", "+81"), new Country("JO", "+962"), new Country("KZ", "+7"),
            new Country("KE", "+254"), new Country("KI", "+686"), new Country("KP", "+850"), new Country("KR", "+82"),
            new Country("KW", "+965"), new Country("KG", "+996"), new Country("LA", "+856"), new Country("LV", "+371"),
            new Country("LB", "+961"), new Country("LS", "+266"), new Country("LR", "+231"), new Country("LY", "+218"),
            new Country("LI", "+423"), new Country("LT", "+370"), new Country("LU", "+352"), new Country("MO", "+853"),
            new Country("MK", "+389"), new Country("MG", "+261"), new Country("MW", "+265"), new Country("MY", "+60"),
            new Country("MV", "+960"), new Country("ML", "+223"), new Country("MT", "+356"), new Country("MH", "+692"),
            new Country("MQ", "+596"), new Country("MR", "+222"), new Country("MU", "+230"), new Country("YT", "+262"),
            new Country("MX", "+52"), new Country("FM", "+691"), new Country("MD", "+373"), new Country("MC", "+377"),
            new Country("MN", "+976"), new Country("ME", "+382"), new Country("MS", "+1664"), new Country("MA", "+212"),
            new Country("MZ", "+258"), new Country("MM", "+95"), new Country("NA", "+264"), new Country("NR", "+674"),
            new Country("NP", "+977"), new Country("NL", "+31"), new Country("NC", "+687"), new Country("NZ", "+64"),
            new Country("NI", "+505"), new Country("NE", "+227"), new Country("NG", "+234"), new Country("NU", "+683"),
            new Country("NO", "+47"), new Country("OM", "+968"), new Country("PK", "+92"), new Country("PW", "+680"),
            new Country("PS", "+970"), new Country("PA", "+507"), new Country("PG", "+675"), new Country("PY", "+595"),
            new Country("PE", "+51"), new Country("PH", "+63"), new Country("PL", "+48"), new Country("PT", "+351"),
            new Country("PR", "+1787"), new Country("QA", "+974"), new Country("RE", "+262"), new Country("RO", "+40"),
            new Country("RU", "+7"), new Country("RW", "+250"), new Country("KN", "+1869"), new Country("LC", "+1758"),
            new Country("VC", "+1784"), new Country("WS", "+685"), new Country("SM", "+378"), new Country("ST", "+239"),
            new Country("SA", "+966"), new Country("SN", "+221"), new Country("RS", "+381"), new Country("SC", "+248"),
            new Country("SL", "+232"), new Country("SG", "+65"), new Country("SK", "+421"), new Country("SI", "+386"),
            new Country("SB", "+677"), new Country("SO", "+252"), new Country("ZA", "+27"), new Country("SS", "+211"),
            new Country("ES", "+34"), new Country("LK", "+94"), new Country("SD", "+249"), new Country("SR", "+597"),
            new Country("SZ", "+268"), new Country("SE", "+46"), new Country("CH", "+41"), new Country("SY", "+963"),
            new Country("TW", "+886"), new Country("TJ", "+992"), new Country("TZ", "+255"), new Country("TH", "+66"),
            new Country("TL", "+670"), new Country("TG", "+228"), new Country("TO", "+676"), new Country("TT", "+1868"),
            new Country("TN", "+216"), new Country("TR", "+90"), new Country("TM", "+993"), new Country("TC", "+1649"),
            new Country("TV", "+688"), new Country("UG", "+256"), new Country("UA", "+380"), new Country("AE", "+971"),
            new Country("GB", "+44"), new Country("US", "+1"), new Country("UY", "+598"), new Country("UZ", "+998"),
            new Country("VU", "+678"), new Country("VA", "+379"), new Country("VE", "+58"), new Country("VN", "+84"),
            new Country("VG", "+1284"), new Country("VI", "+1340"), new Country("YE", "+967"), new Country("ZM", "+260"),
            new Country("ZW", "+263"),
    };
}
