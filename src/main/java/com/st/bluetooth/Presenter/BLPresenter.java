/*
 * Presenter for the device list screen: it scans for Bluetooth LE devices, keeps a list of
 * matching boards, connects to a chosen one and enables notifications on its TX characteristic.
 * onAttachPresenter must run first, because it sets the view, context, device list, adapter and
 * handler that the other methods use. A scan fills deviceItemList through the scan callback and
 * pushes the list to the view. connectDevice then picks an entry by list position and records it
 * in shared preferences, so devType and getIsDeviceNew describe the last device connected.
 */
package com.st.bluetooth.Presenter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.Presenter.Interfaces.PresenterInterface;
import com.st.bluetooth.Presenter.Interfaces.ViewInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class BLPresenter implements PresenterInterface, Handler.Callback {

    private ViewInterface viewInterface;
    /**
     * Scan length in milliseconds: a started scan stops itself after 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;
    private Context context;
    private BluetoothLeService bluetoothLeService;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * Matching devices from the current scan. The list is cleared at every scanLeDevice call and
     * indexed by position in connectDevice.
     */
    private ArrayList<DeviceItem> deviceItemList;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Address-to-type map that checkSharedPref reads from and writes back to preferences as JSON.
     */
    HashMap<String,String> hashMap;
    Gson gson;
    /**
     * Type of the device last checked by checkSharedPref; new entries get "bulb".
     */
    String devType;
    /**
     * Stays true until checkSharedPref finds the address already stored.
     */
    boolean isDeviceNew=true;

    /**
     * Location permission is requested first. A null adapter makes the view report Bluetooth as
     * unsupported and skips the enable dialog. The Bluetooth and location dialogs appear only when
     * that service is off.
     */
    @Override
    public void onAttachPresenter(ViewInterface viewInterface) {

        this.viewInterface = viewInterface;
        this.context = this.viewInterface.getViewContext();
        this.deviceItemList = new ArrayList<>();
               /* Location permission, needed for BLE scanning */
        this.requestLocationPermission();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) viewInterface.getViewContext().getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (this.mBluetoothAdapter == null) {
            viewInterface.showBTUnsupported();
        }

        //Turn On Bluetooth
        if (this.mBluetoothAdapter != null && !this.mBluetoothAdapter.isEnabled()) {
            SharedFunctions.warningBT(viewInterface.getViewActivity());
        }

        // The handler routes messages to this presenter's handleMessage and is used only to post
        // the delayed scan stop.
        mHandler = new Handler(this);

        if(!SharedFunctions.checkGpsStatus(viewInterface.getViewContext())){
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }

    }
    /*
    ***********************************************************************************************
    *** "Callback to scan BLE for search results" ***
    ***********************************************************************************************
    */

    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.e("SCan", "" + callbackType);
                    byte[] data = result.getScanRecord().getBytes();
                    Log.e("tarn","onscanresult");
                    String address = result.getDevice().getAddress();
                    Log.d("Rowan","Scan Result =>>"+address);

                    {
                        // Addresses compare case-insensitively. A device already in the list
                        // returns early, so repeat advertisements do not update the view again.
                        for (int i = 0; i < deviceItemList.size(); i++) {
                            if (deviceItemList.get(i).getDeviceAddress().equalsIgnoreCase(address)) {
                                return;
                            }
                        }
                        // Devices without a name are not added, but the list is still sent to the
                        // view.
                        if(result.getDevice().getName()!=null){
                            // By operator precedence, the first two names also need the byte at
                            // index 4 of the raw scan record to equal 0x09, while the last two
                            // names are accepted on name alone.
                            if((( result.getDevice().getName().equals("STEVAL-BLUEPLUG1") || result.getDevice().getName().equals("STEVAL-RFPLUG01")
                            ) && data[4]==0x09|| result.getDevice().getName().equals("STEVAL-BLUEPLUG2")|| result.getDevice().getName().equals("STDES-BLUEPLUG2"))){
                                Log.d("Rowan","Item added to deviceitemlist");
                                deviceItemList.add(new DeviceItem( result.getDevice().getName(), result.getDevice().getAddress()));
                            }
                        }

                    }
                    viewInterface.updateDeviceList(deviceItemList);
                }
            };

    /**
     * Starts a timed scan when enable is true and stops it otherwise; either way the list is
     * cleared first. Scanning starts or stops only when the adapter is enabled and an LE scanner
     * exists; otherwise the view is asked to enable Bluetooth. Needs a non-null adapter and the
     * handler from onAttachPresenter.
     */
    @Override
    public void scanLeDevice(boolean enable) {
        if(deviceItemList!=null&&deviceItemList.size()>0)
            deviceItemList.clear();
        final BluetoothLeScanner bluetoothLeScanner = this.mBluetoothAdapter.getBluetoothLeScanner();

        if(!this.mBluetoothAdapter.isEnabled()) {
            viewInterface.onBluetooth(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        if(!SharedFunctions.checkGpsStatus(viewInterface.getViewContext())){
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }
        if (this.mBluetoothAdapter.isEnabled() && (bluetoothLeScanner != null)) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        // The stop is issued only while the adapter is still on.
                        if(mBluetoothAdapter.isEnabled()){
                            Log.d("Rowan","Scan stopped");
                            bluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                    }
                }, SCAN_PERIOD);

                mScanning = true;
                Log.d("Rowan","Scan started");
                bluetoothLeScanner.startScan(mLeScanCallback);

            }else{
                mScanning = false;
                Log.d("Rowan","Scan stopped 2");
                bluetoothLeScanner.stopScan(mLeScanCallback);

            }
        }

    }

    /**
     * Asks for fine location through Dexter. A grant does nothing, a denial only logs, and when a
     * rationale is due the request simply continues without showing one.
     */
    @Override
    public void requestLocationPermission() {
        Log.e("tarn","requestLocationPermission");
        Dexter.withActivity(this.viewInterface.getViewActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {}

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.e("Tarn","location permission denied");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Connects to the list entry at position after a 3000 ms delay; position must be a valid index
     * into deviceItemList. The preference check runs immediately, so getIsDeviceNew and getDevType
     * reflect this device before the connection is tried.
     */
    @Override
    public void connectDevice(int position,final BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
        final String deviceAddress=deviceItemList.get(position).getDeviceAddress();
        final String deviceName=deviceItemList.get(position).getDeviceName();
        Log.d("Rowan","device address==>"+deviceAddress+"Device Name==>"+deviceName);
        if(!this.mBluetoothAdapter.isEnabled()) {
            viewInterface.onBluetooth(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        if(!SharedFunctions.checkGpsStatus(viewInterface.getViewContext())){
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }

        isDeviceNew= checkSharedPref(deviceAddress);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // On success, the address and name are stored as the last connected device under
                // the keys "ADDRESS" and "NAME"; on failure only a "Failure" toast appears.
                if(bluetoothLeService.connect(deviceAddress, mBluetoothAdapter)) {
                    SharedFunctions.showToast(viewInterface.getViewContext(), deviceName);
                    bluetoothLeService.setLastConnectedDevice(deviceAddress, "ADDRESS");
                    bluetoothLeService.setLastConnectedDevice(deviceName, "NAME");

                }else{
                    SharedFunctions.showToast(viewInterface.getViewContext(), "Failure");
                }
            }
        }, 3000);



    }
    /**
     * Looks up deviceAddress in the "DeviceList" JSON map stored in the "MySharePref" preferences.
     * A known address sets devType to its stored value and returns false. An unknown one is added
     * as "bulb", the map is written back, and the method returns true. Example: map {A:"bulb"}
     * with address B becomes {A:"bulb",B:"bulb"} and returns true; address A gives false. Keys
     * compare exactly, unlike the case-insensitive scan check.
     */
    public boolean checkSharedPref(String deviceAddress){
        sharedPreferences = viewInterface.getViewContext().getSharedPreferences("MySharePref",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = sharedPreferences.getString("DeviceList",null);

        // When no JSON is stored yet, a new map holding only this address is created and saved.
        if(json!=null) {
             hashMap = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            if(hashMap.containsKey(deviceAddress)){
                devType= hashMap.get(deviceAddress);
                return false;
            }else {
                hashMap.put(deviceAddress, "bulb");
                devType="bulb";
                json = gson.toJson(hashMap);
                editor.putString("DeviceList", json);
                editor.apply();
            }
        }else{
            hashMap= new HashMap<>();
            hashMap.put(deviceAddress,"bulb");
            devType="bulb";
            json = gson.toJson(hashMap);
            editor.putString("DeviceList", json);
            editor.apply();
        }
        return true;
    }

    /**
     * Returns false, leaving every message unhandled; the handler is used only for posted
     * runnables.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Looks up the dongle service on deviceAddress and enables notifications on its TX
     * characteristic. Returns true only when both exist. A missing service shows "Service Not
     * Supported !", while a missing characteristic returns false without a toast.
     */
    @Override
    public boolean setNotification(BluetoothLeService bluetoothLeService, String deviceAddress) {
        this.bluetoothLeService = bluetoothLeService;
        this.gattService = bluetoothLeService.getService(deviceAddress, BluetoothLeService.DONGLE_SERVICE);
        if (this.gattService != null) {
            txCharacteristic = this.gattService.getCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC);

            if(txCharacteristic != null){
                bluetoothLeService.setCharacteristicNotification(txCharacteristic,true);
                SharedFunctions.showToast(viewInterface.getViewContext(),"Service Supported !");
                return true;
            }
        }else{
            SharedFunctions.showToast(viewInterface.getViewContext(),"Service Not Supported !");
        }
        return false;
    }

    @Override
    public BluetoothAdapter getBtAdapter() {
        return this.mBluetoothAdapter;
    }

    /**
     * Type of the device last passed to checkSharedPref; null before any connect.
     */
    public String getDevType(){
        return this.devType;
    }
    public boolean getIsDeviceNew(){
        return isDeviceNew;
    }
}
