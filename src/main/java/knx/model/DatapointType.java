/*
 * Maps each supported datapoint code, such as "9.001", to a constant with a readable label.
 * fromCode finds a constant by its code, and toString joins code and label, for example
 * "9.001-TEMP".
 */
package knx.model;

public enum DatapointType
{
    SWITCH("1.001", "SWITCH"),
    INC_DEC("1.007", "INCREASE_DECREASE"),
    UP_DOWN("1.008", "UP_DOWN"),
    START_STOP("1.010", "START_STOP"),
    PRIORITY_SWITCH_CLR("2.001", "PRIORITY_SWITCH"),
    SCALE("5.001", "DIMMER"),
    VALUE_1_UCOUNT("5.010", "UCOUNT_VALUE"),
    TEMP("9.001", "TEMP"),
    LUX("9.004", "LUX"),
    CURRENT("9.021", "CURRENT"),
    VOLTAGE("9.020", "VOLTAGE"),
    STRING_ASCII("16.000", "STRING"),
    DATE_TIME("19.001", "DATE_TIME"),
    NONE("0.000", "NO_VALUE");

    private final String code;
    private final String label;

    private DatapointType(String code, String label)
    {
        this.code = code;
        this.label = label;
    }

    /**
     * A linear scan that ignores case. A null or unknown code matches nothing and ends in
     * IllegalArgumentException, which ComponentConfig.findDatapointType turns into null.
     */
    public static DatapointType fromCode(String code)
    {
        for (DatapointType t : DatapointType.values())
        {
            if (t.getCode().equalsIgnoreCase(code))
            {
                return t;
            }
        }
        throw new IllegalArgumentException();
    }

    public String getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return code+"-"+label;
    }
}
