package knx.model;

/**
 * A named location with id, order and code. levelNames holds BUILDING, FLOOR, FLAT and ROOM; level
 * starts at -1, not 0.
 */
public class LocationNode
{
    public static final String levelNames[] = new String[]{"BUILDING", "FLOOR", "FLAT", "ROOM"};

    private int id;
    private int order;
    private String name;
    private String code;
    private int level=-1;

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

    public String getName()
    {
        return name;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
