/*
 * Holds one gateway's name, link type, addresses and settings. The settings field is a
 * "key=value;" text carrying sync state, user, password, version and two date entries. Each setter
 * for these rewrites it through KeyValueUtil.putValue and each getter reads it back with getValue.
 * ipAddress and port may likewise hold several values keyed by mode. setSettings replaces the
 * whole text, all of these entries included.
 */
package knx.model;

import java.text.NumberFormat;
import java.util.Locale;

public class GatewayInfo
{
    public static final String gatewayTypes[] = new String[]{"SERIAL", "ROUTER", "MINI_SERVER"};
    private int id;
    private String name;
    private String linkType;
    private String ipAddress;
    private String port;
    private String settings;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stores "1" or "0"; isSynchronized treats only "1" as true.
     */
    public void setSynchronized(boolean yes)
    {
        String kv = yes ? "1" : "0";
        this.settings = KeyValueUtil.putValue(settings, "SYNC", kv);
    }

    public String getName()
    {
        return name;
    }

    public void setLinkType(String linkType)
    {
        this.linkType = linkType;
    }

    public String getLinkType()
    {
        return linkType;
    }

    /**
     * A null mode returns the raw stored text; any other mode returns just the value under that
     * key, or null when it is absent.
     */
    public String getIpAddress(String mode)
    {
        return mode == null ? ipAddress : KeyValueUtil.getValue(ipAddress, mode);
    }

    public String getSettings()
    {
        return settings;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    /**
     * Same rule as getIpAddress, applied to port.
     */
    public String getPort(String mode)
    {
        return mode == null ? port : KeyValueUtil.getValue(port, mode);
    }

    public String getPassword()
    {
        return KeyValueUtil.getValue(settings, "PASS");
    }

    public String getUser()
    {
        return KeyValueUtil.getValue(settings, "USER");
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    /**
     * Gives "" instead of null when no VER entry exists; getKnxerDate and getMobilDate follow the
     * same rule.
     */
    public String getVersion()
    {
        String ver = KeyValueUtil.getValue(settings, "VER");
        if (ver == null)
            ver = "";
        return ver;
    }

    public void setSettings(String settings)
    {
        this.settings = settings;
    }

    /**
     * Keeps the first part, adds a dot, then joins every later part with no separator. It parses
     * in English so the dot is the decimal point whatever the default locale. Example: "1.2.3"
     * becomes "1.23" and so 1.23, and "2" becomes "2." and, once trimmed, 2.0. An empty or
     * unparsable version ends in the catch and gives 0.
     */
    public double getVersionNumber()
    {
        double version = 0;
        try
        {
            String ver = getVersion();
            String[] versions = ver.split("\\.");
            if (versions != null && versions.length > 0)
            {
                ver = "";
                for (int i = 0; i < versions.length; i++)
                {
                    if (i == 0)
                        ver = versions[i] + ".";
                    else
                        ver += versions[i];
                }
                // Drops the dot added after a lone first part, as for a version with no dot.
                if (ver.endsWith("."))
                {
                    ver = ver.substring(0, ver.length() - 1);
                }
            }
            version = NumberFormat.getInstance(Locale.ENGLISH).parse(ver).doubleValue();
        }
        catch (Exception e)
        {
        }
        return version;
    }

    /**
     * A null password is stored as an empty entry, "PASS=;", because putValue turns null into "".
     */
    public void setPassword(String password)
    {
        this.settings = KeyValueUtil.putValue(settings, "PASS", password);
    }

    public void setUser(String user)
    {
        this.settings = KeyValueUtil.putValue(settings, "USER", user);
    }

    public boolean isSynchronized()
    {
        boolean ret = false;
        String resp = KeyValueUtil.getValue(settings, "SYNC");
        if (resp != null && resp.equals("1"))
        {
            ret = true;
        }
        return ret;
    }

    public String getKnxerDate()
    {
        String date = KeyValueUtil.getValue(settings, "KNXER_DATE");
        if (date == null)
            date = "";
        return date;
    }

    public void setVersion(String version)
    {
        this.settings = KeyValueUtil.putValue(settings, "VER", version);
    }

    public String getMobilDate()
    {
        String date = KeyValueUtil.getValue(settings, "MOBIL_DATE");
        if (date == null)
            date = "";
        return date;
    }

    public void setKnxerDate(String knxerDate)
    {
        this.settings = KeyValueUtil.putValue(settings, "KNXER_DATE", knxerDate);
    }

    public void setMobilDate(String mobilDate)
    {
        this.settings = KeyValueUtil.putValue(settings, "MOBIL_DATE", mobilDate);
    }
}
