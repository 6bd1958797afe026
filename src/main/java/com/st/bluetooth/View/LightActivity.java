/*
 * Runs the control screen for one Bluetooth LE load. It binds to BluetoothLeService, reads the
 * last connected address from it and, once connected, asks LightPresenter to enable notifications.
 * Incoming broadcasts carry packets whose first byte selects a reading set (0x03 or 0x04); their
 * base-100 digit bytes are summed into the current, power, energy and voltage text views, and the
 * on/off state is synced. User taps and dial drags fill a shared two-byte command (on/off, level 0
 * to 10) that sendData hands to the presenter. The device type comes from the launching intent, a
 * picker dialog or the options menu, and is saved per address as a JSON map in SharedPreferences.
 */
package com.st.bluetooth.View;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.st.bleplug.R;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.CircularSeekBar;
import com.st.bluetooth.Presenter.Interfaces.LightViewInterface;
import com.st.bluetooth.Presenter.LightPresenter;

import java.lang.reflect.Type;
import java.util.HashMap;

public class LightActivity extends AppCompatActivity implements LightViewInterface {

    /**
     * Milliseconds to wait before finishing after a GATT disconnect that followed Bluetooth being
     * switched off.
     */
    private static int DELAY = 2000;
    private static int DISCONNECTION_DELAY = 5000;
    private CircularSeekBar seekBar;
    private boolean isDeviceConnected = false;
    private String BTLE_DeviceAddress;
    private String BTLE_DeviceName;
    /**
     * Whether the load is on, as last set by the power button, the dial or a 0x04 packet; the
     * power button reads it to decide between sending on and off.
     */
    private boolean isPowerOn = false;
    private BluetoothLeService bluetoothLeService;
    /**
     * Two-byte command shared by every send: index 0 is 1 for on and 0 for off, and index 1 is the
     * level 0 to 10 from getIntensity. initUI allocates it before setonClickListener installs the
     * listeners that write it.
     */
    private byte[] lampCommandBytes;
    /**
     * Last level on the 0 to 10 scale, taken from the dial by the power button and by dial drags.
     */
    private int level_bulb = 0;
    private ImageView powerButton;
    private Drawable resON;
    private Drawable resOFF;
    /**
     * Whether resON is the icon currently shown; updateUI and updateUIOnSeekBar set resON only
     * when this is false and clear it whenever they show resOFF.
     */
    private boolean isPowerButton = false;
    /**
     * Last level sent from the dial or received in a 0x04 packet; a drag sends a command only when
     * its level differs from this.
     */
    private int prevProgress = 0;
    /**
     * Level byte from the last 0x04 packet that moved the dial, used to skip redraws when the
     * device repeats the same level.
     */
    private int prevProgressOnCallback = 0;
    private int progressTest = 0;
    private boolean isDeviceNew = true;
    /**
     * Starts at 1, so a bulb is assumed until a type is applied.
     */
    private int device = 1;
    private SharedPreferences sharedPreferences;
    private HashMap<String, String> hashMap;
    private SharedPreferences.Editor editor;
    private int current;
    private String devType;
    private String uri;
    private String uri2;
    private int imageResource;
    private int imageResource2;
    private int voltage;
    private int active_power;
    private int reactive_power;
    private int apparent_power;
    private float active_energy;
    private float reactive_energy;
    private float apparent_energy;
    private TextView percentage;
    private TextView activeenergy_text;
    private TextView reactiveenergy_text;
    private TextView apparentenergy_text;
    private TextView current_text;
    private TextView activepower_text;
    private TextView reactivepower_text;
    private TextView apparentpower_text;
    private TextView volt_text;
    private LightPresenter lightPresenter;


