package com.st.bluetooth.Stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.View.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: runs the app in Robolectric, its host here, as Android's launcher would, with the
 * plug stand-in advertising, and writes a picture of the main screen to target/main-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static final String PLUG_NAME = "STEVAL-BLUEPLUG1";
    public static final String PLUG_ADDRESS = "02:11:22:33:44:55";

    /**
     * Android's part: creates BluetoothLeService for bindService to reach, then opens MainActivity
     * from the launcher's intent.
     */
    public static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(application, BluetoothLeService.class);
        // The test creates BluetoothLeService itself and registers the binder from its onBind, so
        // MainActivity's bindService receives that binder from this instance. On Android, the
        // system, not the caller, creates a service and hands its binder to bindService.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, serviceIntent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(serviceIntent));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new PlugStandIn(PLUG_NAME, PLUG_ADDRESS).advertise();
        View screen = launch().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
