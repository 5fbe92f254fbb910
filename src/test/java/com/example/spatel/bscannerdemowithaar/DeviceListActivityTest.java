/*
 * Drives DeviceListActivity under Robolectric against a local promotion server. The tests check
 * how its buttons gate init and scanning, which advertised beacons are posted to the server, and
 * how promo codes and notification updates are sent, queued offline and resent. setUp gives each
 * test a fresh server and a fully set-up activity, and tearDown stops the server, so the requests
 * read through requests(mServer, ...) belong to that test alone. Scanning tests set the radio
 * first, then init, then idle for the one second before the scan begins, and only then advertise
 * beacons.
 */
package com.example.spatel.bscannerdemowithaar;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.obmeren.sdk.bscanner.BScannerPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import promotionserver.PromotionServer;

import static com.example.spatel.bscannerdemowithaar.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Fresh for each test. The requests it records are what the assertions on posted fields read.
     */
    private PromotionServer mServer;
    /**
     * Kept alongside the activity because assertStorageIsAskedOnce takes the controller rather
     * than the activity.
     */
    private ActivityController<DeviceListActivity> mController;
    private DeviceListActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        // setup() carries the activity through create, start and resume, so the view ids below
        // resolve and any request made at start-up has already happened.
        mController = Robolectric.buildActivity(DeviceListActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Casts without a check, so it fits only ids whose views are Buttons. An id missing from the
     * layout gives null, and the click would then throw.
     */
    private Button button(int id) {
        return (Button) mActivity.findViewById(id);
    }

    private void click(int id) {
        button(id).performClick();
    }

    /**
     * null keeps the dialog's prefilled text, as the stored promo code in the offline test shows.
     * The scanner therefore filters on IBEACON_UUID, the text checked in the dialog below.
     */
    private void init() {
        click(R.id.init_bscanner_button);
        confirmDialog(null);
    }

    @Test
    public void opensWithItsButtonsAndDeviceList() {
        assertStorageIsAskedOnce(mController);

        // Before any click only init is usable. Both start and both stop buttons stay off until a
        // scanner exists.
        assertTrue(button(R.id.init_bscanner_button).isEnabled());
        assertFalse(button(R.id.start_eddy_stone_scanning_button).isEnabled());
        assertFalse(button(R.id.stop_eddy_stone_scanning_button).isEnabled());
        assertFalse(button(R.id.start_ibeacon_scanning_button).isEnabled());
        assertFalse(button(R.id.stop_ibeacon_scanning_button).isEnabled());
        assertTrue(button(R.id.add_promocode_button).isShown());
        assertNotNull(((RecyclerView) mActivity.findViewById(R.id.device_recycler_view)).getAdapter());
    }

    @Test
    public void initBuildsTheScannerWithTheEnteredUuid() throws Exception {
        // Before init there is no scanner, so the version button shows no toast at all.
        click(R.id.get_sdk_version_button);
        assertEquals(0, ShadowToast.shownToastCount());

        // A cancelled init leaves scanning off and init open to another try
        click(R.id.init_bscanner_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(button(R.id.init_bscanner_button).isEnabled());
        assertFalse(button(R.id.start_eddy_stone_scanning_button).isEnabled());

        click(R.id.init_bscanner_button);
        assertEquals(IBEACON_UUID, dialogText());
        // Replaces the prefilled UUID. A confirmed init turns the init button off and both start
        // buttons on.
        confirmDialog("11111111-2222-3333-4444-555555555555");
        assertFalse(button(R.id.init_bscanner_button).isEnabled());
        assertTrue(button(R.id.start_eddy_stone_scanning_button).isEnabled());
        assertTrue(button(R.id.start_ibeacon_scanning_button).isEnabled());

        // Once built, the scanner answers the version button with a toast of its version string.
        click(R.id.get_sdk_version_button);
        assertEquals("1.6", ShadowToast.getTextOfLatestToast());

        // The scanner filters on the UUID entered, not on the default one
        radio(true, true);
        click(R.id.start_ibeacon_scanning_button);
        idleFor(1000);
        // Both beacons are advertised, but only the second one is posted. The posted uuid is the
        // entered one with its hyphens dropped: 11111111-2222-3333-4444-555555555555 becomes
        // 11111111222233334444555555555555.
        advertise(IBEACON_ADDRESS, iBeaconAdvertisement(IBEACON_UUID, 7, 9));
        advertise("00:11:22:33:44:77", iBeaconAdvertisement("11111111-2222-3333-4444-555555555555", 1, 2));
        waitFor(() -> requests(mServer, "GetPromotion").size() == 1);
        // settle lets any late post land, so the single request is counted only after the scan has
        // had its chance to send more.
        settle();
        assertEquals("11111111222233334444555555555555", requests(mServer, "GetPromotion").get(0).get("uuid"));
    }

    @Test
    public void eddystoneScanPostsMatchingBeaconsAndLogsTheirPromotion() throws Exception {
        radio(true, true);
        init();
        // A stop within the second that the radio is given to come up: no scan starts after it
        click(R.id.start_eddy_stone_scanning_button);
        click(R.id.stop_eddy_stone_scanning_button);
        assertEquals("EddyStone scanning finished", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        // No registered scan callback shows that the stop dropped the delayed start.
        assertTrue(scanCallbacks().isEmpty());

        click(R.id.start_eddy_stone_scanning_button);
        // Start turns its stop button on at once, before the delayed scan begins.
        assertTrue(button(R.id.stop_eddy_stone_scanning_button).isEnabled());
        idleFor(1000);

        // This frame carries another namespace, and the next is a UID frame cut short after the
        // namespace, so neither should reach the server.
        advertise("00:11:22:33:44:01", eddystoneAdvertisement(uidFrame("00112233445566778899", INSTANCE)));
        advertise("00:11:22:33:44:02", eddystoneAdvertisement("00EC" + NAMESPACE + "0A0B"));
        advertise(EDDYSTONE_ADDRESS, eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)));
        // Waits for the activity's log line for the matching beacon's reply before advertising it
        // again, so the second sighting comes after the first was answered.
        waitFor(() -> sampleLog().contains("EddydeviceDataResponse: trueaddress: " + EDDYSTONE_ADDRESS));
        advertise(EDDYSTONE_ADDRESS, eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)));
        settle();

        List<Map<String, String>> posted = requests(mServer, "GetPromotion");
        // There is one request despite two sightings of the matching address: the repeat is not
        // posted again, and the two non-matching frames are never posted.
        assertEquals(1, posted.size());
        // The namespace goes out lower-cased, whatever case NAMESPACE is written in.
        assertEquals(NAMESPACE.toLowerCase(), posted.get(0).get("namespace"));
        assertEquals(INSTANCE, posted.get(0).get("instance"));
        assertEquals("YOUR_FLURRY_API_KEY", posted.get(0).get("authToken"));

        click(R.id.stop_eddy_stone_scanning_button);
        assertEquals("EddyStone scanning finished", ShadowToast.getTextOfLatestToast());
        // Stopping turns its own button off again.
        assertFalse(button(R.id.stop_eddy_stone_scanning_button).isEnabled());
    }

    @Test
    public void iBeaconScanPostsMatchingBeaconsAndLogsTheirPromotion() throws Exception {
        radio(true, true);
        init();
        click(R.id.start_ibeacon_scanning_button);
        idleFor(1000);

        // Another UUID at its own address comes first and must not be posted, since init kept the
        // prefilled IBEACON_UUID.
        advertise("00:11:22:33:44:03", iBeaconAdvertisement("11111111-2222-3333-4444-555555555555", 7, 9));
        advertise(IBEACON_ADDRESS, iBeaconAdvertisement(IBEACON_UUID, 7, 9));
        waitFor(() -> sampleLog().contains("IBeacondeviceDataResponse: trueaddress: " + IBEACON_ADDRESS));
        settle();

        List<Map<String, String>> posted = requests(mServer, "GetPromotion");
        assertEquals(1, posted.size());
        // The posted uuid is compared as 32 lowercase hex characters with no hyphens, and major
        // and minor go out as decimal strings.
        assertEquals("636f6b65000000000000634063656575", posted.get(0).get("uuid"));
        assertEquals("7", posted.get(0).get("major"));
        assertEquals("9", posted.get(0).get("minor"));

        click(R.id.stop_ibeacon_scanning_button);
        assertEquals("IBeacon scanning finished", ShadowToast.getTextOfLatestToast());
    }

    // Instrumented, the SDK reads the clock that the main looper's idling moves on
    @Test
    @Config(instrumentedPackages = "com.obmeren.sdk")
    public void aBeaconNotSeenFor15SecondsIsReportedLost() throws Exception {
        radio(true, true);
        init();
        click(R.id.start_eddy_stone_scanning_button);
        click(R.id.start_ibeacon_scanning_button);
        idleFor(1000);
        // Two starts within the setup's second make one radio scan
        assertEquals(1, scanCallbacks().size());
        advertise(EDDYSTONE_ADDRESS, eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)));
        advertise(IBEACON_ADDRESS, iBeaconAdvertisement(IBEACON_UUID, 7, 9));
        // Both beacons are posted before time is moved on, which fixes their last sightings at
        // this point.
        waitFor(() -> requests(mServer, "GetPromotion").size() == 2);

        // After 14 s neither beacon counts as lost. 16 s more bring the gap to 30 s, past the 15 s
        // limit, and both loss lines appear in the sample log.
        idleFor(14000);
        assertFalse(sampleLog().contains("lose"));
        idleFor(16000);
        assertTrue(sampleLog().contains("lose eddyStone address: " + EDDYSTONE_ADDRESS));
        assertTrue(sampleLog().contains("lose iBeacon address: " + IBEACON_ADDRESS));
    }

    @Test
    public void startAsksForBluetoothThenLocationAndResumesTheScan() throws Exception {
        // With the radio off, start has to ask for Bluetooth before anything else.
        radio(false, false);
        init();
        ShadowActivity shadowActivity = shadowOf(mActivity);
        // The helper returns the enable request the activity fired, so the test can answer it
        // itself.
        Intent enableRequest = declineBluetoothAndStartAgain(mActivity, R.id.start_eddy_stone_scanning_button);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only once the adapter is on and the result comes back OK does the activity move on to
        // ask for coarse location.
        shadowActivity.receiveResult(enableRequest, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);

        // Request code 100 is the one whose grant below resumes the start. A denial shows a toast,
        // and no scan starts even after the startup second.
        mActivity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertTrue(scanCallbacks().isEmpty());

        radio(true, true);
        // The same call with a grant resumes the start that Bluetooth interrupted: one scan runs
        // and the stop button turns on.
        mActivity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleFor(1000);
        assertEquals(1, scanCallbacks().size());
        assertTrue(button(R.id.stop_eddy_stone_scanning_button).isEnabled());
    }

    @Test
    public void promoCodeIsAddedOnceAndAnEmptyOneSendsNothing() throws Exception {
        init();
        click(R.id.add_promocode_button);
        assertEquals("BL5CMOTO", dialogText());
        // null keeps the prefilled code, so BL5CMOTO is sent along with the app id and the auth
        // token.
        confirmDialog(null);
        waitFor(() -> "Promo code BL5CMOTO added".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> posted = requests(mServer, "promoCode/add").get(0);
        assertEquals("YOUR_GCM_SENDER_ID", posted.get("appuuid"));
        assertEquals("YOUR_FLURRY_API_KEY", posted.get("authToken"));

        // A second add of the same code still reaches the server, yet the toast count stays at
        // one, so its reply is not shown the way the first was.
        click(R.id.add_promocode_button);
        confirmDialog(null);
        waitFor(() -> requests(mServer, "promoCode/add").size() == 2);
        settle();
        assertEquals(1, ShadowToast.shownToastCount());

        click(R.id.add_promocode_button);
        // An empty code is refused before any request, so the count stays at the two already made.
        confirmDialog("");
        settle();
        assertEquals(2, requests(mServer, "promoCode/add").size());
    }

    @Test
    public void updateNotificationTakesDigitsOnlyAndShowsTheServersMessage() throws Exception {
        init();
        click(R.id.update_notification_button);
        // 12a has a non-digit and is refused without a request. The values 5 and 101 are sent,
        // which gives the two posts counted below.
        confirmDialog("12a");
        click(R.id.update_notification_button);
        confirmDialog("5");
        click(R.id.update_notification_button);
        confirmDialog("101");
        waitFor(() -> "Notification 101 updated".equals(ShadowToast.getTextOfLatestToast()));
        settle();

        List<Map<String, String>> posted = requests(mServer, "UpdateNotification");
        assertEquals(2, posted.size());
        // Only the reply for 101 brings a toast; the one for 5 shows none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void offlineCodesAndUpdatesAreStoredAndSentWhenTheConnectionIsBack() throws Exception {
        init();
        // While offline, both actions go into the preference store instead of being sent.
        online(false);
        click(R.id.add_promocode_button);
        confirmDialog(null);
        click(R.id.update_notification_button);
        confirmDialog("101");
        BScannerPreferenceManager store = BScannerPreferenceManager.getInstance(mActivity);
        assertEquals("BL5CMOTO", store.getPromoCode().get(0).promoCode);
        assertEquals(101, store.getPendingNotificationUpdateRequest().get(0).thirdPartyNotificationId);

        // Back online with auto sync off: nothing is resent
        online(true);
        store.setAutoSync(false);
        // The connectivity broadcast is what makes the app look at the stored queue, so the test
        // sends it by hand after switching the connection.
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(mServer.getRequests().isEmpty());

        store.setAutoSync(true);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once both are sent, the store reports null for each queue, not an empty list.
        waitFor(() -> store.getPromoCode() == null && store.getPendingNotificationUpdateRequest() == null);
        assertEquals("BL5CMOTO", requests(mServer, "promoCode/add").get(0).get("promoCode"));
        assertEquals("101", requests(mServer, "UpdateNotification").get(0).get("thirdPartyNotificationId"));
    }

    @Test
    public void anUnreachableServerIsReportedToTheListeners() throws Exception {
        // The server is stopped before anything is sent, so each request fails to connect while
        // the device is still online.
        mServer.stop();
        init();
        click(R.id.add_promocode_button);
        confirmDialog(null);
        click(R.id.update_notification_button);
        confirmDialog("101");
        // Each failure is logged under the activity's tag, the promo code error first and the
        // update error second, in the order the two were sent.
        waitFor(() -> ShadowLog.getLogsForTag("DeviceListActivity").size() == 2);
        assertTrue(ShadowLog.getLogsForTag("DeviceListActivity").get(0).msg.startsWith("promocode error: "));
        assertTrue(ShadowLog.getLogsForTag("DeviceListActivity").get(1).msg.startsWith("update notification error: "));
        // A failed update is not queued for resending, unlike an update made offline.
        assertNull(BScannerPreferenceManager.getInstance(mActivity).getPendingNotificationUpdateRequest());
    }
}
