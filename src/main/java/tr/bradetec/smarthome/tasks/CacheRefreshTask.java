/*
 * onDone is delivered on the UI thread through onPostExecute after the disconnect finishes. A null
 * listener is allowed and is simply skipped.
 */
package tr.bradetec.smarthome.tasks;

import android.os.AsyncTask;

import tr.bradetec.smarthome.knx.KnxCommManager;

/** Runs {@link KnxCommManager#disconnectAll()} in the background, then notifies the listener. **/
public class CacheRefreshTask extends AsyncTask<Void, Boolean, Void> {
	private OnDoneListener listener = null;
	
	public CacheRefreshTask(OnDoneListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		KnxCommManager.getInstance().disconnectAll();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if (listener != null) {
			listener.onDone();
		}
	}
	
	public interface OnDoneListener {
		void onDone();
	}	
	
}
