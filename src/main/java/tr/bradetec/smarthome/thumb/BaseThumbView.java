/*
 * Abstract base for the floor-plan thumbnail tiles. Subclasses inflate a layout into this
 * LinearLayout, receive bus values through onKnxUpdate and list the values to fetch through
 * getKnxReadItems. The helpers look up views by fixed ids in that layout and do nothing when an id
 * is absent. Visibility, text, loading and warning changes are posted to a main-looper Handler, so
 * subclasses may call them from background threads. The posts run in the order they were made.
 */
package tr.bradetec.smarthome.thumb;

import knx.model.FloorPlanItem;
import knx.model.GatewayInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;

public abstract class BaseThumbView extends LinearLayout {

    protected GatewayInfo knxLinkInfo;

    public FloorPlanItem item;

    /**
     * Starts true and changes only inside the runnable that setLoading posts, so it follows the
     * spinner state as seen on the main thread.
     */
    protected boolean loading = true;
    private int mode = 0;

    private Handler handler = new Handler(Looper.getMainLooper());

    public BaseThumbView(Context context) {
        super(context);
    }

    public void setMainLayoutSize(int w, int h){
        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutMain);
        if (layout != null){
            layout.setLayoutParams(new LayoutParams(w, h));
        }
    }

    protected void setViewVisibility(final View view, final int visibility){
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    protected void setTextAsync(final TextView textView, final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    public abstract void onKnxUpdate(String data, String groupAddress, boolean hex);

    /**
     * Showing the spinner first hides the warning. setWarning(false) does not call back here, so
     * the two methods never recurse into each other. The fade-out over 1000 ms leaves the view in
     * the layout at alpha 0, which is why showing it again sets alpha back to 1.
     */
    protected void setLoading(final boolean loading){
        if (loading)
            setWarning(false);
        final View loadingView = findViewById(R.id.pbLoading);
        if (loadingView != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseThumbView.this.loading = loading;
                    if (loading){
                        loadingView.setAlpha(1);
                    }else{
                        loadingView.animate().alpha(0).setDuration(1000);
                    }
                }
            });
        }
    }

    /**
     * A shown warning clears the spinner first, then fades the icon in from alpha 0 over 1500 ms.
     * Clearing the warning removes the icon from layout with GONE rather than fading it.
     */
    protected void setWarning(final boolean warning){
        if (warning)
            setLoading(false);
        final View warningView = findViewById(R.id.imgWarning);
        if (warningView != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (warning){
                        warningView.setAlpha(0);
                        warningView.setVisibility(VISIBLE);
                        warningView.animate().alpha(1).setDuration(1500);
                    }else{
                        warningView.setVisibility(GONE);
                    }
                }
            });
        }
    }


    public abstract List<ReadItem> getKnxReadItems();

    /**
     * Unlike the other helpers, this sets the color directly instead of posting, so it has to be
     * called on the UI thread.
     */
    public void setTextColor(int color){
        final TextView t =  (TextView)findViewById(R.id.tvDeviceName);
        if (t != null){
            t.setTextColor(color);
        }
    }
}
