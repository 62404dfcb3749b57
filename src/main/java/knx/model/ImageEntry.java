/*
 * Holds an image with its name, origin, type, state, raw bytes and a "key=value;" properties text,
 * plus its reference id and attached items.
 */
package knx.model;

import java.util.List;

public class ImageEntry
{
    public int id;
    public String name;
    public int originX;
    public int originY;
    public int type = 1;
    public int state = 0; // 1 = active
    public byte[] data = null;
    public String properties = null;
    public String template = null;
    public ImageRef imageRef = new ImageRef();
    public List<FloorPlanItem> objects=null;

    public boolean isActive()
    {
        return state==1;
    }

    /**
     * Always starts from a fresh ImageRef, so refId stays 0 unless properties has IMG_REF_ID with
     * a whole number. A missing key or text such as "a1" is caught and also leaves 0.
     */
    public void parseImageRef()
    {
        imageRef = new ImageRef();
        if (properties!=null) {
            String object_id = KeyValueUtil.getValue(properties,"IMG_REF_ID");
            try{
                imageRef.refId=Integer.parseInt(object_id);
            } catch (Exception e) {
            }
        }
    }

    public class ImageRef {
        public int refId=0;
    }

}
