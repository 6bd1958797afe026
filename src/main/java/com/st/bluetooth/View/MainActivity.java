/*
 * Runs the scan-and-connect screen. It binds BluetoothLeService, hands scanning, permissions and
 * connecting to a BLPresenter, and shows the presenter's scan results in a RecyclerView. The
 * binding completes asynchronously, so bluetoothLeService stays null until onServiceConnected
 * runs. The presenter receives the service only when connectDevice is called. While resumed, the
 * activity listens for the services-discovered broadcast and asks the presenter to enable
 * notifications on the last connected address. On success it starts LightActivity with the device
 * type and whether the plug was new.
 */
package com.st.bluetooth.View;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.st.bleplug.R;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.Presenter.BLPresenter;
import com.st.bluetooth.Presenter.Interfaces.ViewInterface;
import com.st.bluetooth.View.Adapter.DeviceListAdapter;

import java.util.ArrayList;

/**
 * The launcher: scans for plugs, lists them and connects to the one picked, then opens
 * LightActivity once the plug's services are found.
 */
public class MainActivity extends AppCompatActivity implements ViewInterface {

    /**
     * Request code for the enable-Bluetooth prompt that onBluetooth starts.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BLPresenter blPresenter;
    private BluetoothLeService bluetoothLeService;
    private RecyclerView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar mActionBar = getSupportActionBar();
        // The title is wrapped in a font tag so it renders white; its text still reads as the
        // plain app name.
        mActionBar.setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        deviceList = findViewById(R.id.device_list);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new scan through the presenter.
                blPresenter.scanLeDevice(true);
            }
        });
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onDestroy
        // unbinds it.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        blPresenter = new BLPresenter();
        // The presenter is attached to this activity before any scan tap can reach it.
        blPresenter.onAttachPresenter(this);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds because the service's onBind returns its LocalBinder.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost, not on unbindService.
            bluetoothLeService = null;
        }
    };

    /**
     * Once the connected plug's services are found, its notifications are turned on and the
     * control screen opens.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The address comes from the service's in-memory map under "ADDRESS". If the presenter
            // returns false, the control screen does not open.
            if (blPresenter.setNotification(bluetoothLeService, bluetoothLeService.getLastConnectedDevice("ADDRESS"))) {
                Intent lightIntent = new Intent(MainActivity.this, LightActivity.class);
                lightIntent.putExtra("DeviceType", blPresenter.getDevType());
                lightIntent.putExtra("IsDeviceNew", blPresenter.getIsDeviceNew());
                startActivity(lightIntent);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a services-discovered broadcast that arrives while
        // paused is not handled here.
        registerReceiver(broadcastReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public void connectDevice(int position) {
        // Passes the bound service, which is null until onServiceConnected has run, along with the
        // tapped row's position.
        blPresenter.connectDevice(position, bluetoothLeService);
    }

    @Override
    public Context getViewContext() {
        // The presenter and toasts get the application context here, not the activity.
        return getApplicationContext();
    }

    @Override
    public MainActivity getViewActivity() {
        return this;
    }

    @Override
    public void showBTUnsupported() {
        SharedFunctions.showToast(getViewContext(), "Bluetooth is not supported on this device.");
        // The activity closes right after the toast.
        finish();
    }

    @Override
    public void updateDeviceList(ArrayList<DeviceItem> deviceItemList) {
        // A fresh adapter is set on each update, so the list shows exactly the items passed in.
        deviceList.setAdapter(new DeviceListAdapter(this, deviceItemList));
    }

    @Override
    public void onBluetooth(Intent requestBluetooth) {
        startActivityForResult(requestBluetooth, REQUEST_ENABLE_BT);
    }

    @Override
    public void closeApp() {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        finishAffinity();
    }
}
