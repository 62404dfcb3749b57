package knx.model;

/**
 * Binds a value and a datapoint type to a name. owner stays null until setOwner is called.
 */
public class ObjectBinding
{
    private GatewayInfo owner;
    private boolean useDefault;
    private String value;
    private DatapointType datapointType;
    private String name;

    /**
     * useDefault chooses between the component's default and fallback value. The value and the
     * type are both resolved with the same contextKey.
     */
    public ObjectBinding(ComponentConfig component, boolean useDefault, String contextKey, String name)
    {
        this.useDefault = useDefault;
        if (useDefault)
        {
            value = component.getDefaultValue(contextKey);
        }
        else
        {
            value = component.getFallbackValue(contextKey);
        }
        datapointType = component.findDatapointType(contextKey);
        this.name = name;
    }

    /**
     * Always marks the binding as not using the default.
     */
    public ObjectBinding(String value, DatapointType type, String name)
    {
        this.useDefault = false;
        this.value = value;
        this.datapointType = type;
        this.name = name;
    }

    public void setOwner(GatewayInfo owner)
    {
        this.owner = owner;
    }

    public boolean isUseDefault()
    {
        return useDefault;
    }

    public String getValue()
    {
        return value;
    }

    public DatapointType getDatapointType()
    {
        return datapointType;
    }

    public String getName()
    {
        return name;
    }

    public GatewayInfo getOwner()
    {
        return owner;
    }
}
