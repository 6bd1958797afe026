/*
 * Presenter for the light control screen, which writes command bytes to a connected device.
 * setNotification only stores the Bluetooth service and the device address. Each sendData call
 * then looks up the dongle service and its RX characteristic again and writes the bytes.
 */
package com.st.bluetooth.Presenter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Presenter.Interfaces.LightPresenterInterface;
import com.st.bluetooth.Presenter.Interfaces.LightViewInterface;

public class LightPresenter implements LightPresenterInterface {
    private LightViewInterface lightViewInterface;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothLeService bluetoothLeService;
    private String deviceAddress;

    @Override
    public void onAttachPresenter(LightViewInterface lightViewInterface) {
        this.lightViewInterface = lightViewInterface;

    }

    @Override
    public void setNotification(BluetoothLeService bluetoothLeService, String deviceAddress) {
        this.bluetoothLeService = bluetoothLeService;
        this.deviceAddress = deviceAddress;
    }



    @Override
    public void sendData(byte[] data) {
        // Nothing is sent, and no error is reported, if setNotification was never called or the
        // service or RX characteristic cannot be found.
        if(this.bluetoothLeService != null) {
            // Gets an service object
            this.gattService = this.bluetoothLeService.getService(deviceAddress, BluetoothLeService.DONGLE_SERVICE);
            if (this.gattService != null) {
                this.rxCharacteristic = this.gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);

                  /* ****  Send Command ***** */
                if (rxCharacteristic != null) {
                    // Write-without-response is set before writing. The write happens only when
                    // the characteristic's properties include PROPERTY_WRITE, so one without that
                    // bit is skipped silently.
                    rxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    final int charaProp = rxCharacteristic.getProperties();

                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        bluetoothLeService.writeCharacteristic(deviceAddress, rxCharacteristic, data);
                        Log.e("TARN", "writeCharacteristic called from activity");
                        Log.e("rowy", "level=>app se command send hui==>"+ deviceAddress+"**==>"+this.rxCharacteristic.getValue()[1]);
                    }

                }
            }
        }//bluetoothLeService end
    }


}
