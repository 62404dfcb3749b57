package knx.model;

/**
 * Binds a group address and a datapoint type to a value to write. owner stays null until setOwner
 * is called.
 */
public class ObjectBinding
{
    private GatewayInfo owner;
    private boolean read;
    private String groupAddress;
    private DatapointType datapointType;
    private String writeValue;

    /**
     * read chooses between the component's read and write address. The address and the type are
     * both resolved with the same contextKey.
     */
    public ObjectBinding(ComponentConfig component, boolean read, String contextKey, String writeValue)
    {
        this.read = read;
        if (read)
        {
            groupAddress = component.getDefaultValue(contextKey);
        }
        else
        {
            groupAddress = component.getFallbackValue(contextKey);
        }
        datapointType = component.findDatapointType(contextKey);
        this.writeValue = writeValue;
    }

    /**
     * Always marks the binding as a write.
     */
    public ObjectBinding(String groupAddress, DatapointType type, String writeValue)
    {
        this.read = false;
        this.groupAddress = groupAddress;
        this.datapointType = type;
        this.writeValue = writeValue;
    }

    public void setOwner(GatewayInfo owner)
    {
        this.owner = owner;
    }

    public boolean isRead()
    {
        return read;
    }

    public String getGroupAddress()
    {
        return groupAddress;
    }

    public DatapointType getDatapointType()
    {
        return datapointType;
    }

    public String getWriteValue()
    {
        return writeValue;
    }

    public GatewayInfo getOwner()
    {
        return owner;
    }
}
