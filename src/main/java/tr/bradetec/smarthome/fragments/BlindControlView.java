/*
 * Shows one blind device as a name or status label, up and down buttons and a seek bar, and turns
 * user actions into KNX writes. The constructor stores its inputs and calls setup, which inflates
 * the layout, finds the child views and wires the listeners. Each listener builds an ObjectBinding
 * for deviceInfo with one function key ("DIM", "STRSTP" or "UPDOWN"), sets its owner to
 * knxLinkInfo and runs a WriteKnxTask. In read-only mode the buttons are hidden and the name view
 * shows a text label for the percent. Incoming values reach updateValue, which reacts only to the
 * group address stored as the DIM default value.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import knx.model.ComponentConfig;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.tasks.ReadItem;
import tr.bradetec.smarthome.tasks.WriteKnxTask;

public class BlindControlView  extends DeviceView{
	private static final PrefixedLogger LOG = new PrefixedLogger("ViewBlindCtrl");
	
	private ImageButton upButton;
	private ImageButton downButton;
	private TextView nameView;
	private TextView percentView;
	private SeekBar seekBar;

	/**
	 * True only when the device has a non-empty DIM default value; it gates the seek bar, its
	 * writes, the percent text and the DIM read item.
	 */
	private boolean dimEnabled = true;
	private boolean readOnly =false; 
	private int percent = 0;
	private Context context;

	public BlindControlView(Context context, ComponentConfig deviceInfo, boolean readOnly, int percent)
	{
		super(context);
		
		this.context = context;
		this.deviceInfo = deviceInfo;
		String dim = deviceInfo.getDefaultValue("DIM");
		this.dimEnabled= dim != null && !dim.isEmpty();
		this.readOnly = readOnly;
		this.percent = percent;
		
		// setup reads deviceInfo, readOnly and percent, so all of them must be assigned before
		// this call.
		setup();
	}
	
	private void setup()
	{
		inflate(context, R.layout._device_blind, this);

		nameView = (TextView) findViewById(R.id.tvDeviceName);
		downButton = (ImageButton) findViewById(R.id.btnBlindDown);
		upButton = (ImageButton) findViewById(R.id.btnBlindUp);
		seekBar = (SeekBar)findViewById(R.id.seekBlind);
		percentView = (TextView) findViewById(R.id.txtPercent);
		
		
		if (readOnly){
			percentView.setVisibility(View.GONE);
			downButton.setVisibility(View.GONE);
			upButton.setVisibility(View.GONE);
			// The seek bar listener is attached further down, so this setProgress does not reach
			// onProgressChanged; updateLabel is called directly to show the first label.
			seekBar.setProgress(percent);
			updateLabel();
		}
		else{
			nameView.setText(deviceInfo.getDataPoint());
			seekBar.setVisibility(dimEnabled ? View.VISIBLE : View.GONE);
			percentView.setVisibility(dimEnabled ? View.VISIBLE : View.GONE);
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Writes only once the drag ends and sends the final position as a decimal string,
				// e.g. progress 40 sends "40".
				if (!readOnly && dimEnabled){
					String val = "" + seekBar.getProgress();
					ObjectBinding send = new ObjectBinding(deviceInfo, false, "DIM", val);
					send.setOwner(knxLinkInfo);
					new WriteKnxTask(send).execute();
					LOG.info("seekbar onstoptouch");
				 }
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only read-only views track progress in the label; editable views keep the data
				// point name in that view.
				if (readOnly)
				{
					percent = progress;
					updateLabel();
				}
			}
		});
		
		
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ObjectBinding ctrl = new ObjectBinding(deviceInfo, false, "STRSTP", "stop");
				ctrl.setOwner(knxLinkInfo);
				new WriteKnxTask(ctrl).execute();
				LOG.info("up click");
			}
		});

		// A long press vibrates for 100 ms and writes UPDOWN with "up"; returning true consumes
		// the press, so the short-click handler does not run as well.
		upButton.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    		vib.vibrate(100);
		    	ObjectBinding ctrl = new ObjectBinding(deviceInfo, false, "UPDOWN", "up");
				ctrl.setOwner(knxLinkInfo);
				new WriteKnxTask(ctrl).execute();
				LOG.info("up long click");
		        return true;
		    }
		});	
		
		downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ObjectBinding ctrl = new ObjectBinding(deviceInfo, false, "STRSTP", "start");
				ctrl.setOwner(knxLinkInfo);
				new WriteKnxTask(ctrl).execute();
				LOG.info("down click");
			}
		});

		// Same as the up long press, but with a 150 ms vibration and the value "down".
		downButton.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    		vib.vibrate(150);
		    	ObjectBinding ctrl = new ObjectBinding(deviceInfo, false, "UPDOWN", "down");
				ctrl.setOwner(knxLinkInfo);
				new WriteKnxTask(ctrl).execute();
				LOG.info("down long click");
		        return true;
		    }
		});	
	}
	
	/**
	 * Maps percent to text: 100 and 0 get their fixed strings, and any other value fills the
	 * formatted string, e.g. 35 is passed as the format argument.
	 */
	private void updateLabel()
	{
		String label = "";
		if(percent==100)
			label = context.getString(R.string.shuttersTotallyClosed);
		else if(percent == 0)
			label = context.getString(R.string.shuttersTotallyOpened);
		else 
			label = context.getString(R.string.shuttersClosedWithPercent, percent);
		
		nameView.setText(label);
	}
	
	@Override
	public void refresh()
	{
		// Re-applies the visibility rules from setup; in read-only mode the seek bar's visibility
		// is left as it is.
		if (readOnly){
			percentView.setVisibility(View.GONE);
			downButton.setVisibility(View.GONE);
			upButton.setVisibility(View.GONE);
		}
		else{
			seekBar.setVisibility(dimEnabled ? View.VISIBLE : View.GONE);
			percentView.setVisibility(dimEnabled ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void updateValue(String value, String groupAddress, boolean isHex)
	{
		if (value != null)
		{
			String dimAddress = deviceInfo.getDefaultValue("DIM");
			
			// The DIM default value doubles as the group address whose updates move the slider;
			// updates for any other address are ignored.
			if (dimAddress != null && dimAddress.equals(groupAddress)){
				// Decimal values may carry a " %" suffix, so "42 %" becomes 42; text that is still
				// not an integer after that makes parseInt throw NumberFormatException.
				int perc;
				if (isHex){ 
					// Hex values are a byte from 0 to 255 scaled to 0 to 100, e.g. "80" is 128,
					// and 128 / 2.55 truncates to 50, while "FF" gives 100.
					perc = Integer.parseInt(value, 16);
					perc = (int) (perc /2.55);
				}
				else 
					perc = Integer.parseInt(value.replace(" %",""));
				
				setProgressAsync(seekBar,perc);
				setTextAsync(percentView, "% " + perc);
			}
		}
	}

	@Override
	public List<ReadItem> getKnxReadItems()
	{
		// Returns null rather than an empty list when there is no DIM function, so callers must
		// check for null.
		if (!dimEnabled)
			return null;
		
		List<ReadItem> items = new ArrayList<ReadItem>();
		items.add(new ReadItem(this, "DIM"));
		return items;
	}

	@Override
	public String getValueForAlarm() {
		// Prefixes the slider position with "<", e.g. "<60", and returns an empty string when
		// there is no DIM function.
		return dimEnabled ? "<" + seekBar.getProgress() : "";
	}

	@Override
	public String getValueForScenario() {
		return dimEnabled ? "" + seekBar.getProgress() : "";
	}
}
