/*
 * Holds one channel's number, label, address, status and unit as plain fields filled through
 * setters. Nothing is checked or derived, so each getter returns exactly what was last set, or 0
 * or null before any set.
 */
package knx.model;

public class ChannelInfo
{
    private int number;
    private String label;
    private String address;
    private String status;
    private String unit;

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }
}
