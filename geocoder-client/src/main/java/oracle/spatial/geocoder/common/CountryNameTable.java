package oracle.spatial.geocoder.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up ISO 3166 country codes in the table that java.util.Locale holds.
 */
public class CountryNameTable {
    private static final Map<String, String> codes = new HashMap<String, String>();

    static {
        for (String code : Locale.getISOCountries()) {
            Locale country = new Locale("", code);
            codes.put(code, code);
            codes.put(country.getISO3Country(), code);
            codes.put(country.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH), code);
        }
    }

    /**
     * Returns the two-letter code of a country given by its English name, two-letter or
     * three-letter code, in any case. A name it doesn't know comes back unchanged.
     */
    public static String getCountryCode2(String country) {
        String code = codes.get(country.trim().toUpperCase(Locale.ENGLISH));
        return code == null ? country : code;
    }
}
