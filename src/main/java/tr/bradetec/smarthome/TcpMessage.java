/*
 * Represents one text message framed as '<tcp>' … '</tcp>' with KEY=value pairs, each ended by
 * ';;', using the keys TP, US, PW, DT, FR, TO, MSG, COD, DES and VAL. The string constructor
 * parses a received message into the public fields. The static builders produce request strings,
 * and toString writes the non-empty fields back in a fixed order.
 */
package tr.bradetec.smarthome;

import knx.model.KeyValueUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/*<tcp>TP=LGN;;US=user;;PW=password;;DT=yyMMddHHmmss;;FR=sender;;TO=receiver;;MSG=;;COD=1;;DES=;;VAL=;;</tcp>*/
public class TcpMessage {
    public String type = "";
    public String user = "";
    public String password = "";
    /**
     * Text in yyMMddHHmmss form, as written by stampNow and read by getDate.
     */
    public String date = "";
    public String from = "";
    public String to = "";
    public String message = "";
    public String code = "";
    public String description = "";
    public String value = "";

    public TcpMessage() {

    }

    public TcpMessage(String msg) {
        // Each key's value is read up to the next ';;'; a null result becomes '', so toString and
        // callers can use isEmpty without a null check.
        type = KeyValueUtil.extractValue(msg, "TP=", ";;");
        if (type == null)
            type = "";

        user = KeyValueUtil.extractValue(msg, "US=", ";;");
        if (user == null)
            user = "";

        password = KeyValueUtil.extractValue(msg, "PW=", ";;");
        if (password == null)
            password = "";

        date = KeyValueUtil.extractValue(msg, "DT=", ";;");
        if (date == null)
            date = "";

        from = KeyValueUtil.extractValue(msg, "FR=", ";;");
        if (from == null)
            from = "";

        to = KeyValueUtil.extractValue(msg, "TO=", ";;");
        if (to == null)
            to = "";

        message = KeyValueUtil.extractValue(msg, "MSG=", ";;");
        if (message == null)
            message = "";

        code = KeyValueUtil.extractValue(msg, "COD=", ";;");
        if (code == null)
            code = "";

        description = KeyValueUtil.extractValue(msg, "DES=", ";;");
        if (description == null)
            description = "";

        value = KeyValueUtil.extractValue(msg, "VAL=", ";;");
        if (value == null)
            value = "";
    }

    /**
     * kullanıcı isteği paketi yaratır
     *
     * @return user request
     */
    public static String createUserRequest(String alias) {
        String result = "<tcp>" + "TP=R_UST;;";

        // Without an alias the request is just '<tcp>TP=R_UST;;</tcp>'.
        if (alias != null && !alias.isEmpty())
            result += "US=" + alias + ";;";

        result += "</tcp>";
        return result;
    }

    /**
     * Kullanıcı girişi paketini yaratır
     *
     * @return login request
     */
    public static String createLoginRequest(String user, String password) {
        String result = "<tcp>" + "TP=LGN;;";

        if (user != null && !user.isEmpty())
            result += "US=" + user.replace(";;", "") + ";;";

        if (password != null && !password.isEmpty())
            result += "PW=" + password + ";;";

        result += "</tcp>";
        return result;
    }

    /**
     * user için mesaj yaratır
     *
     * @param from    gönderici
     * @param to      alıcı
     * @param message mesaj
     * @return message request
     */
    public static String createMessageRequest(String from, String to, String message) {
        String result = "<tcp>" + "TP=MSG;;";

        if (from != null && !from.isEmpty())
            result += "FR=" + from.replace(";;", "") + ";;";

        if (to != null && !to.isEmpty())
            result += "TO=" + to.replace(";;", "") + ";;";

        if (message != null && !message.isEmpty())
            result += "MSG=" + message.replace(";;", "  ") + ";;";

        result += "</tcp>";
        return result;
    }

    /**
     * şimdiki zamanla tarihi damgasını güncelle
     */
    public void stampNow() {
        // Two digits each for year, month, day, hour, minute and second, 12 characters in all, in
        // the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Date now = new Date();
        date = sdf.format(now);
    }

    public Date getDate() {
        return SmartHomeUtils.parseDateWithFormat(date, "yyMMddHHmmss");
    }

    @Override
    public String toString() {
        // With an empty type the output starts without TP; otherwise the start is rebuilt with the
        // TP pair, which discards nothing because it is the first append.
        String result = "<tcp>";

        // Keys are written in this fixed order whatever order they arrived in, and empty fields
        // are left out, so a default message prints '<tcp></tcp>'.
        if (type != null && !type.isEmpty())
            result = "<tcp>" + "TP=" + type + ";;";
        if (user != null && !user.isEmpty())
            result += "US=" + user + ";;";
        if (password != null && !password.isEmpty())
            result += "PW=" + password + ";;";
        if (date != null && !date.isEmpty())
            result += "DT=" + date + ";;";
        if (from != null && !from.isEmpty())
            result += "FR=" + from + ";;";
        if (to != null && !to.isEmpty())
            result += "TO=" + to + ";;";
        if (message != null && !message.isEmpty())
            result += "MSG=" + message + ";;";
        if (code != null && !code.isEmpty())
            result += "COD=" + code + ";;";
        if (description != null && !description.isEmpty())
            result += "DES=" + description + ";;";
        if (value != null && !value.isEmpty())
            result += "VAL=" + value + ";;";

        result += "</tcp>";

        return result;
    }
}
