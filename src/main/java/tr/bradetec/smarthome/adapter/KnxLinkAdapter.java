/*
 * Lists KNX gateway links with their name, local and external address, live connection status,
 * version, a synchronized marker and a clock comparison. getView reads the address fields from
 * each GatewayInfo and asks the shared KnxCommManager for that link's connection to pick the
 * status text and colour. It then parses the two stored timestamps to show both times and how far
 * apart they are. setLinks only swaps the list reference, which getCount and getView read from
 * then on.
 */
package tr.bradetec.smarthome.adapter;

import knx.model.GatewayInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.knx.KnxCommManager;
import tr.bradetec.smarthome.knx.KnxLink;

public class KnxLinkAdapter extends BaseAdapter {

	private static final PrefixedLogger logger = new PrefixedLogger("KnxLinkAdapter");
	private Context context;
	private List<GatewayInfo> links;

	public KnxLinkAdapter(Context context, List<GatewayInfo> links) {
		this.context = context;
		this.links = links;
	}

	public void setLinks(List<GatewayInfo> links) {
		this.links = links;
	}

	@Override
	public int getCount() {
		return links.size();
	}

	@Override
	public Object getItem(int position) {
		return links.get(position);
	}

	@Override
	public long getItemId(int position) {
		return links.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.knx_link_list_item, null);

		TextView tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
		TextView tvConnInfo = (TextView) rowView.findViewById(R.id.tvConnInfo);
		TextView tvStatus = (TextView) rowView.findViewById(R.id.tvStatus);
		TextView tvVersionDesc = (TextView) rowView.findViewById(R.id.tvVersionDesc);
		TextView tvDateDesc = (TextView) rowView.findViewById(R.id.tvDateDesc);
		TextView tvSyncOpen = (TextView) rowView.findViewById(R.id.tvSyncOpen);

		GatewayInfo link = links.get(position);

		String connInfo;

		// Builds "address:port / address:port" with the local pair first and the external pair
		// second. A missing address puts the noValue text in its place, and that side's port is
		// left out.
		if (link.getIpAddress("LOCAL") != null) {
			connInfo = "" + link.getIpAddress("LOCAL");
			connInfo += ":" + link.getPort("LOCAL");
		} else {
			connInfo = "" + context.getString(R.string.noValue);
		}

		if (link.getIpAddress("EXTERNAL") != null) {
			connInfo += " / " + link.getIpAddress("EXTERNAL");
			connInfo += ":" + link.getPort("EXTERNAL");
		} else {
			connInfo += " / " + context.getString(R.string.noValue);
		}

		// White "not established yet" is the default, used when the manager holds no connection
		// for this link. Otherwise a live connection gives "connected" in the success colour and a
		// dead one gives "not connected" in the warning colour.
		String status = context.getString(R.string.notEstablishedYet);
		tvStatus.setTextColor(context.getResources().getColor(R.color.white));

		KnxCommManager commManager = KnxCommManager.getInstance();
		KnxLink comm = commManager.getLink(link);

		if (comm != null) {
			if (comm.isAlive()) {
				status = context.getString(R.string.connected);
				tvStatus.setTextColor(context.getResources().getColor(R.color.success));
			} else {
				status = context.getString(R.string.notConnected);
				tvStatus.setTextColor(context.getResources().getColor(R.color.warning));
			}
		}

		tvDescription.setText(link.getName());
		tvConnInfo.setText(connInfo);
		tvStatus.setText(status);

		String linkVersion = link.getVersion();

		// The version and sync labels are only ever switched to visible here. When their condition
		// fails, they keep the layout's visibility.
		if (linkVersion != null && !linkVersion.isEmpty()) {
			tvVersionDesc.setText("Version: " + linkVersion);
			tvVersionDesc.setVisibility(View.VISIBLE);
		}

		if (link.isSynchronized()) {
			tvSyncOpen.setVisibility(View.VISIBLE);
		}

		String knxerDate = link.getKnxerDate();
		String mobilDate = link.getMobilDate();

		// The comparison runs only when both timestamps are present and non-empty. Both must match
		// the yyyyMMddHHmmss pattern; a parse failure falls into the catch below, which logs it
		// and leaves the date label as laid out.
		if (knxerDate != null && !knxerDate.isEmpty() && mobilDate != null && !mobilDate.isEmpty()) {
			try {
				SimpleDateFormat sFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

				Calendar calKnxer = Calendar.getInstance();
				Calendar calMobil = Calendar.getInstance();

				calKnxer.setTime(sFormatter.parse(knxerDate));
				calMobil.setTime(sFormatter.parse(mobilDate));

				// The absolute difference is used, so it does not matter which clock is ahead.
				long diffKnxerVsMobil = calMobil.getTimeInMillis() - calKnxer.getTimeInMillis();

				if (diffKnxerVsMobil < 0) {
					diffKnxerVsMobil = diffKnxerVsMobil * -1;
				}

				String diff;

				// Each bucket picks one unit and truncates. For example, 150000 ms gives "2" plus
				// the minute unit, 7200000 ms gives "2" plus the hour unit, and 30 days or more
				// gives the errTooMuch text.
				if (diffKnxerVsMobil < 1 * 60 * 1000) { //					< 1 dk
					diff = context.getResources().getString(R.string.lessThanMinute);

				} else if (diffKnxerVsMobil < 60 * 60 * 1000) { //					< 1 saat
					int value = (int) (diffKnxerVsMobil / (60 * 1000));
					diff = value + " " + context.getResources().getString(R.string.shortMinute);

				} else if (diffKnxerVsMobil < 24 * 60 * 60 * 1000) { //					< 1 gun
					int value = (int) (diffKnxerVsMobil / (60 * 60 * 1000));
					diff = value + " " + context.getResources().getString(R.string.shortHour);

				} else if (diffKnxerVsMobil < (30L * 24 * 60 * 60 * 1000)) { //					< 1 ay
					int value = (int) (diffKnxerVsMobil / (24 * 60 * 60 * 1000));
					diff = value + " " + context.getResources().getString(R.string.shortDay);

				} else {
					diff = context.getResources().getString(R.string.errTooMuch);
				}

				String strKnxer;
				String strMobil;
				String strFull;

				SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

				strKnxer = displayFormat.format(calKnxer.getTime());
				strMobil = displayFormat.format(calMobil.getTime());
				// Three lines: the gateway's time, the device's time, then the difference label
				// followed by the bucketed difference.
				strFull = "KNXer:    " + strKnxer + "\n" + "Android: " + strMobil + "\n" + context.getResources().getString(R.string.differenceWithdots) + diff;

				tvDateDesc.setText(strFull);
				tvDateDesc.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				logger.logExceptionDetails("Tarih aciklamasi olusturulurken hata!", e, true);
			}
		}

		return rowView;
	}
}
