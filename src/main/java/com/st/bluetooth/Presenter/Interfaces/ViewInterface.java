/*
 * Declares what the scan screen gives its presenter: a context and the activity itself, a
 * Bluetooth-unsupported notice, device list updates, an enable-Bluetooth request, and closing.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.content.Context;
import android.content.Intent;

import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.View.MainActivity;

import java.util.ArrayList;

public interface ViewInterface {

    Context getViewContext();

    MainActivity getViewActivity();

    void showBTUnsupported();

    void updateDeviceList(ArrayList<DeviceItem> deviceItemList);

    void onBluetooth(Intent requestBluetooth);

    void closeApp();
}
