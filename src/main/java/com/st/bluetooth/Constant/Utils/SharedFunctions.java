/*
 * Static helpers for the Bluetooth screens: a short toast, a location check, and dialogs asking
 * the user to turn on location or Bluetooth. The location dialog sends the user to the system
 * location settings screen. The two Bluetooth dialogs call back into the owning activity, either
 * to request that Bluetooth be enabled or to close the app.
 */
package com.st.bluetooth.Constant.Utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.st.bluetooth.View.LightActivity;
import com.st.bluetooth.View.MainActivity;

public final class SharedFunctions {

    public static void showToast(Context context,String toastString){
        Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a Yes/No dialog. Yes dismisses it and opens the location settings screen through
     * turnGPSOn; No only dismisses it.
     */
    public static void alertGps(final MainActivity mainActivity){
        AlertDialog.Builder builder= new AlertDialog.Builder(mainActivity);
        builder.setTitle("Location Permission Needed");
        builder.setMessage("App can't run with the Location Service Turned Off.Turn On GPS?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
                turnGPSOn(mainActivity);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });

        builder.show();
        builder.setCancelable(false);

    }

    /**
     * Reads the secure LOCATION_MODE setting, defaulting to LOCATION_MODE_OFF when the setting is
     * absent, so a missing value counts as location off.
     */
    public static int getLocationMode(Context context) {

        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Reports location as available when the GPS provider is enabled, or failing that, when the
     * location mode is anything other than off. For example, with GPS disabled but a network-only
     * mode set, the result is still true.
     */
    public static boolean checkGpsStatus(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) { // fall back to the location mode setting
            if (getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF) {
                gpsEnabled = true;
            }
        }
        return gpsEnabled;
    }

    /**
     * Opens the system location source settings; the user must switch location on there, since
     * nothing is changed directly.
     */
    private static void turnGPSOn(Context context){
        Intent intent =  new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Non-cancelable dialog, so the user must pick a button. Allow passes an ACTION_REQUEST_ENABLE
     * intent to the activity's onBluetooth, and Close app calls its closeApp.
     */
    public static void warningBT(final MainActivity mainActivity){
        AlertDialog.Builder builder= new AlertDialog.Builder(mainActivity);
        builder.setTitle("Bluetooth Turned Off!");
        builder.setMessage("App needs Bluetooth to work.Allow to turn on bluetooth or close app?");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
                mainActivity.onBluetooth(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        });
        builder.setNegativeButton("Close app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
                mainActivity.closeApp();

            }
        });

        // setCancelable is applied before show, so the created dialog cannot be dismissed by the
        // back key or an outside touch.
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Same dialog as warningBT, but both buttons route to a LightActivity instead of the main
     * screen.
     */
    public static void warningBT2(final LightActivity lightActivity){
        AlertDialog.Builder builder= new AlertDialog.Builder(lightActivity);
        builder.setTitle("Bluetooth Turned Off!");
        builder.setMessage("App needs Bluetooth to work.Allow to turn on bluetooth or close app?");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
                lightActivity.onBluetooth(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        });
        builder.setNegativeButton("Close app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
                lightActivity.closeApp();

            }
        });

        builder.setCancelable(false);
        builder.show();

    }
}