    /**
     * Payload of the most recent data broadcast.
     */
    private byte[] data;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Progress dialog made lazily on the first confirmed disconnect and dismissed in onDestroy.
     */
    private ProgressDialog nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is bound first; its connection arrives asynchronously, so bluetoothLeService
        // is still null while the rest of onCreate runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        startGattService();
        attachPresenter();
        // When extras are present, both keys are read; the boolean is unboxed from the bundle
        // value. Without extras isDeviceNew stays true and initUI opens the type picker.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            devType = (String) extras.get("DeviceType");
            isDeviceNew = (boolean) extras.get("IsDeviceNew");
        }
        // initUI must run before setonClickListener because the listeners are attached to the
        // views it looks up.
        initUI();
        setonClickListener();
    }

    private void startGattService() {
        // BIND_AUTO_CREATE starts the service if it is not already running; onDestroy undoes this
        // with unbindService.
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Code to manage Service life cycle.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder gives direct access to the service instance in this process.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            BTLE_DeviceAddress = bluetoothLeService.getLastConnectedDevice("ADDRESS");
            BTLE_DeviceName = bluetoothLeService.getLastConnectedDevice("NAME");
            // An empty stored address means no device is connected, so notifications are requested
            // only when there is an address.
            if (!BTLE_DeviceAddress.equals("")) {
                isDeviceConnected = true;
                setNotification();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away unexpectedly; later uses of
            // bluetoothLeService then see null.
            bluetoothLeService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it asks first, and the screen then closes from
        // the GATT_DISCONNECTED broadcast or from disconnectDevice.
        showAlert();
    }

    /**
     * A Yes shows a non-cancelable "Disconnecting..." dialog, which stays up until onDestroy
     * dismisses it, and then starts the disconnect; a No just closes the question.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("Do you want to disconnect the BLE device ?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (nDialog == null) {
                    nDialog = new ProgressDialog(LightActivity.this);
                }
                nDialog.setMessage("Disconnecting...");
                nDialog.setIndeterminate(false);
                nDialog.setCancelable(false);
                nDialog.show();
                disconnectDevice();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A null adapter comes from initUI when BluetoothManager reports none. In that case the stored
     * name and address are cleared and finish is requested, but there is no return, so disconnect
     * on the service is still called afterwards.
     */
    private void disconnectDevice() {
        if (bluetoothAdapter == null) {
            isDeviceConnected = false;
            bluetoothLeService.setLastConnectedDevice("", "NAME");
            bluetoothLeService.setLastConnectedDevice("", "ADDRESS");
            Log.e("MUSK", "Device disconnected as bluetooth turned off.");
            finish();
        }
        bluetoothLeService.disconnect();
    }

    @Override
    protected void onPause() {
        // Both receivers are registered in onResume, so each pause unregisters exactly what the
        // matching resume registered.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first receiver takes GATT and data broadcasts from the service; the second follows
        // adapter power state.
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Handles data packets, the GATT disconnect and the write acknowledgement; other actions in
     * its filter fall through with no effect.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e("MUSK", "Data available");
                // A missing or empty payload is ignored before any byte is indexed.
                data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (data == null || data.length == 0) {
                    return;
                }
                // Byte 0 is the packet type. A 0x03 packet reads up to index 18, so at least 19
                // bytes are required, and shorter packets are dropped without a UI change.
                if (data[0] == 0x03 && data.length >= 19) {

                    // Values are base-100 digit bytes, least significant first: bytes 5, 12, 0
                    // give 5 + 1200 + 0 = 1205. Java bytes are signed, so each byte should hold 0
                    // to 99 for the sum to read as intended.
                    current = (data[1]) + (data[2] * 100) + (data[3] * 10000);
                    // In this packet, active power is bytes 4 to 8, apparent power is bytes 9 to
                    // 13 and reactive power is bytes 14 to 18, each five base-100 digits.
                    active_power = (data[4]) + (data[5] * 100) + (data[6] * 10000) + (data[7] * 1000000) + (data[8] * 100000000);
                    reactive_power = (data[14]) + (data[15] * 100) + (data[16] * 10000) + (data[17] * 1000000) + (data[18] * 100000000);
                    apparent_power = (data[9]) + (data[10] * 100) + (data[11] * 10000) + (data[12] * 1000000) + (data[13] * 100000000);

                    // %11d right-aligns the integer in an 11-character field so the readings line
                    // up.
                    current_text.setText(String.format("%11d", current));
                    activepower_text.setText(String.format("%11d", active_power));
                    reactivepower_text.setText(String.format("%11d", reactive_power));
                    apparentpower_text.setText(String.format("%11d", apparent_power));
                } else if (data[0] == 0x04 && data.length >= 20) {
                    Log.e("Status Musk",Integer.toString(data[19]));
                    // A positive byte 19 means the load is on; byte 18 is the level 0 to 10,
                    // scaled by 10 onto the 0 to 100 dial.
                    if (data[19]>0) {
                        int level = data[18] * 10;

                        // updateUI(1) colours the dial and enables touch before the level is
                        // applied.
                        updateUI(1);
                        Log.e("dinnu1", "level data4=>board on==>" + level);
                        Log.e("dinnu1", "level data4=>board on==>" + prevProgressOnCallback * 10);

                        if (device == 1 || device == 2 || device == 3) {
                            // The dial is redrawn when the level changed, when it is at the
                            // maximum 10, or when the screen still thought the load was off. For
                            // example, an on packet with level 6 after an off state moves the dial
                            // to 60 even if 6 was seen before.
                            if (data[18] != prevProgressOnCallback || data[18] == 10|| !isPowerOn) {
                                seekBar.setProgress(level);
                                percentage.setText("     "+level+"%");
                                // Level 60 gives 60/2 - 50 = -20, a black overlay of alpha 51 that
                                // darkens the icon; level 100 gives 0 and no visible tint.
                                powerButton.setColorFilter(applyLightness(((level / 2) - 50)));
                                prevProgressOnCallback = data[18];
                                // prevProgress is synced too, so a later drag to the same level is
                                // not re-sent as a change.
                                prevProgress = data[18];
                            }
                        }
                        isPowerOn = true;
                    } else {
                        int level = data[18] * 10;
                        if (device == 1 || device == 2 || device == 3) {
                            // When off, the dial still moves to the reported level, but the text
                            // shows 0% and updateUI(0) greys the dial and disables it.
                            seekBar.setProgress(level);
                            percentage.setText("      0%");
                        }

                        isPowerOn = false;
                        Log.e("dinnu1", "level data4=>board off==>" + level);
                        updateUI(0);
                    }

                    // Voltage is bytes 16 and 17, so 30 and 2 give 230. Energies use five base-100
                    // bytes each: active 1 to 5, apparent 6 to 10, reactive 11 to 15.
                    voltage = (data[16]) + (data[17] * 100);
                    apparent_energy = (data[6]) + (data[7] * 100) + (data[8] * 10000) + (data[9] * 1000000) + (data[10] * 100000000);
                    reactive_energy = (data[11]) + (data[12] * 100) + (data[13] * 10000) + (data[14] * 1000000) + (data[15] * 100000000);
                    // The sums are built in int arithmetic and only then stored as float.
                    active_energy = (data[1]) + (data[2] * 100) + (data[3] * 10000) + (data[4] * 1000000) + (data[5] * 100000000);

                    // Energy is shown in tenths: a sum of 1234 prints as 123.4.
                    activeenergy_text.setText(String.format("%11.1f", active_energy / 10));
                    reactiveenergy_text.setText(String.format("%11.1f", reactive_energy / 10));
                    apparentenergy_text.setText(String.format("%11.1f", apparent_energy / 10));
                    volt_text.setText(String.format("%11d", voltage));
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The stored device is cleared so the next bind to the service sees no connected
                // address.
                isDeviceConnected = false;
                bluetoothLeService.setLastConnectedDevice("", "NAME");
                bluetoothLeService.setLastConnectedDevice("", "ADDRESS");
                Log.e("MUSK", "Device disconnected callback received  in lightactivity.");

                // After a normal disconnect the screen closes at once. If Bluetooth was switched
                // off, it closes after DELAY milliseconds, and the flag is reset inside the
                // delayed task.
                if(!is_ble_off)
                {
                    Log.e("dinuu","finishh false");
                    finish();
                }
                else
                {
                    // The handler uses the looper of the thread running onReceive, here the main
                    // thread, so finish runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            is_ble_off=false;
                            Log.e("dinuu","finishh true");
                            finish();

                        }
                    }, DELAY);
                }

            } else if ("com.st.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
                // The write acknowledgement uses a different action prefix from the other three;
                // the filter must list it exactly as the service sends it.
                Log.e("musk", "data written");
            }
        }
    };


    /**
     * Set by the adapter-state receiver on STATE_OFF and read by the GATT disconnect handler to
     * choose a delayed finish.
     */
    private boolean is_ble_off=false;
    /**
     * Only STATE_OFF changes state here, by setting is_ble_off; the other states just log or
     * toast.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // The default ERROR makes a missing extra match no case, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(LightActivity.this, "Bluetooth is turned off. ", Toast.LENGTH_SHORT).show();
                        is_ble_off=true;
                        Log.e("dinuu","ble offff");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("dinuu", "Bluetooth is turning off.");
                        break;
                    case BluetoothAdapter.STATE_ON:

                        Log.e("dinuu","Bluetooth is turned on.");
                        Toast.makeText(LightActivity.this, "ON", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("dinuu", "Bluetooth is turning on.");
                        break;
                }
            }
        }
    };

    /**
     * The action strings must match those the service broadcasts; an action absent from this
     * filter never reaches broadcastReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_WRITE");
        return intentFilter;
    }


    @Override
    public void attachPresenter() {
        // The presenter gets this view before initUI runs; setNotification and sendData forward to
        // it.
        lightPresenter = new LightPresenter();
        lightPresenter.onAttachPresenter(this);
    }

    @Override
    public void setonClickListener() {
        // For dial devices the command carries the dial level; for others, on sends [1, 10] and
        // off sends [0, previous level byte]. Each tap flips isPowerOn and sends once.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device == 1 || device == 2 || device == 3) {
                    // Dial progress 35 becomes level 4 through getIntensity, so the byte sent is a
                    // tenth rounded up.
                    level_bulb = getIntensity(seekBar.getProgress());
                    lampCommandBytes[1] = (byte) level_bulb;
                    if (!isPowerOn) {
                        isPowerOn = true;
                        updateUI(1);
                        // Turning on with the dial at 0 would send on with no level, so the level
                        // is forced to 10 and the dial to 100.
                        if (level_bulb == 0) {
                            level_bulb = 10;
                            lampCommandBytes[1] = 10;
                            seekBar.setProgress(100);
                        }

                        Log.e("dinuu1", "power on==>" + level_bulb);
                        // Level 3 gives 3*10/2 - 50 = -35, a black overlay of alpha 89; level 10
                        // gives 0 and the icon keeps its colours.
                        powerButton.setColorFilter(applyLightness(((level_bulb * 10 / 2)) - 50));
                        percentage.setText("     " + (level_bulb * 10) + "%");
                        lampCommandBytes[0] = 1;
                    } else {
                        Log.e("dinuu1", "power off==>" + level_bulb);
                        updateUI(0);
                        isPowerOn = false;
                        percentage.setText("      0%");
                        // Off keeps the current level in byte 1, so the device still receives the
                        // last level with the off flag.
                        lampCommandBytes[0] = 0;
                    }
                    Log.e("dinuu", "level power=>app se==>" + level_bulb);
                    sendData();
                } else {
                    if (!isPowerOn) {
                        isPowerOn = true;
                        updateUI(1);
                        lampCommandBytes[0] = 1;
                        lampCommandBytes[1] = 10;
                    } else {
                        isPowerOn = false;
                        updateUI(0);
                        lampCommandBytes[0] = 0;
                    }
                    sendData();
                }
            }
        });

        // Only user drags act. Each one snaps the dial to a multiple of 10 and sends at most one
        // command per level change.
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean byUser) {
                Log.e("dinuu1==>oncheeuuu", Integer.toString(level_bulb * 10));
                if (byUser) {
                    level_bulb = getIntensity(seekBar.getProgress());
                    // Progress 43 becomes level 5 and the dial snaps to 50, so the dial only rests
                    // on tenths.
                    seekBar.setProgress(level_bulb * 10);
                    Log.e("dinnu1==>USER SE", Integer.toString(level_bulb * 10));
                    // Drags that stay within the same tenth yield the same level and send nothing,
                    // which avoids a flood of identical writes.
                    if (level_bulb != prevProgress) {

                        powerButton.setColorFilter(applyLightness(((level_bulb * 10 / 2)) - 50));
                        percentage.setText("     " + (level_bulb * 10) + "%");
                        lampCommandBytes[0] = 1;
                        lampCommandBytes[1] = (byte) level_bulb;
                        Log.e("dinuu1", "level seekbar=>app se==>" + level_bulb);
                        // Dragging to 0 sends an off command (byte 0 = 0). It uses
                        // updateUIOnSeekBar rather than updateUI, so the dial stays touchable and
                        // the user can drag it back up.
                        if ((level_bulb * 10) == 0) {
                            updateUIOnSeekBar(0);
                            isPowerOn = false;
                            percentage.setText("      0%");
                            lampCommandBytes[0] = 0;
                        } else {
                            updateUIOnSeekBar(1);
                            powerButton.setColorFilter(applyLightness(((level_bulb * 10 / 2)) - 50));
                            percentage.setText("     " +(level_bulb * 10) + "%");

                            lampCommandBytes[0] = 1;
                        }
                        sendData();
                        // Stored after the send so the next drag compares against the level just
                        // sent.
                        prevProgress = level_bulb;
                        Log.e("dinuu1==>insideeeeee", Integer.toString(level_bulb * 10));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }
        });
    }

    /**
     * Looks up the views, creates the command array and the adapter, and loads the on/off icons
     * for the device type before the listeners exist.
     */
    @Override
    public void initUI() {
        powerButton = findViewById(R.id.whitepower_button);
        seekBar = findViewById(R.id.circularSeekBar1);
        // The dial starts at full, so the first power tap sends level 10 unless the user drags
        // first.
        seekBar.setProgress(100);

        percentage = findViewById(R.id.percIntensity);
        current_text = findViewById(R.id.current_text);
        activepower_text = findViewById(R.id.activepower_text);
        apparentpower_text = findViewById(R.id.apparentpower_text);
        reactivepower_text = findViewById(R.id.reactivepower_text);
        activeenergy_text = findViewById(R.id.activeenergy_text);
        apparentenergy_text = findViewById(R.id.apparentenergy_text);
        reactiveenergy_text = findViewById(R.id.reactiveenergy_text);
        volt_text = findViewById(R.id.volt_text);
        // resOFF has not been loaded yet at this point, so the icon is set again below once the
        // drawables exist.
        updateUI(0);
        lampCommandBytes = new byte[2];
        BluetoothManager bluetoothManager = (BluetoothManager) getViewContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; disconnectDevice checks for that.
        bluetoothAdapter = bluetoothManager.getAdapter();
        ActionBar mActionBar = getSupportActionBar();
        // The title text is wrapped in an HTML font tag so the action bar shows it in white.
        mActionBar.setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        uri = "@drawable/bulb_on";
        uri2 = "@drawable/bulb_off";
        // getIdentifier resolves the "@drawable/name" string against this package and returns 0
        // when no such drawable exists.
        imageResource = getResources().getIdentifier(uri, null, getPackageName());
        resON = getResources().getDrawable(imageResource);
        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
        resOFF = getResources().getDrawable(imageResource2);
        seekBar.setVisibility(View.VISIBLE);
        percentage.setVisibility(View.VISIBLE);
        powerButton.setImageDrawable(resOFF);
        // A new device gets the picker and its choice is saved. A known device uses devType from
        // the intent, which must then be non-null because a switch on a null String throws.
        if (isDeviceNew) {
            showDeviceOptions();
        } else {
            switch (devType) {
                // bulb and default leave device at its initial 1.
                case "bulb":
                    uri = "@drawable/bulb_on";
                    uri2 = "@drawable/bulb_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.VISIBLE);
                    percentage.setVisibility(View.VISIBLE);
                    break;

                case "fan":
                    device = 2;
                    uri = "@drawable/fan_on";
                    uri2 = "@drawable/fan_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.VISIBLE);
                    percentage.setVisibility(View.VISIBLE);
                    break;

                case "refrigerator":
                    device = 4;
                    uri = "@drawable/refrigerator_on";
                    uri2 = "@drawable/refrigerator_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    // Types without a level hide the dial and percentage; device codes 4 to 6 also
                    // skip all dial updates in the listeners.
                    seekBar.setVisibility(View.GONE);
                    percentage.setVisibility(View.GONE);
                    break;

                case "ac":
                    device = 5;
                    uri = "@drawable/ac_on";
                    uri2 = "@drawable/ac_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.GONE);
                    percentage.setVisibility(View.GONE);
                    break;

                case "meter":
                    device = 6;
                    uri = "@drawable/electricmeter_on";
                    uri2 = "@drawable/electricmeter_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.GONE);
                    percentage.setVisibility(View.GONE);
                    break;

                case "others":
                    device = 3;
                    uri = "@drawable/switch_on";
                    uri2 = "@drawable/switch_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.VISIBLE);
                    percentage.setVisibility(View.VISIBLE);
                    break;

                default:
                    uri = "@drawable/bulb_on";
                    uri2 = "@drawable/bulb_off";
                    imageResource = getResources().getIdentifier(uri, null, getPackageName());
                    resON = getResources().getDrawable(imageResource);
                    imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                    resOFF = getResources().getDrawable(imageResource2);
                    seekBar.setVisibility(View.VISIBLE);
                    percentage.setVisibility(View.VISIBLE);
                    break;
            }
            powerButton.setImageDrawable(resOFF);
        }
    }

    /**
     * The list cannot be dismissed, so a type must be picked; each pick goes to a confirmation,
     * which reopens this list on No.
     */
    private void showDeviceOptions() {
        String[] deviceTypes = new String[]{"Bulb", "Fan", "Refrigerator", "Meter", "AC", "Others"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Device Type");
        builder.setItems(deviceTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The indices follow the order of the deviceTypes array (Bulb, Fan, Refrigerator,
                // Meter, AC, Others). Reordering the array without changing these cases would
                // store the wrong type.
                switch (which) {
                    case 0:
                        devType = "bulb";
                        break;

                    case 1:
                        devType = "fan";
                        break;

                    case 2:
                        devType = "refrigerator";
                        break;

                    case 3:
                        devType = "meter";
                        break;

                    case 4:
                        devType = "ac";
                        break;

                    case 5:
                        devType = "others";
                        break;

                    default:
                        devType = "bulb";
                        break;
                }
                showConfirmationAlert();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Yes applies the chosen type's icons, device code and dial visibility, then saves the type
     * under the connected address. No reopens the picker, so the user loops until a type is
     * confirmed.
     */
    private void showConfirmationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm " + devType + " as device type ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (devType) {
                    case "bulb":
                        uri = "@drawable/bulb_on";
                        uri2 = "@drawable/bulb_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;

                    case "fan":
                        device = 2;
                        uri = "@drawable/fan_on";
                        uri2 = "@drawable/fan_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;

                    case "refrigerator":
                        device = 4;
                        uri = "@drawable/refrigerator_on";
                        uri2 = "@drawable/refrigerator_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;

                    case "ac":
                        device = 5;
                        uri = "@drawable/ac_on";
                        uri2 = "@drawable/ac_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;

                    case "meter":
                        device = 6;
                        uri = "@drawable/electricmeter_on";
                        uri2 = "@drawable/electricmeter_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;

                    case "others":
                        device = 3;
                        uri = "@drawable/switch_on";
                        uri2 = "@drawable/switch_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;

                    default:
                        uri = "@drawable/bulb_on";
                        uri2 = "@drawable/bulb_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;
                }
                // Shows the new type's off icon, matching the start state used by initUI.
                powerButton.setImageDrawable(resOFF);
                sharedPreferences = getViewContext().getSharedPreferences("MySharePref", MODE_PRIVATE);
                editor = sharedPreferences.edit();
                Gson gson = new Gson();
                // The stored JSON is a map from device address to type string. The map must
                // already exist: Gson returns null for an empty string, and the result is used
                // directly.
                String json = sharedPreferences.getString("DeviceList", "");
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                hashMap = gson.fromJson(json, type);
                // The service must be bound here, since the key is its last connected address.
                hashMap.remove(bluetoothLeService.getLastConnectedDevice("ADDRESS"));
                hashMap.put(bluetoothLeService.getLastConnectedDevice("ADDRESS"), devType);
                json = gson.toJson(hashMap);
                editor.putString("DeviceList", json);
                // apply writes the preference in the background without blocking the dialog click.
                editor.apply();
                dialog.cancel();
                Toast.makeText(getViewContext(), "You can further change device type from side menu.", Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                showDeviceOptions();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Called after show; it still blocks back and outside taps from dismissing the question.
        alertDialog.setCancelable(false);
    }

    @Override
    public void setNotification() {
        // Called from onServiceConnected once a stored address exists, so the service and address
        // are set by then.
        lightPresenter.setNotification(bluetoothLeService, BTLE_DeviceAddress);
    }

    @Override
    public Context getViewContext() {
        // Returns the application context, not the activity; the dialogs here are built with the
        // activity instead.
        return getApplicationContext();
    }

    @Override
    public void sendData() {
        // Sends the shared array as it stands, so callers set both bytes before calling.
        lightPresenter.sendData(lampCommandBytes);
    }


    @Override
    protected void onDestroy() {
        // Disconnects on every destroy, including after a confirmed back press; this runs before
        // unbinding because it still uses the service.
        disconnectDevice();
        if (nDialog != null)
            nDialog.dismiss();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Same colours as updateUI, but it never changes touch enabling, so a dial dragged to 0 stays
     * draggable. Its off branch greys the dial for every device type.
     */
    public void updateUIOnSeekBar(int state) {
        if (state == 1) {
            if (device == 1 || device == 2 || device == 3) {
                seekBar.setCircleProgressColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerHaloColor(getResources().getColor(R.color.stblue1));
                percentage.setTextColor(getResources().getColor(R.color.stblue));
            }
            if (!isPowerButton) {

                powerButton.setImageDrawable(resON);
                isPowerButton = true;
            }
            Log.e("dinuu1==>touch true", Integer.toString(level_bulb * 10));
        } else {
            seekBar.setCircleProgressColor(getResources().getColor(R.color.light));
            seekBar.setPointerColor(getResources().getColor(R.color.light));
            seekBar.setPointerHaloColor(getResources().getColor(R.color.light));
            percentage.setTextColor(getResources().getColor(R.color.light));

            powerButton.setImageDrawable(resOFF);
            isPowerButton = false;
            Log.e("dinuu1==>touch falseee", Integer.toString(level_bulb * 10));
        }
    }

    /**
     * Switches the dial and icon between active and idle; only device codes 1 to 3 have their dial
     * recoloured and touch toggled.
     */
    @Override
    public void updateUI(int state) {
        if (state == 1) {
            if (device == 1 || device == 2 || device == 3) {
                seekBar.setCircleProgressColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerHaloColor(getResources().getColor(R.color.stblue1));
                seekBar.setIsTouchEnabled(true);
                percentage.setTextColor(getResources().getColor(R.color.stblue));
            }
            // The on icon is set only on the off-to-on change, which leaves any colour filter
            // already on the view in place.
            if (!isPowerButton) {

                powerButton.setImageDrawable(resON);
                isPowerButton = true;
            }
            Log.e("dinuu1==>touch true", Integer.toString(level_bulb * 10));
        } else {
            if (device == 1 || device == 2 || device == 3) {
                seekBar.setCircleProgressColor(getResources().getColor(R.color.light));
                seekBar.setPointerColor(getResources().getColor(R.color.light));
                seekBar.setPointerHaloColor(getResources().getColor(R.color.light));
                // Disabling touch means an off dial ignores drags until a power tap or an on
                // packet calls updateUI(1).
                seekBar.setIsTouchEnabled(false);
                percentage.setTextColor(getResources().getColor(R.color.light));
            }
            powerButton.setImageDrawable(resOFF);
            isPowerButton = false;
            Log.e("dinuu1==>touch falseee", Integer.toString(level_bulb * 10));
        }
    }

    @Override
    public void closeApp() {
        // Finishes this activity and every activity below it in the task with the same affinity.
        finishAffinity();
    }

    /**
     * Launches the system Bluetooth-enable request with REQUEST_ENABLE_BT as the request code.
     */
    public void onBluetooth(Intent requestBluetooth) {
        startActivityForResult(requestBluetooth, REQUEST_ENABLE_BT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.lightmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // device codes are 1 bulb, 2 fan, 3 others, 4 refrigerator, 5 ac and 6 meter. Only 1 to 3
        // have a dial, and the many "device == 1 || 2 || 3" checks rely on this numbering. device
        // is also set from the stored or confirmed type when the screen opens.
        switch (item.getItemId()) {
            case R.id.action_smartplug:
                device = 1;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.bulb_on);
                    // The tint is recomputed from the dial because a type without a dial may have
                    // cleared it.
                    powerButton.setColorFilter(applyLightness(((getIntensity(seekBar.getProgress()) * 10 / 2)) - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.bulb_off);
                    updateUI(0);
                }
                // resON and resOFF are reloaded after the updateUI call, so later updateUI calls
                // show the new type's icons.
                devType = "bulb";
                uri = "@drawable/bulb_on";
                uri2 = "@drawable/bulb_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            case R.id.action_fan:
                device = 2;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.fan_on);
                    powerButton.setColorFilter(applyLightness((getIntensity(seekBar.getProgress()) * 10 / 2) - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.fan_off);
                    updateUI(0);
                }

                devType = "fan";
                uri = "@drawable/fan_on";
                uri2 = "@drawable/fan_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            case R.id.action_refrigerator:
                device = 4;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.refrigerator_on);
                    // applyLightness(0) yields a fully transparent black overlay, which clears the
                    // dimming a dial type may have left on the icon.
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.refrigerator_off);
                    powerButton.setColorFilter(applyLightness(0));
                }
                devType = "refrigerator";
                uri = "@drawable/refrigerator_on";
                uri2 = "@drawable/refrigerator_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            case R.id.action_ac:
                device = 5;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.ac_on);
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.ac_off);
                    powerButton.setColorFilter(applyLightness(0));
                }
                devType = "ac";
                uri = "@drawable/ac_on";
                uri2 = "@drawable/ac_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            case R.id.action_meter:
                device = 6;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.electricmeter_on);
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.electricmeter_off);
                    powerButton.setColorFilter(applyLightness(0));
                }
                devType = "meter";
                uri = "@drawable/electricmeter_on";
                uri2 = "@drawable/electricmeter_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            case R.id.action_others:
                device = 3;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.switch_on);
                    powerButton.setColorFilter(applyLightness((getIntensity(seekBar.getProgress()) * 10 / 2) - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.switch_off);
                    updateUI(0);
                }
                devType = "others";
                uri = "@drawable/switch_on";
                uri2 = "@drawable/switch_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2, null, getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;

            default:
                // Unhandled items return here, so only a type change reaches the save below.
                return super.onOptionsItemSelected(item);
        }
        // Saves the new type under the connected address in the same way as the confirmation
        // dialog, with the same need for an existing map and a bound service.
        sharedPreferences = getViewContext().getSharedPreferences("MySharePref", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = sharedPreferences.getString("DeviceList", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        hashMap = gson.fromJson(json, type);
        hashMap.remove(bluetoothLeService.getLastConnectedDevice("ADDRESS"));
        hashMap.put(bluetoothLeService.getLastConnectedDevice("ADDRESS"), devType);
        json = gson.toJson(hashMap);
        editor.putString("DeviceList", json);
        editor.apply();
        return true;
    }

    /**
     * Positive values lay white of alpha lightness*255/100 over the whole image. Zero or negative
     * values lay black of alpha -lightness*255/100 over the image's own pixels only (SRC_ATOP).
     * Example: -35 gives alpha 89 black. Dial levels 0 to 100 become -50 to 0, so those callers
     * only darken.
     */
    public static PorterDuffColorFilter applyLightness(int lightness) {
        int color;
        PorterDuffColorFilter filter;
        if (lightness > 0) {
            color = ((lightness * 255) / 100);
            filter = new PorterDuffColorFilter(Color.argb(color, 255, 255, 255), PorterDuff.Mode.SRC_OVER);
        } else {
            color = (((-1) * lightness * 255) / 100);
            filter = new PorterDuffColorFilter(Color.argb(color, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        return filter;
    }

    @Override
    public int getIntensity(int percentage) {
        int intensity = 0;
        if (percentage > 0 && percentage <= 10) {
            intensity = 1;
        } else if (percentage > 10 && percentage <= 20) {
            intensity = 2;
        } else if (percentage > 20 && percentage <= 30) {
            intensity = 3;
        } else if (percentage > 30 && percentage <= 40) {
            intensity = 4;
        } else if (percentage > 40 && percentage <= 50) {
            intensity = 5;
        } else if (percentage > 50 && percentage <= 60) {
            intensity = 6;
        } else if (percentage > 60 && percentage <= 70) {
            intensity = 7;
        } else if (percentage > 70 && percentage <= 80) {
            intensity = 8;
        } else if (percentage > 80 && percentage <= 90) {
            intensity = 9;
        } else if (percentage > 90 && percentage <= 100) {
            intensity = 10;
        }
        return intensity;
    }
}
