package tr.bradetec.smarthome.knx;

/**
 * Umrechnung von KNX DPT 9 (2-Byte-Float) zwischen Hex-String und double.
 */
public class KnxFloatCodec {
    /**
     * Spaces are ignored, short input is left-padded with zeros, and only the last 4 hex digits
     * count. For example, "07 d0" gives sign 0, exponent 0 and mantissa 2000, so 2000 × 0.01 × 2^0
     * = 20.0.
     */
    public static double decodeFloat(final String DaHex) {// Datenhex: 07 d0
        String dpHex = DaHex.replace(" ", "");
        while (dpHex.length() < 4) {
            dpHex = "0" + dpHex;
        }
        String value = dpHex.length() > 4 ? dpHex.substring(dpHex.length() - 4, dpHex.length()) : dpHex;
        value = value.replaceAll("\\s", "");
        final char[] data = value.toCharArray();
        String daBin = "";
        for (final char a : data) {
            // Each hex digit becomes 4 bits. A non-hex character throws NumberFormatException.
            daBin += String.format("%04d", Integer.valueOf(Integer.toBinaryString(Integer.parseInt(String.valueOf(a),
                    16))));
        }
        final int sign = daBin.substring(0, 1).equals("0") ? 1 : -1;
        final int exp = Integer.parseInt(daBin.substring(1, 5), 2);// Zweierpotenz
        int fraction = Integer.parseInt(daBin.substring(5, daBin.length()), 2);// Mantisse
        if (sign < 0) {// negative Mantisse im Zweierkomplement
            // This turns the 11-bit two's-complement mantissa negative. For example, 0x7FF becomes
            // -1.
            fraction -= 0x800;
        }
        final double floatValue = fraction * 0.01 * Math.pow(2, exp);// DPT9 Formel, Berechnung des Floatwertes

        return floatValue;
    }

    // * HEX erzeugen *//
    public static String encodeFloat(final double value) {// Wert: 20.00f
        int sign = 0;
        double floatValue = value * 100.;// Floatwert *100
        if (value < 0.) {// Bei negativem Wert
            sign = 0x8000;// Vorzeichenbit
            floatValue = -floatValue;// Positiver Floatwert
        }
        final int max = sign != 0 ? 0x800 : 0x7FF;// max 2048 bei negativ, 2047 bei positiv
        // Rounded to whole hundredths, so 0.29 (28.999... after * 100) gives 29 and 20.009 gives 2001.
        final int fl2 = (int) Math.round(floatValue);// konvertieren und Laenge auf Int reduzieren
        if (fl2 == 0) {// a negative value that rounds to 0 is plain 0, not the sign bit alone (-20.48)
            sign = 0;
        }
        // Uses the smallest exponent that fits. Shifted-out bits are dropped, not rounded. If no
        // exponent fits, only the sign bit is returned.
        for (int exp = 0; exp < 0x10; exp += 1) {// Exponent, max 4 Bit
            final int mask = max << exp;// in feste Bitlaenge
            if (fl2 <= (mask)) {
                // creates the 11 bit
                final int mantissa;
                if (sign != 0) {// Vorzeichenerweiterung beachten
                    mantissa = ((fl2 >> exp) ^ 0xFFFFFFFF) + 1;// Faktor max Mantisse 2048
                } else {
                    mantissa = fl2 >> exp;// Faktor max Mantisse 2047
                }
                sign = mantissa & 0x7FF | (exp << 11) | sign;// Zusammenbau des 16 Bit
                break;
            }
        }
        String hexValue = Integer.toHexString(sign & 0xffff);
        while (hexValue.length() < 4) {
            hexValue = "0" + hexValue;
        }
        return hexValue.length() > 4 ? hexValue.substring(hexValue.length() - 4, hexValue.length()) : hexValue;
    }
}
