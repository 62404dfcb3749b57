/*
 * Holds an object's id, name, group address, datapoint code, unit, format, count, icon and order
 * as plain fields with getters and setters. Nothing is checked or derived.
 */
package knx.model;

public class ObjectDetails
{
    private int id;
    private String name;
    private String groupAddress;
    private String datapoint;
    private String unit;
    private String format;
    /**
     * count and order stay 0 until set.
     */
    private int count;
    private String icon;
    private int order;

    public int getId()
    {
        return id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setGroupAddress(String groupAddress)
    {
        this.groupAddress = groupAddress;
    }

    public String getGroupAddress()
    {
        return groupAddress;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * Stores the code text as given, with no check against DatapointType, so getDatapoint may
     * return a code that DatapointType.fromCode would reject.
     */
    public void setDatapoint(String code)
    {
        datapoint = code;
    }

    public String getDatapoint()
    {
        return datapoint;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getFormat()
    {
        return format;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public int getCount()
    {
        return count;
    }

    public String getIcon()
    {
        return icon;
    }

    public int getOrder()
    {
        return order;
    }

}
