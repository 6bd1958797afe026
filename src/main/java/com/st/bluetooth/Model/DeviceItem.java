package com.st.bluetooth.Model;

/**
 * A plug found by the scan: its advertised name and its address.
 */
public class DeviceItem {

    private String deviceName;
    private String deviceAddress;

    public DeviceItem(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
