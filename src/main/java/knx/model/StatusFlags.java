package knx.model;

/**
 * An error text and a value with a success switch; success is false until setSuccess is called.
 */
public class StatusFlags
{
    private boolean success;
    private String error;
    private String value;

    public void setError(String error)
    {
        this.error = error;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getError()
    {
        return error;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
