/*
 * Reads the values of a list of ReadItems through the shared KnxCommManager on a background
 * thread. In mini-server mode all items go out as read bindings in one sendCommands call.
 * Otherwise each item gets its own sendCommand after a short pause, and its result is pushed back
 * with setValue. stop can be called from another thread to skip the remaining items.
 */
package tr.bradetec.smarthome.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.knx.KnxCommManager;

public class ReadKnxTask extends AsyncTask<Void, Void, List<String>>{
	
	private static final PrefixedLogger LOG = new PrefixedLogger("ReadKnxTask");
	private List<ReadItem> items;
	private boolean stopped = false;
	private boolean miniServer = false; // when set, all items are sent in one request

    public ReadKnxTask(List<ReadItem> items, boolean miniServer){
        this.items = items;
        this.miniServer = miniServer;
    }
	
	protected List<String> readValues(Void... params){

        KnxCommManager knxMan = KnxCommManager.getInstance();

        List<String> rets = new ArrayList<String>();

        // This branch ignores stopped, calls setValue on no item and returns an empty list.
        if (this.miniServer){

            final List<ObjectBinding> toRead = new ArrayList<ObjectBinding>();

            for (ReadItem readitem : items) {

                toRead.add(readitem.toReadBinding());
            }

            knxMan.sendCommands(toRead);
        }
        else{
            for (ReadItem ritem : items) {

                // Skipped items still add null, so the list keeps one entry per item, in order:
                // five items stopped after two give two results, then three nulls.
                if (stopped){

                    rets.add(null);
                    continue;
                }

                if (ritem == null){

                    rets.add(null);
                    continue;
                }

                if (knxMan == null){

                    LOG.error("knxMan in read is null");
                    rets.add(null);
                    continue;
                }

                // The pause before each request is 50 ms on the home network and 100 ms otherwise;
                // an interrupt just cuts it short.
                try {
                    if(SmartHomeUtils.isOnHomeNetwork()){
                        Thread.sleep(50);
                    }
                    else{
                        Thread.sleep(100);
                    }
                } catch (Exception e) { }

                final StatusFlags result = knxMan.sendCommand(ritem.toReadBinding());

                // A missing or failed status counts as no value. The item still gets setValue
                // with a null value.
                if (result != null && result.isSuccess()){

                    final String res = result.getValue();

                    //result null checked above
                    rets.add(res);

                    ritem.setValue(res, ritem.getReadAddress(), false);
                }
                else{

                    rets.add(null);
                    ritem.setValue(null, ritem.getReadAddress(), false);
                }
            }

        }

		return rets;
	}
	
	public void stop(){
		this.stopped = true;
	}
	
	/**
	 * Empty, so the collected list is not used further here; values reach views only through
	 * setValue.
	 */
	protected void onReadDone(List<String> result) {
	    
	}
	
	protected void updateProgress(Void... params) {
        super.onProgressUpdate(params);
    }
	
	@Override
	protected List<String> doInBackground(Void... params) {
        return readValues(params);
    }

    @Override
    protected void onPostExecute(List<String> result) {
        onReadDone(result);
    }

    @Override
    protected void onProgressUpdate(Void... params) {
        updateProgress(params);
    }
}
