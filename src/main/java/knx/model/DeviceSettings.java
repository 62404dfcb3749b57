/*
 * Holds a device's channel, group address and priority, plus two "key=value;" texts: settings,
 * read for GA and GA_VAL, and flags, read for on/off switches and a scene id. Each derived getter
 * looks its key up through KeyValueUtil on every call. Nothing is cached, so a new text set
 * through a setter changes the results at once. A missing key falls back to an empty string, false
 * or 0, never null.
 */
package knx.model;

public class DeviceSettings
{
    private int channel;
    private String groupAddress;
    private String settings;
    private String flags;
    private int priority;

    public int getChannel()
    {
        return channel;
    }

    public void setChannel(int channel)
    {
        this.channel = channel;
    }

    public void setGroupAddress(String groupAddress)
    {
        this.groupAddress = groupAddress;
    }

    public String getGroupAddress()
    {
        return groupAddress;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setSettings(String settings)
    {
        this.settings = settings;
    }

    public String getSettings()
    {
        return settings;
    }

    public void setFlags(String flags)
    {
        this.flags = flags;
    }

    public String getFlags()
    {
        return flags;
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * Returns "" rather than null when settings is null or has no GA entry; getGaValue follows the
     * same rule for GA_VAL.
     */
    public String getGaName()
    {
        String gaName = KeyValueUtil.getValue(settings, "GA");
        if (gaName == null)
        {
            gaName = "";
        }
        return gaName;
    }

    public String getGaValue()
    {
        String gaValue = KeyValueUtil.getValue(settings, "GA_VAL");
        if (gaValue == null)
        {
            gaValue = "";
        }
        return gaValue;
    }

    /**
     * True only for the exact text "1" or "true"; "TRUE", "yes" or a missing key all give false.
     * isNotification, isCancelAlarm and isDoor use the same rule for their own keys.
     */
    public boolean isVibration()
    {
        String vibration = KeyValueUtil.getValue(flags, "VIB");
        if (vibration != null)
        {
            if (vibration.equals("1") || vibration.equals("true"))
                return true;
        }
        return false;
    }

    public boolean isNotification()
    {
        String notification = KeyValueUtil.getValue(flags, "NTF");
        if (notification != null)
        {
            if (notification.equals("1") || notification.equals("true"))
                return true;
        }
        return false;
    }

    public boolean isCancelAlarm()
    {
        String ret = KeyValueUtil.getValue(flags, "CN_AL");
        if (ret != null)
        {
            if (ret.equals("1") || ret.equals("true"))
                return true;
        }
        return false;
    }

    public boolean isDoor()
    {
        String ret = KeyValueUtil.getValue(flags, "DOOR");
        if (ret != null)
        {
            if (ret.equals("1") || ret.equals("true"))
                return true;
        }
        return false;
    }

    /**
     * Example: flags "SCE_ID=12;" gives 12, while an absent, empty or non-numeric value such as
     * "x" gives 0. A returned 0 therefore cannot be told apart from a missing id.
     */
    public int getSceneId()
    {
        String sid = KeyValueUtil.getValue(flags, "SCE_ID");
        if (sid == null || sid.isEmpty())
            return 0;
        try
        {
            return Integer.parseInt(sid);
        }
        catch (Exception e)
        {
        }
        return 0;
    }
}
