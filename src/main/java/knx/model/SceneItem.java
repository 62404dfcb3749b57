/*
 * Holds a scene's id, order, name, path and integer type, with a validity check on type and path.
 */
package knx.model;

public class SceneItem
{
    private int id;
    private int order;
    private String name;
    private String path;
    private int type;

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

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getPath()
    {
        return path;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Valid only with a positive type and a non-empty path, and the name is not checked. Example:
     * type 0 or path "" gives false.
     */
    public boolean isValid()
    {
        return type > 0 && path != null && !path.isEmpty();
    }

    /**
     * Returns the name directly, so a scene with no name yields null rather than text.
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
