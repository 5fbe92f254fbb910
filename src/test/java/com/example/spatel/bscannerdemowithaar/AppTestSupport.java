package com.example.spatel.bscannerdemowithaar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmeren.sdk.bscanner.BScannerPreferenceManager;
import com.obmeren.sdk.bscanner.NotificationUpdateManager;
import com.obmeren.sdk.bscanner.PromoCodeManager;
import com.obmeren.sdk.bscanner.net.VolleyHelper;
import com.obmeren.sdk.bscanner.utils.BluetoothUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import promotionserver.PromotionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the promotion server stand-in on 127.0.0.1, the radio (Robolectric's
 * Bluetooth shadows), advertisements built from their bytes, and a fresh SDK state per test.
 */
public final class AppTestSupport {
    public static final String NAMESPACE = "636F6B65634063656575";
    public static final String INSTANCE = "0a0b0c0d0e0f";
    public static final String IBEACON_UUID = "636F6B65-0000-0000-0000-634063656575";
    static final String EDDYSTONE_ADDRESS = "00:11:22:33:44:55";
    static final String IBEACON_ADDRESS = "00:11:22:33:44:66";

    private AppTestSupport() {
    }

    /**
     * Starts the stand-in on a free port, points both environments' URLs at it and forgets the
     * singletons.
     */
    public static PromotionServer startServer() throws Exception {
        PromotionServer server = PromotionServer.start("127.0.0.1", 0, Paths.get("stubs/promotions.tsv"));
        pointSdkAt("http://127.0.0.1:" + server.getPort() + "/controllers/");
        forgetSingletons();
        return server;
    }

    /**
     * The singletons would otherwise keep the previous test's application and receivers.
     */
    public static void forgetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[]{BScannerPreferenceManager.class, PromoCodeManager.class,
                NotificationUpdateManager.class, VolleyHelper.class, LocalBroadcastManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BluetoothUtils.onDestroy();
    }

    static void pointSdkAt(String url) {
        System.setProperty("bscanner.url.qa", url);
        System.setProperty("bscanner.url.production", url);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The radio: Bluetooth and BLE features, the adapter on or off, location granted or not.
     */
    public static void radio(boolean bluetoothOn, boolean locationGranted) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (locationGranted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    static void online(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds: the parser and Volley work on threads of
     * their own and hand back through the main looper.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Gives the worker threads time to do whatever they would do, for tests that expect nothing.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<Map<String, String>> requests(PromotionServer server, String endpoint) {
        List<Map<String, String>> requests = new ArrayList<>();
        for (Map<String, String> request : server.getRequests()) {
            if (request.get("path").endsWith(endpoint)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /**
     * Denies the storage request that the screen made on resume and resumes it: none may follow.
     */
    static void assertStorageIsAskedOnce(ActivityController<? extends Activity> controller) {
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        controller.get().onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    /**
     * With Bluetooth off, a start asks to enable it; declined, no request follows. Returns the
     * request that the next start makes.
     */
    static Intent declineBluetoothAndStartAgain(Activity activity, int startButtonId) {
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.getNextStartedActivityForResult(); // the storage request made on resume
        activity.findViewById(startButtonId).performClick();
        Intent enableRequest = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enableRequest.getAction());
        shadowActivity.receiveResult(enableRequest, Activity.RESULT_CANCELED, null);
        assertNull(shadowActivity.getNextStartedActivityForResult());
        activity.findViewById(startButtonId).performClick();
        return shadowActivity.getNextStartedActivityForResult().intent;
    }

    /**
     * The prefilled text of the latest dialog's field.
     */
    static String dialogText() {
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString();
    }

    /**
     * Types the text (null keeps the prefilled one) and presses OK.
     */
    static void confirmDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText editText = findEditText(((ViewGroup) view).getChildAt(i));
                if (editText != null) {
                    return editText;
                }
            }
        }
        return null;
    }

    static String sampleLog() throws IOException {
        return readLog("SDKSampleLogs.txt");
    }

    static String readLog(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * An advertisement with a name and an Eddystone-UID frame (Tx power, namespace, instance, two
     * reserved bytes) as service data under 0xFEAA. A frame given as hex is sent as it is.
     */
    public static byte[] eddystoneAdvertisement(String frameHex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        structure(out, 0x01, hex("06"));
        structure(out, 0x03, hex("AAFE"));
        structure(out, 0x16, hex("AAFE" + frameHex));
        structure(out, 0x09, "Beacon".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public static String uidFrame(String namespace, String instance) {
        return "00EC" + namespace + instance + "0000";
    }

    /**
     * Apple's manufacturer data: 0x004C, type 0x02, length 0x15, UUID, major, minor, power -59.
     */
    public static byte[] iBeaconAdvertisement(String uuid, int major, int minor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        structure(out, 0x01, hex("06"));
        structure(out, 0xFF, hex(String.format("4C000215%s%04X%04XC5", uuid.replace("-", ""), major, minor)));
        structure(out, 0x09, "Beacon".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void structure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Hands the advertisement to every ScanCallback that the SDK registered with the radio.
     */
    static void advertise(String address, byte[] advertisement) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public static List<ScanCallback> scanCallbacks() {
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }
}
