/*
 * Picks the tile class for a floor-plan item and applies its colors. An item without a component
 * becomes a location tile. An ON_OFF component with a non-empty ONOFF address becomes a light
 * tile, and every other component becomes a summary tile. Each color string from the item replaces
 * its fixed default only if Color.parseColor accepts it.
 */
package tr.bradetec.smarthome.thumb;

import knx.model.ComponentConfig;
import knx.model.FloorPlanItem;
import knx.model.GatewayInfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public class ThumbViewFactory {


    public static BaseThumbView create(final Context context, FloorPlanItem item, GatewayInfo knxLinkInfo){

        BaseThumbView itemView = null;
        ComponentConfig component = item.component;
        if (component != null){
            if (component.getName().equals("ON_OFF")){

                String onOffAddress = component.getDefaultValue("ONOFF");
                if (onOffAddress == null || onOffAddress.isEmpty()) {
                    itemView = new SummaryThumbView(context, item, knxLinkInfo);
                }else{
                    itemView = new LightThumbView(context, item, knxLinkInfo);
                }
            }else {
                itemView = new SummaryThumbView(context, item, knxLinkInfo);
            }
        }else{
            itemView = new LocationThumbView(context, item);
        }


        int backgroundColorValue = Color.parseColor("#8FB6B6B6");
        int borderColorValue = Color.parseColor("#FF969696");
        int textColorValue = Color.parseColor("#FF43ABC9");


        // Each color is tried separately, so a string that parseColor rejects keeps only that
        // color's default and leaves the others as parsed.
        try{
            backgroundColorValue = Color.parseColor(item.getBackgroundColor());
        }catch (Exception ignored){}
        try{
            borderColorValue = Color.parseColor(item.getBorderColor());
        }catch (Exception ignored){}
        try{
            textColorValue = Color.parseColor(item.getTextColor());
        }catch (Exception ignored){}

        final GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(backgroundColorValue);
        border.setStroke(3, borderColorValue);
        border.setCornerRadius(5);
        // setBackground does not exist below API 16, so the older setBackgroundDrawable is used
        // there.
        if (Build.VERSION.SDK_INT < 16) {
            itemView.setBackgroundDrawable(border);
        } else {
            itemView.setBackground(border);
        }

        itemView.setTextColor(textColorValue);
        return itemView;
    }
}
