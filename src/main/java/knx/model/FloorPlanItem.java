/*
 * An item with position, size, properties text and optional links to a component, a location and
 * an image, all as public fields.
 */
package knx.model;

public class FloorPlanItem
{
    public int id;
    public int deviceId = 0;
    public int locationId = 0;
    public int x;
    public int y;
    public int width;
    public int height;
    public String properties = null;

    public ComponentConfig component=null;
    public LocationNode location=null;

    /**
     * Null when properties is null or lacks the key; the border and text colour getters work the
     * same way.
     */
    public String getBackgroundColor()
    {
        return KeyValueUtil.getValue(properties,"BG_COLOR");
    }

    public String getBorderColor()
    {
        return KeyValueUtil.getValue(properties,"BORDER_COLOR");
    }

    public String getTextColor()
    {
        return KeyValueUtil.getValue(properties,"TEXT_COLOR");
    }

    public String label = null;
    public ImageEntry imageEntry = null;
}
