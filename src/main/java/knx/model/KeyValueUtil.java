/*
 * Reads and writes entries in text of the form "key=value;key=value;"; a value is found only when
 * a ";" follows it.
 */
package knx.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyValueUtil
{
    public static String getValue(String kvText, String key)
    {
        if (kvText == null || key == null)
        {
            return null;
        }
        return extractValue(kvText, key + "=", ";");
    }

    public static String extractValue(String text, String startTag, String endTag)
    {
        String value = null;
        if (text != null && startTag != null && endTag != null)
        {
            // Both tags are quoted so that characters such as "." match literally, and the lazy
            // group stops at the first end tag after each start.
            Pattern pattern = Pattern.compile(Pattern.quote(startTag) + "(.*?)" + Pattern.quote(endTag));
            Matcher matcher = pattern.matcher(text);
            // The loop keeps the last match, so "A=1;A=2;" gives "2" for key A.
            while (matcher.find())
            {
                value = matcher.group(1);
            }
        }
        return value;
    }

    public static String putValue(String kvText, String key, String value)
    {
        String newText = "";
        if (value == null)
            value = "";
        if (kvText != null && !kvText.isEmpty())
        {
            // the key at the start or right after a ";", not the tail of a longer key
            int index = (";" + kvText).indexOf(";" + key + "=");
            if (index != -1)
            {
                // index is also the key's start in kvText, since the added ";" shifts by one.
                // Example: "A=1;B=2;" with B=5 gives index 4 and next ";" at 7, so the result is
                // "A=1;B=5;".
                int index2 = kvText.indexOf(";", index + 1);
                if (index2 != -1)
                {
                    newText = kvText.substring(0, index) + key + "=" + value;
                    newText += kvText.substring(index2);
                    return newText;
                }
            }
            newText = kvText + key + "=" + value + ";";
        }
        else
        {
            newText = key + "=" + value + ";";
        }
        return newText;
    }
}
