/*
 * Holds one component's configuration: a name, a data point, a link id and several text fields
 * that may be "key=value;" lists read through KeyValueUtil. A context key picks one entry from
 * such a list, so one record can carry different values per context, and a null key returns the
 * whole stored text instead. ObjectBinding, in this document, takes a read address from
 * getDefaultValue, a write address from getFallbackValue and the type from findDatapointType, all
 * with the same key. None of this class's methods read the static name arrays.
 */
package knx.model;

public class ComponentConfig
{
    /**
     * Each array reference is final, but the elements themselves can still be reassigned, because
     * Java arrays are mutable.
     */
    public static final String deviceTypeNames[] = new String[]{"DIMMER", "ON_OFF", "BLIND", "MULTIMETER", "THERMOSTAT", "REMOTE_CONTROL", "GENERAL", "PRESENCE"};
    public static final String dimOnOffCommands[] = new String[]{"DIM", "ONOFF"};
    public static final String onOffCommands[] = new String[]{"ONOFF"};
    public static final String stepCommands[] = new String[]{"STRSTP", "UPDOWN", "DIM"};
    public static final String currentVoltageNames[] = new String[]{"I_R", "I_S", "I_T", "V_R", "V_S", "V_T"};
    public static final String temperatureNames[] = new String[]{"TEMP_CURR", "TEMP_BASE", "TEMP_CURR_SP", "MOD_HVAC", "MOD_H_C", "TEMP_CURR_SP_STEP", "TEMP_BASE_STEP", "FAN_MODE", "FAN_STEP", "FAN_PERCENT", "ONOFF"};
    public static final String commandCodes[] = new String[]{"PW", "MT", "MN", "EX", "UP", "DW", "LF", "RG", "VUP", "VDW", "CUP", "CDW", "OK", "NB0", "NB1", "NB2", "NB3", "NB4", "NB5", "NB6", "NB7", "NB8", "NB9"};
    public static final String luxNames[] = new String[]{"LUX_SP", "CURR_LUX", "MODE_PRESENCE", "AUTO_MAN"};
    public static final String dimCommands[] = new String[]{"DIM", "ONOFF"};
    public static final String onOffOnlyCommands[] = new String[]{"ONOFF"};
    public static final String blindCommands[] = new String[]{"STRSTP", "UPDOWN"};
    public static final String currentVoltageNames2[] = new String[]{"I_R", "I_S", "I_T", "V_R", "V_S", "V_T"};
    public static final String temperatureNames2[] = new String[]{"TEMP_CURR", "TEMP_BASE", "TEMP_CURR_SP", "MOD_HVAC", "MOD_H_C", "TEMP_CURR_SP_STEP", "TEMP_BASE_STEP", "FAN_MODE", "FAN_STEP", "FAN_PERCENT", "ONOFF"};
    public static final String onOffPriorityNames[] = new String[]{"ONOFF", "PRIORITY"};
    public static final String plugNames[] = new String[]{"onoff", "plug"};

    private int id;
    private int knxLinkId;
    private String dataPoint;
    private String name;
    private String datapointType;
    private String defaultValue;
    private String fallbackValue;
    private String description;
    private String parameters;
    /**
     * Starts at -1 rather than 0, and none of this class's methods read or write it.
     */
    private int index = -1;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setDataPoint(String dataPoint)
    {
        this.dataPoint = dataPoint;
    }

    public int getKnxLinkId()
    {
        return knxLinkId;
    }

    public void setKnxLinkId(int knxLinkId)
    {
        this.knxLinkId = knxLinkId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDataPoint()
    {
        return dataPoint;
    }

    public void setDatapointType(String datapointType)
    {
        this.datapointType = datapointType;
    }

    public String getName()
    {
        return name;
    }

    /**
     * A null key returns the raw text; otherwise only the value stored under that key comes back,
     * or null if the key is absent or the text is null. Example: defaultValue "R=A;W=B;" with key
     * "W" gives "B".
     */
    public String getDefaultValue(String contextKey)
    {
        if (contextKey == null)
            return defaultValue;
        return KeyValueUtil.getValue(defaultValue, contextKey);
    }

    public String getParameters()
    {
        return parameters;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Same rule as getDefaultValue, applied to fallbackValue.
     */
    public String getFallbackValue(String contextKey)
    {
        if (contextKey == null)
            return fallbackValue;
        return KeyValueUtil.getValue(fallbackValue, contextKey);
    }

    public void setFallbackValue(String fallbackValue)
    {
        this.fallbackValue = fallbackValue;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setParameters(String parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Null when parameters is null, the key is missing, or its value has no closing ";".
     */
    public String getParameter(String parameterKey)
    {
        return KeyValueUtil.getValue(parameters, parameterKey);
    }

    /**
     * Tries the key first and, when that finds nothing (also for a null key), treats the whole
     * stored text as one code. Example: "R=1.001;W=5.001;" with key "W" gives "5.001" and so
     * SCALE; with key "X" the whole text is tried, matches no code, and the result is null.
     */
    public DatapointType findDatapointType(String contextKey)
    {
        String kv = KeyValueUtil.getValue(datapointType, contextKey);
        if (kv == null)
            kv = datapointType;
        DatapointType type = null;
        try
        {
            // fromCode throws for an unknown or null code, and the empty catch turns that into a
            // null return, so callers must check for null.
            type = DatapointType.fromCode(kv);
        }
        catch (IllegalArgumentException e)
        {
        }
        return type;
    }
}
