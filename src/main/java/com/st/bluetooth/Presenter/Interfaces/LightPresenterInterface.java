/*
 * Declares what the control screen's presenter offers: attaching a LightViewInterface, enabling
 * notifications for an address through BluetoothLeService, and sending raw command bytes.
 */
package com.st.bluetooth.Presenter.Interfaces;

import com.st.bluetooth.Constant.BluetoothLeService;

public interface LightPresenterInterface {

    void onAttachPresenter(LightViewInterface lightViewInterface);

    void setNotification(BluetoothLeService bluetoothLeService, String deviceAddress);

    void sendData(byte[] data);
}
