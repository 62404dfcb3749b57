/*
 * Shows a three-phase meter's voltages and currents as text and plots them on a six-series line
 * chart. Live readings reach updateValue, which matches the incoming group address against the
 * addresses configured for I_R, I_S, I_T, V_R, V_S and V_T. Voltages are both printed and charted;
 * currents are only printed. The chart exists only after refresh calls initChart, and the checkbox
 * and spinner listeners that initViews installs depend on that order. In demo mode, SimulationTask
 * feeds random values every five seconds until detachment clears running.
 */
package tr.bradetec.smarthome.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import knx.model.ComponentConfig;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.knx.KnxFloatCodec;
import tr.bradetec.smarthome.tasks.ReadItem;

public class MultimeterView extends DeviceView {
    private static final PrefixedLogger logger = new PrefixedLogger("ViewMultimeter");

    /**
     * These positions must match the order in which initChart adds the data sets to vSets (volt R,
     * S, T, then amp R, S, T), because addChartEntry and setSeriesVisibility find a series by
     * index alone.
     */
    private final int indexVoltR = 0;
    private final int indexVoltS = 1;
    private final int indexVoltT = 2;
    private final int indexAmpR = 3;
    private final int indexAmpS = 4;
    private final int indexAmpT = 5;

    private Context context;
    /**
     * Cleared only in onDetachedFromWindow. SimulationTask checks it before each five-second
     * sleep, so a demo loop ends within about five seconds of detachment.
     */
    private boolean running = true;


    //lineChart
    private LineChart chart;
    private CheckBox showValuesCheckBox;
    private RelativeLayout chartLayout;
    private Spinner datasetSpinner;

    public MultimeterView(Context context, ComponentConfig deviceInfo) {
        super(context);
        this.context = context;
        this.deviceInfo = deviceInfo;
        initViews();
    }

    /**
     * Returns the configured group address, or an empty string when none is set, so callers can
     * call equals on the result without a null check. An unset field then cannot match a non-empty
     * incoming address.
     */
    private String getAddress(String field) {
        String ga = deviceInfo.getDefaultValue(field);
        if (ga == null) {
            ga = "";
        }
        return ga;
    }


