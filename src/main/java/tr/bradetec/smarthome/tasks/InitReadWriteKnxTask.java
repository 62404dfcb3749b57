package tr.bradetec.smarthome.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.knx.KnxCommListener;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxMessage;

/**
 * Groups read and write items by gateway id and starts one worker thread per gateway. The
 * background result is always true once the workers are started.
 */
public class InitReadWriteKnxTask extends AsyncTask<Void, Void, Boolean>{

	private static final PrefixedLogger LOG = new PrefixedLogger("InitReadWriteKnxTask");

	private Context context = null;
	private List<GatewayInfo> addresses = null;
	private KnxCommListener connectionInfo = null;
	private List<ReadItem> readItems = null;
	private List<ObjectBinding> writeItems = null;
	private List<KnxMessage> commands = null;
	private int delayMs = 0;
	private boolean cancelled = false;
	private List<AddressWorker> workers = new ArrayList<AddressWorker>();

	public InitReadWriteKnxTask(final Context ctx, final List<GatewayInfo> addrs){
		this.context = ctx;
		this.addresses = addrs;
	}

	protected Boolean startWorkers(Void... params) {

		// With no gateways given, one gateway per distinct id is collected from the items, write
		// items first. The first item seen for an id decides which GatewayInfo is used.
		if (addresses == null){

			addresses = new ArrayList<GatewayInfo>();

			final List<Integer> seenIds = new ArrayList<Integer>();

			if (writeItems != null){
				for (ObjectBinding obj : writeItems) {

					final GatewayInfo owner = obj.getOwner();

					// Items without an owner are skipped here and never reach any worker.
					if (owner != null && !seenIds.contains(owner.getId())){
						addresses.add(owner);
						seenIds.add(owner.getId());
					}

				}
			}

			if (readItems != null){
				for (ReadItem readItem : readItems) {

					final GatewayInfo owner = readItem.getLinkInfo();

					if (owner != null && !seenIds.contains(owner.getId())){
						addresses.add(owner);
						seenIds.add(owner.getId());
					}
				}
			}
		}

		for (GatewayInfo address : addresses) {

			AddressWorker w = new AddressWorker();
			w.address = address;

			// Each worker runs on its own plain thread, so doInBackground returns without waiting
			// for any connection, read or write.
			new Thread(w).start();

			workers.add(w);
		}

		return true;

    }

	/**
	 * Sets the shared flag that workers check after their connect delay, and stops any read or
	 * write tasks already created. A worker that has not yet created its tasks is stopped only by
	 * the flag.
	 */
	public void cancelWorkers(){

        this.cancelled = true;

        for (AddressWorker worker : this.workers) {
            worker.cancel();
        }
    }

	public void setDelay(int ms){
        this.delayMs = ms;
    }
	
	protected void handleResult(Boolean result) {
        super.onPostExecute(result);
    }
	
	public void setReadItems(List<ReadItem> items){
        this.readItems = items;
    }

    public void setConnectionInfo(KnxCommListener value){
        this.connectionInfo = value;
    }

    public void setWriteItems(List<ObjectBinding> items){
        this.writeItems = items;
    }

    public void setCommands(List<KnxMessage> items){
        this.commands = items;
    }
	
	@Override
	protected Boolean doInBackground(Void... params) {
        return startWorkers(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	/**
	 * Connects to one gateway, then hands it the write items, read items and commands whose owner
	 * id matches that gateway.
	 */
	class AddressWorker implements Runnable{

		public GatewayInfo address = null;
		private WriteKnxTask writeTask = null;
		private ReadKnxTask readTask = null;

		public void cancel(){

			if (writeTask != null){
				writeTask.stop();
			}

			if (readTask != null){
				readTask.stop();
			}
		}

		@Override
		public void run() {

			if (address != null){

				final int linkId = this.address.getId();
				final List<ObjectBinding> witems = new ArrayList<ObjectBinding>();
				final List<ReadItem> ritems = new ArrayList<ReadItem>();
				
				if (writeItems != null){
					for (ObjectBinding obj : writeItems) {

						final GatewayInfo owner = obj.getOwner();

						// Matching is by id alone, so items owned by another GatewayInfo with the same
						// id also go to this worker.
						if (owner != null && owner.getId() == linkId){
							witems.add(obj);
						}

					}
				}

				if (readItems != null){
					for (ReadItem readItem : readItems) {

						final GatewayInfo linkInfo = readItem.getLinkInfo();

						if (linkInfo != null && linkInfo.getId() == linkId){
							ritems.add(readItem);
						}
					}
				}
				
				final KnxCommManager knxMan = KnxCommManager.getInstance();
				knxMan.connect(this.address, connectionInfo, context);
				
				// optional wait after connecting, before reading and writing
				if (delayMs > 0){
					// An interrupted sleep is ignored and the worker carries on.
					try {
						Thread.sleep(delayMs);
					} catch (Exception e) { }
				}

				// Checked only once, after connecting and the optional delay. Once tasks are
				// started, only cancel() stops them.
				if (cancelled){

					return;
				}

				if (witems.size() > 0){

					writeTask = new WriteKnxTask(witems);
					writeTask.execute();
				}

				if (ritems.size() > 0){

					boolean isMini = false;

					// The link type must be non-null here. "MINI_SERVER" makes the read task
					// send all items in one request.
					if (address.getLinkType().equals("MINI_SERVER")){
						isMini = true;
					}

					readTask = new ReadKnxTask(ritems, isMini);
					readTask.execute();
				}

				// Commands go to this worker's gateway synchronously on this thread, after the
				// write and read tasks have been started on their own.
				if (commands != null && commands.size() > 0){
					for (KnxMessage command : commands) {

						knxMan.sendMessage(address, command);
					}
				}
			}
		}
	}
}
