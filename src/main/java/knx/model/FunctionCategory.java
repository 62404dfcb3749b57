/*
 * Holds a category's id, name, order and count, with categoryNames as a fixed name list kept
 * alongside.
 */
package knx.model;

public class FunctionCategory
{
    public static final String categoryNames[] = new String[]{"LOCATIONS", "SCENARIOS", "LIGHTING", "BLINDS", "THERMOSTAT", "INTERCOM", "CAMERAS", "ENERGY_MONITOR", "MULTIMEDIA", "SCHEDULED_TASKS", "ALARMS", "MESSAGES", "OTHERS", "SKETCH"};
    /**
     * id and order have setters only, so this class gives no way to read them back.
     */
    private int id;
    private String name;
    private int order;
    private int count;

    public String getName()
    {
        return name;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getCount()
    {
        return count;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
