package knx.model;

/**
 * A title and description with an on/off switch; enabled is false until setEnabled is called.
 */
public class StatusFlags
{
    private boolean enabled;
    private String title;
    private String description;

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getTitle()
    {
        return title;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
