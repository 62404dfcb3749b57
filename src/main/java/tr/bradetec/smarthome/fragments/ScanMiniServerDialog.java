/*
 * Finds mini servers on the local network by UDP broadcast and lets the user pick one.
 * DiscoveryTask sends a discovery request to the global broadcast address and to each active
 * interface's broadcast address. It then collects replies on a background thread and hands each
 * new sender to the UI thread, which adds it as a radio button. toggleScan starts or cancels the
 * task and flips the scanning flag, which updateStatus turns into status text, button label and
 * progress bar. OK passes the chosen address to the host DwlDbActivity through setMiniServerIp,
 * and OK, Cancel and dismissal all cancel the running task.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import tr.bradetec.smarthome.DwlDbActivity;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import knx.model.KeyValueUtil;

public class ScanMiniServerDialog extends DialogFragment {

	private final PrefixedLogger log = new PrefixedLogger("DialogScanMiniServerFragment");
	private DwlDbActivity activity = null;
	private RadioGroup radioGroup;
	private TextView statusText;
	private Button startStopButton, okButton, cancelButton;
	private LinearLayout resultLayout;
	private FrameLayout discoveredLayout;
	private ProgressBar progressBar;
    /**
     * True while a scan is meant to run; toggleScan flips it, and onScanFinished clears it when
     * the task ends on its own.
     */
    private boolean scanning = false;
    /**
     * Holds only the most recently started task; toggleScan and dismissal cancel it.
     */
    private DiscoveryTask discoveryTask = null;
    private boolean autoStart = false;

	/**
	 * autoStart lives in a field, not the arguments Bundle, so it exists only on the instance built
	 * here. activity is taken again from the host whenever the dialog is built.
	 */
	public static ScanMiniServerDialog newInstance(DwlDbActivity activity, boolean autoStart) {
        ScanMiniServerDialog frag = new ScanMiniServerDialog();
        frag.activity = activity;
        frag.autoStart = autoStart;
		Bundle args = new Bundle();
        frag.setArguments(args);

        return frag;
    }

	public class DiscoveryTask extends AsyncTask<Void, String, Void> {

		/**
		 * Runs on the worker thread through doInBackground. The receive loop below ends only on a
		 * receive timeout or an exception, and both paths close the socket.
		 */
		protected Void scan(Void... args) {
            List<String> respHosts = new ArrayList<>();
            DatagramSocket udpSocket = null;
            try {
                // Every request, global or per interface, goes to this one port.
                final int PORT = 9998;

                String ip = "";
                udpSocket = new DatagramSocket();
                udpSocket.setBroadcast(true);
                String req = "DISCOVER_BRADETEC_MINI_SERVER";
                byte[] outData = req.getBytes();

                String defaultBroadcast = "255.255.255.255";
                //Default broadcast adresine yollama
                try {
                    InetAddress defaultBroadcastAddr = InetAddress.getByName(defaultBroadcast);
                    DatagramPacket defaultBroadcastPacket = new DatagramPacket(outData, outData.length, defaultBroadcastAddr, PORT);
                    // A send failure here is swallowed, so the per-interface broadcasts below
                    // still go out.
                    udpSocket.send(defaultBroadcastPacket);
                    log.debug("Paket varsayılan " + defaultBroadcast + " adresine gönderiliyor...");
                } catch (IOException e) {
                }

                // Bütün ağ bağdaştırıcılarının braodcast adresine yollama
                Enumeration<NetworkInterface> enumInterfaceList = NetworkInterface.getNetworkInterfaces();
                while (enumInterfaceList.hasMoreElements()) {
                    NetworkInterface iface = enumInterfaceList.nextElement();
                    if (iface.isLoopback() || !iface.isUp())
                        continue;

                    Iterator<InterfaceAddress> it = iface.getInterfaceAddresses().iterator();
                    while (it.hasNext()) {
                        InterfaceAddress interfaceAddress = it.next();
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // IPv6 addresses have no broadcast address and return null, so requests go
                        // only to IPv4 broadcast addresses.
                        if (broadcast == null)
                            continue;

                        try {
                            DatagramPacket sendPacket = new DatagramPacket(outData, outData.length, broadcast, PORT);
                            // A send failure on one address is swallowed, so the remaining
                            // addresses are still tried.
                            udpSocket.send(sendPacket);
                        } catch (Exception e) {
                        }

                        String name = iface.getDisplayName();
                        // The display name is re-decoded only for the log line below and has no
                        // effect on the scan.
                        name = new String(name.getBytes("ISO-8859-1"), "ISO-8859-9");
                        log.debug("----------- " + name + " ----------");
                        log.debug("Paket " + broadcast.getHostAddress() + " adresine gönderiliyor...");
                    }
                }
                log.debug("Paket tüm ağ bağdaştırıcılarına yollandı. Cevap bekleniyor...");

                while (true) {
                    // Datagrams longer than 1000 bytes are cut to the buffer.
                    byte[] inData = new byte[1000];
                    DatagramPacket inPacket = new DatagramPacket(inData, inData.length);
                    //Uzun süre cevap gelmezse çık
                    udpSocket.setSoTimeout(10000);
                    // The 10-second limit set just above is cleared after each packet and set
                    // again before the next wait, so the window restarts with every reply: replies
                    // at 2 s and 7 s end the scan at about 17 s.
                    try {
                        udpSocket.receive(inPacket);
                    } catch (SocketTimeoutException e) {
                        if (respHosts.isEmpty()) {
                            log.debug("Cevap gelmedi!");
                        }
                        udpSocket.close();
                        break;
                    }

                    //Receive işlemi bloklayan bir işlem
                    //Timeout sıfırlama"
                    udpSocket.setSoTimeout(0);

                    // The whole 1000-byte buffer is decoded and trimmed. trim also drops the zero
                    // bytes left after a shorter reply, so endsWith can match the closing tag.
                    String data = new String(inPacket.getData()).trim();
                    if (data.startsWith("<discovery>") && data.endsWith("</discovery>")) {
                        ip = inPacket.getAddress().getHostAddress();
                        // Replies are de-duplicated by sender address, so a server reached through
                        // both the global and an interface broadcast appears once.
                        if (!respHosts.contains(ip)) {
                            respHosts.add(ip);
                            String name = KeyValueUtil.extractValue(data, "<name>", "</name>");
                            // A name adds " - name" to the published text, which the OK handler
                            // cuts off at that separator. publishProgress delivers nothing once
                            // the task has been cancelled.
                            if (name != null && !name.isEmpty())
                                ip += " - " + name;
                            publishProgress(ip);
                        }

                        log.debug("*** Mini sunucu bulundu! IP:" + ip);
                        log.debug("Tekrar cevap bekleniyor...");
                    }
                }

            } catch (Exception e) {
                // Any other failure ends the scan and closes the socket; entries already published
                // stay in the list.
                log.error("general exception " + e.getMessage());
                if (udpSocket != null)
                    udpSocket.close();
            }
            log.info("Tarama tamamlandı.");
            return null;
        }

        protected void onScanFinished(Void result) {
            // Reached only from onPostExecute. A task stopped by cancel gets onCancelled instead,
            // and in that case toggleScan has already set the flag itself.
            scanning = false;
            updateStatus(false);
        }

        protected void addDiscoveredDevice(String... values) {
            super.onProgressUpdate(values);

            // Each publishProgress call carries one entry: the address, possibly followed by the
            // name.
            String ip = values[0];
            final RadioButton radioButton = new RadioButton(
                    getActivity());
            radioButton.setTextColor(getResources().getColor(R.color.black));
            radioButton.setText(ip);
            // The tag holds the same text as the label, and the OK handler reads the selection
            // from the tag.
            radioButton.setTag(ip);
            // RadioGroup gives a generated id to a child that has none when the child is added, so
            // the check below must come after addView.
            radioGroup.addView(radioButton);

            // Ilk buton varsayilan secim olarak sec
            if (radioGroup.getChildCount() == 1) {
                // Only the first entry is selected automatically, so later results do not move the
                // user's choice.
                radioGroup.check(radioButton.getId());
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            return scan(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onScanFinished(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Results from an earlier scan are cleared on the UI thread before the new scan
            // starts.
            radioGroup.removeAllViews();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            addDiscoveredDevice(values);
        }
    }

    private void toggleScan() {
        // Any earlier task is cancelled first, and a new one starts only when no scan was marked
        // running. From idle this starts a task and shows the stop label. While scanning it only
        // cancels, then shows the found or not-found text with the rescan label.
        if (discoveryTask != null) {
            discoveryTask.cancel(true);
        }
        if (!scanning) {
            discoveryTask = new DiscoveryTask();
            discoveryTask.execute();
        }
        scanning = !scanning;
        updateStatus(false);
    }

    private void updateStatus(boolean start) {
        // Returns before the views exist or once the dialog is detached, which covers a task that
        // finishes after dismissal.
        if (statusText == null || getActivity() == null)
            return;
        if (scanning) {
            statusText.setText(R.string.scanning);
            startStopButton.setText(R.string.actStop);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            // start is true only for the first state set in onCreateDialog, before any scan has
            // run.
            if (start) {
                statusText.setText(R.string.readyToScan);
                startStopButton.setText(R.string.scan);
            } else {
                if (radioGroup.getChildCount() > 0) {
                    statusText.setText(getActivity().getString(R.string.foundMiniServers));
                }
                else
                    statusText.setText(R.string.msgNoMiniserverFound);
                startStopButton.setText(R.string.rescan);
            }
        }
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// An instance recreated after a rotation or restore has no activity from newInstance.
		activity = (DwlDbActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater, inflater iu parent view içinde şişirmek gerekmiyor
        LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(
                R.layout.fragment_dialog_scan_mini_server, null);
		builder.setView(dialogView);

        statusText = (TextView) dialogView.findViewById(R.id.tvStatus);
		startStopButton = (Button) dialogView.findViewById(R.id.btnStartStop);
		startStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleScan();
			}
		});
		discoveredLayout = (FrameLayout) dialogView.findViewById(R.id.flDiscovered);
		resultLayout = (LinearLayout) dialogView.findViewById(R.id.llResult);
        radioGroup = (RadioGroup) dialogView.findViewById(R.id.radiobuttons);
        okButton = (Button) dialogView.findViewById(R.id.btnOk);
		cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.pbScanning);

		updateStatus(true);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                if (discoveryTask != null) {
                    discoveryTask.cancel(true);
                }
                ScanMiniServerDialog.this.dismiss();
            }
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int selectedId = radioGroup.getCheckedRadioButtonId();
				// -1 means nothing is selected; then no address is passed and the dialog just
				// closes.
				if (selectedId != -1) {
					RadioButton selectedRadio = (RadioButton) radioGroup
							.findViewById(selectedId);
					String ipAndTag = selectedRadio.getTag().toString();
					// Taramada IP adres bilgisinden sonra isim bilgisi de gelebiliyor olabilir, kisalt
					String ip = ipAndTag;
					// posSpace > 0 keeps only the text before " - ", so "host - name" becomes
					// "host", and an entry without a name passes unchanged.
					int posSpace = ipAndTag.indexOf(" - ");
					if (posSpace > 0)
						ip = ipAndTag.substring(0, posSpace);
					log.debug("selected id=" + selectedId + " ip:" + ip);
					// activity was set in onCreateDialog, so it is the current host even after
					// recreation.
					activity.setMiniServerIp(ip);
				}
                if (discoveryTask != null) {
                    discoveryTask.cancel(true);
                }
                ScanMiniServerDialog.this.dismiss();
            }
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // autoStart is cleared before starting, so a later rebuild of this instance's dialog does
        // not scan again. The views are already bound here, so toggleScan's status update takes
        // effect.
        if (autoStart) {
            autoStart = false;
            toggleScan();
        }

        return dialog;
	}

    /**
     * A back key dismisses the dialog without its buttons; the scan ends with it, so no result
     * reaches a detached dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (discoveryTask != null) {
            discoveryTask.cancel(true);
        }
        super.onDismiss(dialog);
    }
}
