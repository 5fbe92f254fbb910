/*
 * Runs HomeActivity under Robolectric together with the BackgroundService it starts. The tests
 * check that the activity's buttons reach the service through local broadcasts and that the
 * service reports each step as its foreground notification text. setUp builds the service from the
 * exact intent the activity started. Promotions found by scanning turn into notifications, and
 * their tap intent, fed back into HomeActivity, posts a notification update to the local server.
 */
package com.example.spatel.bscannerdemowithaar;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.example.spatel.bscannerdemowithaar.utils.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import promotionserver.PromotionServer;

import static com.example.spatel.bscannerdemowithaar.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private PromotionServer mServer;
    private ActivityController<HomeActivity> mController;
    private HomeActivity mActivity;
    private BackgroundService mService;

    /**
     * Opens HomeActivity as the launcher does and creates the service it starts, as the host does.
     */
    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        // Points the QA base at port 1 on the loopback, where nothing listens. The requests these
        // tests read still reach the started server.
        System.setProperty("bscanner.url.qa", "http://127.0.0.1:1/controllers/");
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        mActivity = mController.get();
        Intent started = shadowOf(app()).getNextStartedService();
        // The activity must have asked for BackgroundService. The service is then created and
        // started by hand, since Robolectric does not run a started service on its own.
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Start flags 0 and start id 1, the arguments the host would hand to onStartCommand.
        mService = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void click(int id) {
        ((Button) mActivity.findViewById(id)).performClick();
        // Local broadcasts are delivered through the main looper, so idling it lets the service
        // act before the caller checks the notification text.
        idleFor(0);
    }

    private String foregroundText() {
        return shadowOf(mService).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void opensAndRunsTheServiceInTheForeground() {
        assertEquals("SDK is running", foregroundText());
        assertTrue(mActivity.findViewById(R.id.init_bscanner_button).isEnabled());
        // Version and file path need an initialised SDK, so they stay off until init.
        assertFalse(mActivity.findViewById(R.id.get_sdk_version_button).isEnabled());
        assertFalse(mActivity.findViewById(R.id.get_file_path_button).isEnabled());
        assertStorageIsAskedOnce(mController);
    }

    @Test
    public void startAsksForBluetoothOnceAndADeclineEndsIt() {
        radio(false, true);
        click(R.id.init_bscanner_button);
        Intent enableRequest = declineBluetoothAndStartAgain(mActivity, R.id.start_eddy_stone_scanning_button);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Answering the enable request with OK, once the adapter is on, carries the interrupted
        // Eddystone start on to the service.
        shadowOf(mActivity).receiveResult(enableRequest, Activity.RESULT_OK, null);
        idleFor(0);
        assertEquals("Start Eddystone Scanning...", foregroundText());
    }

    @Test
    public void buttonsDriveTheServiceThroughLocalBroadcasts() throws Exception {
        radio(true, true);
        click(R.id.init_bscanner_button);
        assertEquals("Initializing...", foregroundText());
        assertFalse(mActivity.findViewById(R.id.init_bscanner_button).isEnabled());

        click(R.id.start_eddy_stone_scanning_button);
        assertEquals("Start Eddystone Scanning...", foregroundText());
        idleFor(1000);
        // One scan callback exists after the startup second. Stopping removes it at once, with no
        // idling needed.
        assertEquals(1, scanCallbacks().size());
        click(R.id.stop_eddy_stone_scanning_button);
        assertEquals("Stopped Eddystone Scanning...", foregroundText());
        assertTrue(scanCallbacks().isEmpty());

        click(R.id.start_ibeacon_scanning_button);
        assertEquals("Start iBeacon Scanning...", foregroundText());
        idleFor(1000);
        assertEquals(1, scanCallbacks().size());
        click(R.id.stop_ibeacon_scanning_button);
        assertEquals("Stopped iBeacon Scanning...", foregroundText());

        click(R.id.get_sdk_version_button);
        assertEquals("SDK Version: 1.6", ShadowToast.getTextOfLatestToast());
        click(R.id.get_file_path_button);
        // The file-path toast names both log files, the SDK's first and the sample's second,
        // separated by a newline.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SDKLogs.txt\nSDKSampleLogfile: "));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("SDKSampleLogs.txt"));

        // The sample log records the production environment, and the SDK log records the stop the
        // scanner made.
        assertTrue(sampleLog().contains("Environment: production"));
        assertTrue(readLog("SDKLogs.txt").contains("BluetoothLeScanner stopScanDevice"));

        // Destroyed while scanning, the service stops the scan and hears no more broadcasts
        click(R.id.start_eddy_stone_scanning_button);
        idleFor(1000);
        mService.onDestroy();
        assertTrue(scanCallbacks().isEmpty());
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("init"));
        idleFor(0);
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void aPromotionBecomesANotificationWhoseTapUpdatesIt() throws Exception {
        radio(true, true);
        click(R.id.init_bscanner_button);
        click(R.id.start_ibeacon_scanning_button);
        click(R.id.start_eddy_stone_scanning_button);
        idleFor(1000);
        advertise(IBEACON_ADDRESS, iBeaconAdvertisement(IBEACON_UUID, 7, 9));
        advertise(EDDYSTONE_ADDRESS, eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)));
        // Two promotion replies lead to two notifications, ids 101 and 102, and the wait ends only
        // when both are posted.
        waitFor(() -> notification(101) != null && notification(102) != null);
        assertEquals("Snacks", notification(102).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification promotion = notification(101);
        assertEquals("Cold drinks", promotion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two for one at the cooler", promotion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A tap on a fresh start: init, then the update a second later
        Intent tap = shadowOf(promotion.contentIntent).getSavedIntent();
        assertEquals(101, tap.getIntExtra("third_party_notification_id", -1));
        // A new HomeActivity is built from the tap intent, as a launch from the notification would
        // be.
        ActivityController<HomeActivity> fresh = Robolectric.buildActivity(HomeActivity.class, tap).setup();
        // At 900 ms nothing has been sent. The next 100 ms reach the one-second delay, and the
        // update goes out.
        idleFor(900);
        assertTrue(requests(mServer, "UpdateNotification").isEmpty());
        idleFor(100);
        waitFor(() -> "Notification updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("101", requests(mServer, "UpdateNotification").get(0).get("thirdPartyNotificationId"));

        // A tap while it runs comes through onNewIntent at once
        fresh.newIntent(tap);
        waitFor(() -> requests(mServer, "UpdateNotification").size() == 2);
    }

    @Test
    public void updateNotificationNeedsANonNegativeId() throws Exception {
        click(R.id.init_bscanner_button);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mActivity);
        // A broadcast with no id extra at all and one with -5 both send nothing.
        broadcasts.sendBroadcast(new Intent("update_notification"));
        broadcasts.sendBroadcast(new Intent("update_notification").putExtra("third_party_notification_id", -5));
        // The foreground notification's tap intent adds no request either.
        mController.newIntent(shadowOf(shadowOf(mService).getLastForegroundNotification().contentIntent).getSavedIntent());
        settle();
        assertTrue(mServer.getRequests().isEmpty());
    }
}
