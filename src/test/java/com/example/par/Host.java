package com.example.par;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.view.MainActivity;
import com.example.par.utils.USB.USBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric as the app's host, for the start and the tests: runs MainActivity, starts and stops
 * the services the app asks for as the system would, and moves the app's clock while its own
 * threads (USB reader, ScanService's thread) run.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises across all starts of all services, like the system's start ids.
     */
    private int startId = 0;

    private Host() {
        // The device has its shared storage, and the system knows which package the app's uid runs.
        ShadowEnvironment.addExternalDir("sdcard");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // A new app process: the app's shared state is as a fresh process starts it.
        USBManager.release();
        DeviceStatus.get().setParInitialised(false);
        DeviceStatus.get().setBleDeviceAddress(null);
        ScanStatus.set(false);
        // Applies the posted LiveData values before the activity is built and reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Frames are drawn as the clock moves on, rather than moving it on themselves.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public static Host launch() {
        Host host = new Host();
        // Lets work posted during setup run before the caller continues.
        host.run(100);
        return host;
    }

    /** Lets ms of the app's clock pass in 50 ms steps, giving its threads real time in between. */
    public void run(long ms) {
        // Moves in whole 50 ms steps, so run(120) moves 150 ms and run(0) moves none but still
        // idles.
        for (long t = 0; t < ms; t += 50) {
            try {
                // Real time in which background threads can post work before the clock moves.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            serveServices();
        }
        // Runs what is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service that runs under that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // One controller per service class name, as the system runs at most one instance per
        // service.
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    @SuppressWarnings("unchecked")
    private void serveServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops before starts: the app's stop-then-start (AutoModeFragment) restarts a service,
        // and it never starts and stops one service in the same step.
        while ((intent = app.getNextStoppedService()) != null) {
            // A stop for a service that is not running is ignored.
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    // Created once; later starts send another startCommand to the same instance,
                    // as the system does.
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        // Services that called stopSelf in this step are destroyed here.
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    /** Saves a PNG of the activity's window under target/ and gives its path. */
    public File screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target/ must exist, or opening the stream throws.
        File file = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
