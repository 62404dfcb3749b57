/*
 * Runs root shell commands, launches other apps by package name and edits settings persisted
 * through AppSettings. Each root action opens an "su" process, writes commands to its input, sends
 * "exit" and waits for the process. Each is reached only after the user confirms an AlertDialog.
 * The checkboxes are loaded from AppSettings before any listener is attached, so those first
 * setChecked calls neither write settings back nor trigger the network or entry resets. The two
 * startup checkboxes are coupled: the second is enabled only while the first is checked, and every
 * change saves both values together.
 */
package tr.bradetec.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;

public class ManagementActivity extends Activity {

    /**
     * Disables the com.android.systemui package through pm in a root shell. The trailing "exit"
     * ends the shell so waitFor can return; without it the shell would keep reading its input and
     * the calling UI thread would stay blocked. A missing su binary surfaces as an IOException,
     * which is only printed, and the caller gets no result.
     */
    private void disableNavigationBar() {
        try {
            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes("pm disable com.android.systemui" + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks PackageManager for the package's launch intent and starts it. It returns false with a
     * toast when no launch intent exists (null) or when anything thrown while starting is caught.
     * It returns true once startActivity returns. It is static, so any Context can call it.
     */
    public static boolean launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Log.e("LAUNCHER", "could not found packageName");
                Toast.makeText(context, "Couldn't found package " + packageName, Toast.LENGTH_SHORT).show();
                return false;
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception, including a failed startActivity, is reported only as a toast
            // carrying the exception message.
            Toast.makeText(context, "Exception in opening the app. " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Re-enables the system UI package, then starts its service for user 0 in the same root shell.
     * The one-second pause makes the start command follow the enable only after a delay. Both the
     * sleep and waitFor block the calling UI thread, and the one InterruptedException handler
     * covers both.
     */
    private void enableNavigationBar() {
        try {
            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes("pm enable com.android.systemui" + "\n");
            os.flush();

            Thread.sleep(1000);

            os.writeBytes("am startservice --user 0 -n com.android.systemui/.SystemUIService\n");
            os.flush();

            os.writeBytes("exit\n");
            os.flush();
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends reboot to a root shell, using the same exec/write/exit/wait sequence as the navigation
     * bar methods.
     */
    private void reboot() {
        try {
            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes("reboot\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management);
        TextView titleTextView = (TextView) findViewById(R.id.tvPageTitle);
        // The title view is optional in the layout. When present, tapping it closes this screen.
        if (titleTextView != null) {
            titleTextView.setText(R.string.title_activity_management);
            titleTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // The field holds a package name to launch, not an activity name.
        final EditText txtActivity = (EditText) findViewById(R.id.txtActivity);
        Button btnLaunch = (Button) findViewById(R.id.btnLaunch);

        Button btnEnableNavBar = (Button) findViewById(R.id.btnEnableNavBar);
        Button btnDisableNavBar = (Button) findViewById(R.id.btnDisableNavBar);

        Button btnReboot = (Button) findViewById(R.id.btnReboot);

        Button btnEnableLogs = (Button) findViewById(R.id.btnEnableLogs);

        Button btnShowSecretMenu = (Button) findViewById(R.id.btnShowSecretMenu);
        Button btnShowHomeScreen = (Button) findViewById(R.id.btnShowHomeScreen);

        Button btnOk = (Button) findViewById(R.id.btnOk);

        final CheckBox cbUseMultitek = (CheckBox) findViewById(R.id.cbUseMultitek);
        final CheckBox cbUseLocalIp = (CheckBox) findViewById(R.id.cbUseLocalIp);

        final CheckBox cbPreventSleeping = (CheckBox) findViewById(R.id.cbPreventSleeping);

        final CheckBox cbAutoStartup = (CheckBox) findViewById(R.id.cbAutoStartup);
        final CheckBox cbEnableChangeStartup = (CheckBox) findViewById(R.id.cbEnableChangeStartup);

        // State is read before the listeners below are attached. Attaching them first would make
        // each setChecked write the same value back and fire onNetworkChanged or resetEntries on
        // every open.
        cbUseLocalIp.setChecked(AppSettings.isUseLocalIp(this));

        cbUseMultitek.setChecked(AppSettings.isUseMultitek(this));

        cbPreventSleeping.setChecked(AppSettings.isPreventSleep(this));

        cbAutoStartup.setChecked(AppSettings.isStartAppOnBoot(this));

        cbEnableChangeStartup.setChecked(AppSettings.isStartAppOnBootFull(this));
        // The dependent box keeps its saved checked value even while disabled. Only its enabled
        // state follows auto-startup.
        cbEnableChangeStartup.setEnabled(cbAutoStartup.isChecked());

        btnLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = txtActivity.getText().toString();
                launchApp(ManagementActivity.this, packageName);
                // finish runs whether or not launchApp succeeded, so the screen closes even when
                // only a failure toast is shown.
                finish();
            }
        });

        btnEnableNavBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManagementActivity.this);

                // The dialog is cancelable and the negative handler is empty, so dismissing it or
                // pressing cancel changes nothing. Only the positive button runs the root command.
                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage("Navigation Bar aktifle\u015ftirmek istedi\u011finizden emin misiniz?")
                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                enableNavigationBar();
                            }
                        })
                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });

        btnDisableNavBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManagementActivity.this);

                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage("Navigation Bar pasifle\u015ftirmek istedi\u011finizden emin misiniz? Dikkat: \u0130\u015flem sonras\u0131 cihaz otomatik olarak yeniden ba\u015flayacakt\u0131r!")
                        .setPositiveButton(R.string.actOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                disableNavigationBar();
                            }
                        })
                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });

        btnReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ManagementActivity.this);

                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage("Cihaz\u0131 yeniden ba\u015flatmak istedi\u011finize emin misiniz?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                reboot();
                            }
                        })
                        .setNegativeButton(R.string.actCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });

        btnEnableLogs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrefixedLogger.setEnabled(true);
            }
        });

        btnShowSecretMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btnShowHomeScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Brings up the home screen in a new task without finishing this activity.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ManagementActivity.this.startActivity(startMain);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);

                // With CLEAR_TOP, an existing MenuActivity in the task is reused and the
                // activities above it, including this one, are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        cbUseLocalIp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is saved before onNetworkChanged runs, so that call happens after the
                // setting is stored.
                AppSettings.setUseLocalIp(ManagementActivity.this, isChecked);
                SmartHomeUtils.onNetworkChanged(ManagementActivity.this);
            }
        });

        cbUseMultitek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // resetEntries is called after saving the new Multitek flag.
                AppSettings.setUseMultitek(ManagementActivity.this, isChecked);
                SmartHomeUtils.resetEntries();
            }
        });

        cbPreventSleeping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setPreventSleep(ManagementActivity.this, isChecked);
            }
        });

        cbAutoStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both startup flags are saved together, so the other flag is read from the
                // dependent checkbox's current state. The dependent box is then enabled or
                // disabled to match.
                AppSettings.setStartAppOnBoot(ManagementActivity.this, isChecked, cbEnableChangeStartup.isChecked());
                cbEnableChangeStartup.setEnabled(isChecked);
            }
        });

        cbEnableChangeStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the auto-startup listener: the auto-startup value comes from its
                // checkbox and this box supplies the second flag.
                AppSettings.setStartAppOnBoot(ManagementActivity.this, cbAutoStartup.isChecked(), isChecked);
            }
        });

    }

}
