/*
 * Sends each ObjectBinding as a command through the shared KnxCommManager, one after another on a
 * background thread, and logs null or failed responses instead of returning them.
 */
package tr.bradetec.smarthome.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import knx.model.ObjectBinding;
import knx.model.StatusFlags;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.knx.KnxCommManager;

public class WriteKnxTask extends AsyncTask<Void, Void, Void>{
	private static final PrefixedLogger LOG = new PrefixedLogger("WriteKnxTask");
	private List<ObjectBinding> writeItems = new ArrayList<ObjectBinding>();
	private boolean stopped = false;
	
	/**
	 * Adds to the list created with the field, whereas the list constructor replaces that list
	 * with the caller's own.
	 */
	public WriteKnxTask(ObjectBinding vWriteItem){
		writeItems.add(vWriteItem);
	}
	
	public WriteKnxTask(List<ObjectBinding> writeItems){
        this.writeItems = writeItems;
	}
	
	protected Void writeValues(Void... params){

         KnxCommManager knxMan = KnxCommManager.getInstance();

         if (knxMan != null){
             for (ObjectBinding wobj : writeItems) {

                 // The flag is checked before each send, so stop lets the current command finish
                 // and drops the rest.
                 if (stopped){

                     return null;
                 }

                 StatusFlags resp = knxMan.sendCommand(wobj);

                 // A null response skips to the next item; no retry is made.
                 if (resp == null){

                     LOG.error("write response is null");
                     continue;
                 }

                 // A failed status without an error text is not logged.
                 if (!resp.isSuccess() && resp.getError() != null){

                     LOG.error("write ex: "+ resp.getError());
                     continue;
                 }
             }
         }
         else{
             LOG.error("knxMan is null in write");
         }

         return null;
	}
	
	public void stop(){
		this.stopped = true;
	}
	
	/**
	 * Only forwards to AsyncTask's own onPostExecute; no result is reported.
	 */
	protected void onWriteDone(Void result) {
        super.onPostExecute(result);
    }
	
	protected void updateProgress(Void... params) {
        super.onProgressUpdate(params);
    }
	
	@Override
	protected Void doInBackground(final Void... params) {
        return writeValues(params);
    }

	@Override
	protected void onPostExecute(final Void result) {
        onWriteDone(result);
    }

	@Override
	protected void onProgressUpdate(final Void... params) {
        updateProgress(params);
    }

}