    /**
     * The value is narrowed to float because chart entries hold floats. All chart changes happen
     * inside a Runnable posted to handler, so the try/catch covers only the posting, not
     * exceptions thrown later inside run.
     */
    private void addChartEntry(double val, final int index) {
        final float fVal = (float) val;
        logger.debug(fVal + " " + index + " adding...");
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The x label is the minutes and seconds at the moment run executes, such as
                    // 07:42, so readings posted within the same second share one label.
                    String xVal = DateFormat.format("mm:ss", new Date()).toString();

                    LineData data = chart.getLineData();

                    LineDataSet set = data.getDataSetByIndex(index);

                    // A label is appended only when it is not already present, so the readings of
                    // one update cycle do not add duplicate labels. The point goes at the last label.
                    if (!data.getXVals().contains(xVal)) {
                        data.addXValue(xVal);
                    }

                    set.addEntry(new Entry(fVal, data.getXVals().size() - 1));

                    chart.notifyDataSetChanged();

                    chart.invalidate();
                }
            });
        } catch (Exception e) {
            logger.error("e on updateWithKNXerTasks chart : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setTextById(int id, String text) {
        setTextAsync((TextView) findViewById(id), text);
    }

    /**
     * Re-applies the value-label flag to every LineDataSet. Called after the checkbox
     * changes and after the series selection changes.
     */
    private void setValuesVisible(boolean visible) {
        logger.info("show values:" + visible);
        for (DataSet dataSet : chart.getData().getDataSets()) {
            if (dataSet instanceof LineDataSet) {
                // Value labels are drawn only on sets that are both visible and requested. With
                // the checkbox checked and the spinner on volts, the three volt sets get labels
                // and the three amp sets do not.
                dataSet.setDrawValues(visible && dataSet.isVisible());
            }
        }
        chart.invalidate();
    }

    /**
     * Shows or hides the three volt series and the three amp series as groups. It then re-applies
     * the value-label flag, so hidden series lose their labels and series shown again regain them.
     */
    private void setSeriesVisibility(boolean showVolt, boolean showAmp) {
        chart.getData().getDataSetByIndex(indexVoltR).setVisible(showVolt);
        chart.getData().getDataSetByIndex(indexVoltS).setVisible(showVolt);
        chart.getData().getDataSetByIndex(indexVoltT).setVisible(showVolt);
        chart.getData().getDataSetByIndex(indexAmpR).setVisible(showAmp);
        chart.getData().getDataSetByIndex(indexAmpS).setVisible(showAmp);
        chart.getData().getDataSetByIndex(indexAmpT).setVisible(showAmp);

        setValuesVisible(showValuesCheckBox.isChecked());
    }

    private void initViews() {
        // The layout is inflated into this view itself. No chart is built here; only its
        // container, chartLayout, is looked up.
        inflate(context, R.layout.device_multimeter, this);
        TextView nameText = (TextView) findViewById(R.id.tvDeviceName);
        showValuesCheckBox = (CheckBox) findViewById(R.id.cbShowValues);
        datasetSpinner = (Spinner) findViewById(R.id.cmbDatasets);
        chartLayout = (RelativeLayout) findViewById(R.id.rltChart);

        nameText.setText(deviceInfo.getDataPoint());
        showValuesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setValuesVisible(isChecked);
            }
        });

        datasetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows all series, 1 shows volts only and 2 shows currents only; any
                // other position changes nothing. This listener and the checkbox listener both
                // dereference chart, which exists only after refresh has run.
                if (position == 0) {//all
                    setSeriesVisibility(true, true);
                } else if (position == 1) {//volt
                    setSeriesVisibility(true, false);
                } else if (position == 2) {//amper
                    setSeriesVisibility(false, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Demo data source. doInBackground requests a progress update every 5000 ms on its pool
     * thread, and onProgressUpdate, which AsyncTask runs on the UI thread, generates and shows the
     * readings.
     */
    public class SimulationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param aVoid The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An interrupt or any other exception ends the loop without logging, and the task
            // finishes with a null result.
            try {
                while (running) {
                    publishProgress();
                    Thread.sleep(5000L);
                }

            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Voltages fall in [201, 251): Math.random gives a value in [0, 1), which is scaled by
            // 50 and offset by 201, so a draw of 0.5 gives 226.0 V. Each value is charted at its
            // series index and shown with one decimal.
            double vr = Math.random() * 50 + 1 + 200;
            String vrs = String.format("%.1f", vr);
            addChartEntry(vr, indexVoltR);
            setTextById(R.id.tvVR, vrs + " V");

            double vs = Math.random() * 50 + 1 + 200;
            String vss = String.format("%.1f", vs);
            addChartEntry(vs, indexVoltS);
            setTextById(R.id.tvVS, vss + " V");


            double vt = Math.random() * 50 + 1 + 200;
            String vts = String.format("%.1f", vt);
            addChartEntry(vt, indexVoltT);
            setTextById(R.id.tvVT, vts + " V");

            // Currents use the same formula without the 200 offset, so they lie in [1, 51) A. Both
            // ranges fit under the left axis maximum of 300.
            double ir = Math.random() * 50 + 1;
            String irs = String.format("%.1f", ir);
            addChartEntry(ir, indexAmpR);
            setTextById(R.id.tvIR, irs + " A");


            double is = Math.random() * 50 + 1;
            String iss = String.format("%.1f", is);
            addChartEntry(is, indexAmpS);
            setTextById(R.id.tvIS, iss + " A");


            double it = Math.random() * 50 + 1;
            String its = String.format("%.1f", it);
            addChartEntry(it, indexAmpT);
            setTextById(R.id.tvIT, its + " A");

        }
    }

    /**
     * Builds a new LineChart, adds it to chartLayout and attaches six empty series whose value
     * labels follow the checkbox's current state. Each call adds another chart to chartLayout and,
     * in demo mode, starts another SimulationTask; the chart field refers only to the newest
     * chart.
     */
    private void initChart() {
        chart = new LineChart(context);
        chart.setDescription("");
        chartLayout.addView(chart);
        ArrayList<Entry> voltRValues = new ArrayList<Entry>();
        ArrayList<Entry> voltSValues = new ArrayList<Entry>();
        ArrayList<Entry> voltTValues = new ArrayList<Entry>();
        ArrayList<Entry> ampRValues = new ArrayList<Entry>();
        ArrayList<Entry> ampSValues = new ArrayList<Entry>();
        ArrayList<Entry> ampTValues = new ArrayList<Entry>();
        LineDataSet voltRSet = new LineDataSet(voltRValues, "Volt. R");
        voltRSet.setColor(getResources().getColor(R.color.success));
        voltRSet.setDrawValues(showValuesCheckBox.isChecked());

        LineDataSet voltSSet = new LineDataSet(voltSValues, "Volt. S");
        voltSSet.setColor(getResources().getColor(R.color.error));
        voltSSet.setDrawValues(showValuesCheckBox.isChecked());

        LineDataSet voltTSet = new LineDataSet(voltTValues, "Volt. T");
        voltTSet.setColor(getResources().getColor(R.color.warning));
        voltTSet.setDrawValues(showValuesCheckBox.isChecked());


        LineDataSet ampRSet = new LineDataSet(ampRValues, "Amp. R");
        ampRSet.setColor(getResources().getColor(R.color.pink));
        ampRSet.setDrawValues(showValuesCheckBox.isChecked());


        LineDataSet ampSSet = new LineDataSet(ampSValues, "Amp. S");
        ampSSet.setColor(getResources().getColor(R.color.purple));
        ampSSet.setDrawValues(showValuesCheckBox.isChecked());

        LineDataSet ampTSet = new LineDataSet(ampTValues, "Amp. T");
        ampTSet.setColor(getResources().getColor(R.color.turquaz));
        ampTSet.setDrawValues(showValuesCheckBox.isChecked());


        ArrayList<LineDataSet> vSets = new ArrayList<LineDataSet>();
        vSets.add(voltRSet);
        vSets.add(voltSSet);
        vSets.add(voltTSet);
        vSets.add(ampRSet);
        vSets.add(ampSSet);
        vSets.add(ampTSet);
        ArrayList<String> xVals = new ArrayList<String>();

        LineData data = new LineData(xVals, vSets);
        chart.setData(data);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setSpaceBetweenLabels(5);

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        // Voltages and currents share the left axis, which is fixed from zero to 300; the right
        // axis is turned off.
        rightAxis.setEnabled(false);
        leftAxis.setStartAtZero(true);
        leftAxis.setAxisMaxValue(300f);
        leftAxis.setSpaceTop(5f);
        leftAxis.setSpaceBottom(5f);
        chart.invalidate();

        // The demo feed starts only when the parameter string contains the exact substring
        // "DEMO=1;". Its endless loop gets a pool thread, so the app's other tasks still run.
        if (getDeviceInfo().getParameters() != null && getDeviceInfo().getParameters().contains("DEMO=1;")) {
            new SimulationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void refresh() {
        initChart();
    }

    @Override
    public void updateValue(String data, String address, boolean isHex) {
        if (data == null) {
            logger.warn("multimeter knx value is null");
            return;
        }
        logger.debug("multimeter " + address + " - " + data);
        logger.debug("IR address " + getAddress("I_R"));
        // The decoded value is divided by 1000 before display, so a decoded 230000 shows as 230.0
        // V. The else-if chain stops at the first field whose address matches.
        Double val = KnxFloatCodec.decodeFloat(data) / 1000.0;
        if (getAddress("I_R").equals(address)) {
            String strIR = String.format("%.1f", val);
            setTextById(R.id.tvIR, strIR + " A");
        } else if (getAddress("I_S").equals(address)) {
            String strIS = String.format("%.1f", val);
            setTextById(R.id.tvIS, strIS + " A");
        } else if (getAddress("I_T").equals(address)) {
            String strIT = String.format("%.1f", val);
            setTextById(R.id.tvIT, strIT + " A");
        } else if (getAddress("V_R").equals(address)) {
            String strVR = String.format("%.1f", val);
            setTextById(R.id.tvVR, strVR + " V");
            addChartEntry(val, indexVoltR);
        } else if (getAddress("V_S").equals(address)) {
            String strVS = String.format("%.1f", val);
            setTextById(R.id.tvVS, strVS + " V");
            addChartEntry(val, indexVoltS);
        } else if (getAddress("V_T").equals(address)) {
            String strVT = String.format("%.1f", val);
            setTextById(R.id.tvVT, strVT + " V");
            addChartEntry(val, indexVoltT);
        }
    }

    @Override
    public String getValueForScenario() {
        return "";
    }

    @Override
    public List<ReadItem> getKnxReadItems() {
        // Requests a read for each of the six measured fields; ReadItem receives the field name,
        // not the address.
        List<ReadItem> readItems = new ArrayList<>();
        readItems.add(new ReadItem(this, "I_R"));
        readItems.add(new ReadItem(this, "I_S"));
        readItems.add(new ReadItem(this, "I_T"));
        readItems.add(new ReadItem(this, "V_R"));
        readItems.add(new ReadItem(this, "V_S"));
        readItems.add(new ReadItem(this, "V_T"));
        return readItems;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the demo loop; the chart and the labels keep their last values.
        running = false;
    }
}
