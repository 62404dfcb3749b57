/*
 * Holds a slot's row and column, a count, a label, an integer kind and the ComponentConfig placed
 * in it. Every field is a plain value with a getter and setter and no checks.
 */
package knx.model;

public class DeviceSlot
{
    private int row;
    private int column;
    private int count;
    private String label;
    private int kind;
    /**
     * setConfig stores the reference itself, so later changes to that ComponentConfig object are
     * seen through getConfig.
     */
    private ComponentConfig config;


    public int getRow()
    {
        return row;
    }

    public void setConfig(ComponentConfig config)
    {
        this.config = config;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setRow(int row)
    {
        this.row = row;
    }

    public int getColumn()
    {
        return column;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getLabel()
    {
        return label;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return kind;
    }

    public ComponentConfig getConfig()
    {
        return config;
    }
}
