package knx.model;

/**
 * A named location with id, parent id and type. levelNames holds BUILDING, FLOOR, FLAT and
 * ROOM; level starts at -1, not 0.
 */
public class LocationNode
{
    public static final String levelNames[] = new String[]{"BUILDING", "FLOOR", "FLAT", "ROOM"};

    private int id;
    private int parentId;
    private String name;
    private String type;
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

    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
