/*
 * Plays camera streams inside a fragment. Cameras are read from the database into a spinner; the
 * spinner selection sets selectedCamera, and the start/stop button calls startPlayback or
 * stopPlayback. Those two methods share the single player field, so only one VideoPlayer runs at a
 * time. On devices and target SDKs where the check fails, an alert is shown instead of the layout
 * and the screen is closed. Playback stops on pause and on destroy.
 */
package tr.bradetec.smarthome.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import io.vov.vitamio.Vitamio;

import java.util.List;

import knx.model.ChannelInfo;
import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;
import tr.bradetec.smarthome.ScreenManager;
import tr.bradetec.smarthome.SmartHomeUtils;
import tr.bradetec.smarthome.adapter.NamedItemAdapter;
import tr.bradetec.smarthome.database.DatabaseManager;

public class CameraFragment extends BaseFragment {
    private static final PrefixedLogger logger = new PrefixedLogger("CameraFragment");
    private SurfaceView surfaceView;
    private VideoPlayer player = null;
    private Spinner cameraSpinner;
    private ImageButton startStopButton;
    private ChannelInfo selectedCamera = null;
    List<ChannelInfo> cameras;

    public static CameraFragment newInstance() {
        CameraFragment f = new CameraFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * The MENU_CAMERAS screen id is what setPageTitle turns into the CAMERAS menu title.
     */
    public static Bundle screenArguments() {
        Bundle args = new Bundle();
        args.putString("screen_id", "MENU_CAMERAS");
        return args;
    }

    /**
     * Does nothing until the spinner has reported a selection. It stops any current player first,
     * so a second start replaces the stream instead of running two.
     */
    private void startPlayback() {
        if (selectedCamera != null) {
            stopPlayback();

            String address = selectedCamera.getAddress();
            // away from the home network, prefer the second address if there is one
            if (!SmartHomeUtils.isOnHomeNetwork() && selectedCamera.getStatus() != null)
                address = selectedCamera.getStatus();
            // The VideoPlayer draws into surfaceView, which onCreateView sets up before any button
            // press can reach here.
            player = new VideoPlayer(getActivity(), surfaceView, address);
            player.start();

            startStopButton.setImageResource(R.drawable.stop);
        }
    }

    /**
     * The player reference is kept after stop; the start/stop button decides what to do from its
     * isPlaying state. The button null check covers lifecycle calls when no layout was inflated.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        if (startStopButton != null)
            startStopButton.setImageResource(R.drawable.play);
    }

    /**
     * Allowed when either the device or the app target is below API 23 (M). For example, device 24
     * with target 22 passes, but 23 with 23 fails.
     */
    public boolean isCameraSupported() {
        int targetSdk = getActivity().getApplicationContext().getApplicationInfo().targetSdkVersion;
        logger.debug("SDK=" + Build.VERSION.SDK_INT+", TARGET="+targetSdk);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdk<Build.VERSION_CODES.M;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // In the unsupported case this returns a null view, and the alert's OK button removes the
        // screen through ScreenManager.
        if (!isCameraSupported()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.msgCameraNotSupported)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.actOk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    ScreenManager.closeScreen(CameraFragment.this);
                                }
                            }).show();
        }else {
            rootView = inflater.inflate(R.layout.camera, container, false);
            Vitamio.isInitialized(getActivity().getApplicationContext());
            surfaceView = (SurfaceView) rootView.findViewById(R.id.surface);
            cameraSpinner = (Spinner) rootView.findViewById(R.id.spnCameras);
            startStopButton = (ImageButton) rootView.findViewById(R.id.btnStartStop);

            setPageTitle(rootView);

            DatabaseManager manager = new DatabaseManager(getActivity());
            cameras = manager.getAllCameras();
            NamedItemAdapter adapter = new NamedItemAdapter(getActivity(), cameras);
            cameraSpinner.setAdapter(adapter);

            cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    logger.debug("selected position=" + position + " id=" + id);
                    // The position indexes cameras directly, because the adapter was built from
                    // this same list.
                    selectedCamera = cameras.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null && player.isPlaying()) {
                        stopPlayback();
                    } else {
                        startPlayback();
                    }
                }
            });

            // Tapping the video shows or hides the start/stop button.
            surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startStopButton.getVisibility() == View.GONE) {
                        startStopButton.setVisibility(View.VISIBLE);
                    } else {
                        startStopButton.setVisibility(View.GONE);
                    }
                }
            });
            // With no cameras the button is disabled, so startPlayback cannot be reached from it.
            if (cameras.size() == 0) {
                startStopButton.setEnabled(false);
                Toast.makeText(getActivity(), R.string.msgNoCameraRecord, Toast.LENGTH_LONG).show();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause ends the stream whenever the fragment leaves the foreground and resets
        // the button to play.
        stopPlayback();
    }
}
