/*
 * Declares the scan screen's presenter: BLE scanning on or off, the location permission request,
 * connecting by list position through BluetoothLeService, notification setup that reports success,
 * and access to the adapter.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.bluetooth.BluetoothAdapter;

import com.st.bluetooth.Constant.BluetoothLeService;

public interface PresenterInterface {

    void onAttachPresenter(ViewInterface viewInterface);

    void scanLeDevice(boolean enable);

    void requestLocationPermission();

    void connectDevice(int position, BluetoothLeService bluetoothLeService);

    boolean setNotification(BluetoothLeService bluetoothLeService, String deviceAddress);

    BluetoothAdapter getBtAdapter();
}
