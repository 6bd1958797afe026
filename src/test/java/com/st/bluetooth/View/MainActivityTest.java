/*
 * Checks MainActivity and BLPresenter under Robolectric. It covers the start-up prompts for
 * location and Bluetooth, and closing when Bluetooth is refused or missing. It also covers which
 * advertisers a scan lists and when the scan stops, and what a connection stores and passes on.
 * StartApp.launch starts the activity, and PlugStandIn makes a device advertise at an address. The
 * static click and scanAndConnect helpers are also used by LightActivityTest to reach the control
 * screen. setUp clears Dexter's static state so a permission request from one test does not carry
 * into the next.
 */
package com.st.bluetooth.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.st.bleplug.R;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Presenter.BLPresenter;
import com.st.bluetooth.Stubs.PlugStandIn;
import com.st.bluetooth.Stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared with LightActivityTest so both files use the same shadow device and the same
     * preference key.
     */
    static final String ADDRESS = StartApp.PLUG_ADDRESS;
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Dexter keeps its one request in a static field, which outlives a test in Robolectric.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        // The static field is cleared, so no request from an earlier test is still held there.
        dexter.set(null, null);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs whatever the button's listener posted, such as the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans with the plug advertising, taps the first row's Connect and returns the intent that
     * opens the control screen.
     */
    static Intent scanAndConnect(MainActivity activity) {
        activity.findViewById(R.id.btn_scan).performClick();
        // The idle delivers the advertised scan result, so row 0 exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.device_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_connect).performClick();
        // Gives the connection's follow-up work three seconds of main-looper time to reach the
        // start of the control screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent;
        // Started activities are drained in order, skipping others such as Dexter's permission
        // screen, until the LightActivity intent turns up.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!LightActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void startAsksForPermissionBluetoothAndLocation() {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off so the start-up location prompt appears.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setLocationEnabled(false);
        MainActivity activity = StartApp.launch().get();

        assertEquals("BLE Plug", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.btn_scan));
        // Dexter's own activity is the first one started, for the permission request.
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Permission Needed", shadowOf(gps).getTitle());
        click(gps, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());

        // The Bluetooth dialog was shown first, so it is at index 0, while the latest dialog is
        // the location one.
        AlertDialog bluetooth = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        assertEquals("Bluetooth Turned Off!", shadowOf(bluetooth).getTitle());
        click(bluetooth, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void locationCountsAsOnInAnyModeButOff() {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network provider alone is enough for checkGpsStatus to report location as on.
        assertTrue(SharedFunctions.checkGpsStatus(application));
    }

    @Test
    public void startEndsWithoutBluetooth() {
        MainActivity refused = StartApp.launch().get();
        // The adapter is off by default, so the latest dialog is the Bluetooth prompt, and
        // declining it ends the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        // With no Bluetooth support at all, the activity ends by itself after the toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity unsupported = StartApp.launch().get();
        assertTrue(unsupported.isFinishing());
        assertEquals("Bluetooth is not supported on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsEachAcceptedPlugOnceAndStops() {
        shadowOf(adapter).setEnabled(true);
        PlugStandIn plug = new PlugStandIn(StartApp.PLUG_NAME, ADDRESS);
        plug.advertise();
        // Headphones also advertises, but the expected count leaves it out of the list.
        new PlugStandIn("Headphones", "02:11:22:33:44:66").advertise();
        MainActivity activity = StartApp.launch().get();

        activity.findViewById(R.id.btn_scan).performClick();
        // The plug advertising again after the scan starts must not add a second row. The other
        // STDES-BLUEPLUG2 address brings the count to 2.
        plug.advertise();
        new PlugStandIn("STDES-BLUEPLUG2", "02:11:22:33:44:77").advertise();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView address = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_address);
        assertEquals(ADDRESS, address.getText().toString());

        // By ten seconds the scan must have stopped, with no scan callbacks left registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithBluetoothOffAsksToTurnItOn() {
        MainActivity activity = StartApp.launch().get();
        activity.findViewById(R.id.btn_scan).performClick();
        // With Bluetooth off, Scan starts the enable request instead of scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void connectStoresNewPlugAsBulbAndOpensControlScreen() {
        shadowOf(adapter).setEnabled(true);
        new PlugStandIn(StartApp.PLUG_NAME, ADDRESS).advertise();
        Intent intent = scanAndConnect(StartApp.launch().get());

        // The plug name is toasted, and "Service Supported !" is the last toast shown.
        assertTrue(ShadowToast.showedToast(StartApp.PLUG_NAME));
        assertEquals("Service Supported !", ShadowToast.getTextOfLatestToast());
        // A plug not seen before is stored and passed on as bulb, with IsDeviceNew true.
        assertEquals("bulb", intent.getStringExtra("DeviceType"));
        assertTrue(intent.getBooleanExtra("IsDeviceNew", false));
        assertEquals("{\"" + ADDRESS + "\":\"bulb\"}",
                application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).getString("DeviceList", null));
    }

    @Test
    public void checkSharedPrefKnowsStoredAddressesAndAddsNewOnes() {
        application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).edit()
                .putString("DeviceList", "{\"" + ADDRESS + "\":\"fan\"}").commit();
        BLPresenter presenter = new BLPresenter();
        presenter.onAttachPresenter(StartApp.launch().get());

        // checkSharedPref returns false for a known address and loads its stored type. For an
        // unknown address it returns true and stores bulb, so a repeat call returns false.
        assertFalse(presenter.checkSharedPref(ADDRESS));
        assertEquals("fan", presenter.getDevType());
        assertTrue(presenter.checkSharedPref("02:11:22:33:44:66"));
        assertEquals("bulb", presenter.getDevType());
        assertFalse(presenter.checkSharedPref("02:11:22:33:44:66"));
    }
}
