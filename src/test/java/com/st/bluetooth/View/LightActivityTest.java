/*
 * Drives LightActivity end to end under Robolectric. Each test reaches it the way a user does,
 * through MainActivity's scan and connect with a PlugStandIn advertising. Each test then checks
 * the dialogs, dial, power button, GATT writes and readings. Written bytes and the closed state
 * are read back from the shadow of the GATT client opened to ADDRESS. Each step that posts work is
 * followed by idling the main looper, and timed behaviour is checked with idleFor. Stored device
 * types are read from the "MySharePref" preferences as a JSON object keyed by address.
 */
package com.st.bluetooth.View;

import static com.st.bluetooth.View.MainActivityTest.ADDRESS;
import static com.st.bluetooth.View.MainActivityTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.bleplug.R;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.CircularSeekBar;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Stubs.PlugStandIn;
import com.st.bluetooth.Stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PlugStandIn plug;

    /**
     * Starts the app, scans, connects to the plug stand-in and opens the control screen it leads to.
     */
    private LightActivity open() {
        // Scanning finds devices only with the adapter enabled; a disabled adapter leads to the
        // enable prompt instead.
        shadowOf(adapter).setEnabled(true);
        plug = new PlugStandIn(StartApp.PLUG_NAME, ADDRESS);
        plug.advertise();
        Intent intent = MainActivityTest.scanAndConnect(StartApp.launch().get());
        // The intent built by MainActivity, with its DeviceType and IsDeviceNew extras, starts the
        // control screen, so the screen sees exactly what the connection produced.
        LightActivity activity = Robolectric.buildActivity(LightActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private BluetoothGatt gatt() {
        // The first client opened to ADDRESS. Each test opens one connection, so get(0) is the
        // client that receives the writes.
        return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    }

    private String text(LightActivity activity, int id) {
        // trim strips surrounding whitespace so the shown values compare as bare numbers and
        // percentages.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private String storedTypes() {
        // Gives null when nothing has been stored yet.
        return application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).getString("DeviceList", null);
    }

    private void press(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touchDial(CircularSeekBar dial, int percent) {
        // Maps percent to an angle clockwise from the top, 3.6 degrees per percent, at a point a
        // third of the width from the centre. This matches the dial's own atan2 reading: 77
        // percent gives 277.2 degrees, which CircularSeekBar.onTouchEvent turns back into 77.
        double angle = Math.toRadians(percent * 3.6);
        float radius = dial.getWidth() / 3f;
        float x = dial.getWidth() / 2f + (float) (radius * Math.sin(angle));
        float y = dial.getHeight() / 2f - (float) (radius * Math.cos(angle));
        // Only ACTION_DOWN is sent, which both starts tracking and sets progress. With no
        // ACTION_UP, onStopTrackingTouch is never called.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void newPlugGetsTypePickerUntilATypeIsConfirmed() {
        LightActivity activity = open();
        // A new plug, with IsDeviceNew true, gets the type picker as soon as the screen opens.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Device Type", shadowOf(picker).getTitle());
        // Item 1 is expected to be fan, and declining the confirmation must bring the picker back.
        shadowOf(picker).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Confirm fan as device type ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Device Type", shadowOf(picker).getTitle());
        shadowOf(picker).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming item 2 replaces the type stored at connect, bulb, with refrigerator, and that
        // type hides the dial.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"" + ADDRESS + "\":\"refrigerator\"}", storedTypes());
        assertEquals(View.GONE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
    }

    @Test
    public void knownPlugShowsItsStoredType() {
        // Storing meter for ADDRESS beforehand makes the plug known, so no picker should appear
        // and the power icon starts in its off state.
        application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).edit()
                .putString("DeviceList", "{\"" + ADDRESS + "\":\"meter\"}").commit();
        LightActivity activity = open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
        ImageView power = activity.findViewById(R.id.whitepower_button);
        assertEquals(R.drawable.electricmeter_off, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void powerButtonSwitchesTheLoadAndTurnsOnFromZeroAtFullLevel() {
        LightActivity activity = open();
        View power = activity.findViewById(R.id.whitepower_button);
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);
        // The first press is expected to write {1, 10}, on at level 10, shown as 100%. The second
        // writes {0, 10}, which keeps level 10 but turns the load off.
        press(power);
        assertArrayEquals(new byte[]{1, 10}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals("100%", text(activity, R.id.percIntensity));
        press(power);
        assertArrayEquals(new byte[]{0, 10}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals("0%", text(activity, R.id.percIntensity));
        assertEquals(R.drawable.bulb_off, shadowOf(((ImageView) power).getDrawable()).getCreatedFromResId());

        press(power);
        // With the load on, dragging to zero is expected to send {0, 0}, off at level 0.
        touchDial(dial, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0, 0}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals(0, dial.getProgress());
        // Turning on from level 0 must restart at full level: {1, 10} is written and the dial goes
        // back to 100.
        press(power);
        assertArrayEquals(new byte[]{1, 10}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals(100, dial.getProgress());
    }

    @Test
    public void draggingTheDialSnapsToTenPercentStepsAndSendsTheLevel() {
        LightActivity activity = open();
        CircularSeekBar dial = activity.findViewById(R.id.circularSeekBar1);
        // While the load is off, a touch at 77 leaves the dial at 100.
        touchDial(dial, 77);
        assertEquals(100, dial.getProgress());

        press(activity.findViewById(R.id.whitepower_button));
        touchDial(dial, 77);
        // Once on, 77 goes to the nearest ten, 80, and the level is sent as {1, 8}. The percent
        // text updates only after the looper idles.
        assertEquals(80, dial.getProgress());
        assertArrayEquals(new byte[]{1, 8}, shadowOf(gatt()).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", text(activity, R.id.percIntensity));
    }

    @Test
    public void plugReadingsAreDecodedAndShown() {
        LightActivity activity = open();
        View power = activity.findViewById(R.id.whitepower_button);
        press(power);
        // 230 is expected in the voltage field right after switching on, before any reading
        // arrives.
        assertEquals("230", text(activity, R.id.volt_text));
        plug.sendReadings();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected values come from PlugStandIn.sendReadings, delivered through
        // ACTION_DATA_AVAILABLE.
        assertEquals("326", text(activity, R.id.current_text));
        assertEquals("60", text(activity, R.id.activepower_text));
        assertEquals("75", text(activity, R.id.apparentpower_text));
        assertEquals("45", text(activity, R.id.reactivepower_text));

        // A three-byte payload must leave the shown current unchanged; idling for an hour lets
        // time pass at the last powers.
        application.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[]{3, 1, 2}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals("326", text(activity, R.id.current_text));
        press(power);
        // Switching off then shows each energy as its power held for that hour: 60 gives 60.0, 75
        // gives 75.0 and 45 gives 45.0.
        assertEquals("60.0", text(activity, R.id.activeenergy_text));
        assertEquals("75.0", text(activity, R.id.apparentenergy_text));
        assertEquals("45.0", text(activity, R.id.reactiveenergy_text));
        assertEquals("0%", text(activity, R.id.percIntensity));
    }

    @Test
    public void typeMenuSetsIconsDialAndStoredType() {
        LightActivity activity = open();
        ImageView power = activity.findViewById(R.id.whitepower_button);
        // A menu choice takes effect without a dialog and overwrites the stored type each time.
        shadowOf(activity).clickMenuItem(R.id.action_ac);
        assertEquals(View.GONE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
        assertEquals("{\"" + ADDRESS + "\":\"ac\"}", storedTypes());
        press(power);
        assertEquals(R.drawable.ac_on, shadowOf(power.getDrawable()).getCreatedFromResId());

        // Switching to fan while the load is on shows fan_on right away, and fan is the type that
        // makes the dial visible here.
        shadowOf(activity).clickMenuItem(R.id.action_fan);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circularSeekBar1).getVisibility());
        assertEquals(R.drawable.fan_on, shadowOf(power.getDrawable()).getCreatedFromResId());
        assertEquals("{\"" + ADDRESS + "\":\"fan\"}", storedTypes());
    }

    @Test
    public void backDisconnectsThePlugAndClosesTheScreen() {
        LightActivity activity = open();
        activity.onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to disconnect the BLE device ?", shadowOf(alert).getMessage());
        // Confirming shows the progress dialog, closes the GATT client and finishes the screen.
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Disconnecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(shadowOf(gatt()).isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothTurnedOffClosesTheScreenTwoSecondsAfterTheLinkDrops() {
        LightActivity activity = open();
        // Only the STATE_OFF broadcast is sent, and the toast is expected at once.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth is turned off. ", ShadowToast.getTextOfLatestToast());
        shadowOf(gatt()).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open when the link drops and finishes only after two more seconds have
        // passed.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void warningBT2HandsTheChoiceToLightActivity() {
        LightActivity activity = open();
        // warningBT2 is shared code. Here its positive button must start the enable request from
        // LightActivity, and its negative button must finish that activity.
        SharedFunctions.warningBT2(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        SharedFunctions.warningBT2(activity);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
