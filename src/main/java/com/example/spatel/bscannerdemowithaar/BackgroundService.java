/*
 * Runs the beacon scanner as a foreground service. It keeps a partial wake lock from creation to
 * destruction and shows one ongoing notification whose text follows each command. Commands arrive
 * as local broadcasts, and the receiver drives the scanner through them: INIT builds the scanner,
 * then start/stop actions toggle Eddystone or iBeacon scanning. The scanner reports back through
 * the callback methods here. When a found beacon carries a promotion, a separate high-priority
 * notification is posted that opens HomeActivity with the promotion's id.
 */
package com.example.spatel.bscannerdemowithaar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.example.spatel.bscannerdemowithaar.utils.Constant;
import com.example.spatel.bscannerdemowithaar.utils.Constant.Actions;
import com.example.spatel.bscannerdemowithaar.utils.HomeActivity;
import com.example.spatel.bscannerdemowithaar.utils.Utils;
import com.obmeren.sdk.bscanner.BScanner;
import com.obmeren.sdk.bscanner.EddyStoneScannerCallback;
import com.obmeren.sdk.bscanner.IBeaconScannerCallback;
import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.IBeacon;
import com.obmeren.sdk.bscanner.model.Promotion;
import com.obmeren.sdk.bscanner.net.EnvironmentType;
import com.obmeren.sdk.bscanner.notificationupdate.UpdateNotificationListener;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateResponse;

import java.util.List;

public class BackgroundService extends Service implements EddyStoneScannerCallback, IBeaconScannerCallback {

  /**
   * Both the ongoing service notification and promotion notifications use this channel id, so they
   * share the channel's high importance and its disabled sound and vibration.
   */
  public static final String CHANNEL_ID = "VERBOSE_NOTIFICATION";
  public static final CharSequence VERBOSE_NOTIFICATION_CHANNEL_NAME = "Verbose JobScheduler Notifications";
  public static String VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION = "Shows notifications whenever work starts";
  public static final CharSequence NOTIFICATION_TITLE = "Background Starting";
  /**
   * The id under which startForeground posts the ongoing notification; updateNotification reuses
   * it so the existing notification is replaced rather than duplicated.
   */
  public static final int NOTIFICATION_ID = 1;
  // Handler that receives messages from the thread
  private ServiceHandler mServiceHandler;
  /**
   * Owns the background looper behind mServiceHandler; it is started in onCreate and quit in
   * onDestroy.
   */
  private HandlerThread mHandlerThread;

  // Define how the handler will process messages
  private final class ServiceHandler extends Handler {
    ServiceHandler(Looper looper) {
      super(looper);
    }
    @Override
    public void handleMessage(Message msg) {

    }
  }

  /**
   * A partial wake lock keeps the CPU running while the screen is off, so scanning can continue;
   * it is acquired in onCreate and released in onDestroy.
   */
  private PowerManager.WakeLock mWakeLock;
    /**
     * Assigned only when an INIT broadcast arrives, so the other scanner actions rely on INIT
     * having been received first.
     */
    private BScanner mBScanner;
  // Builder for the notification that we show when we run a command
  private NotificationCompat.Builder mBuilder;

  private LocalBroadcastManager broadcastManager;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if(powerManager != null){
      mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          BackgroundService.class.getSimpleName());
    }

    // Acquired without a timeout, so the lock stays held until onDestroy releases it.
    mWakeLock.acquire();

    // The receiver is registered before the foreground notification exists, but no broadcast is
    // handled until onCreate returns on the main thread, so mBuilder is set by then.
    registerLocalBroadCastReceiver();
    // Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.  We also make it
    // background priority so CPU-intensive work doesn't disrupt our UI.
    mHandlerThread = new HandlerThread("ServiceStartArguments",
        Process.THREAD_PRIORITY_BACKGROUND);
    mHandlerThread.start();

    // Get the HandlerThread's Looper and use it for our Handler
    mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());

    // Promotes the service to foreground right away, which keeps the system from killing it as an
    // idle background service while scans run.
    startForegroundService();

  }


  private void registerLocalBroadCastReceiver(){
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // LocalBroadcastManager delivers only broadcasts sent inside this app's process, and it
    // delivers them on the main thread.
    broadcastManager.registerReceiver(localBroadCastReceiver, getIntentFilter());
  }



  /**
   * Lists every action the receiver handles; an action missing here never reaches onReceive, even
   * if a branch exists for it.
   */
  private static IntentFilter getIntentFilter(){
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Actions.INIT);
    intentFilter.addAction(Actions.START_EDDYSTONE_SCANNING);
    intentFilter.addAction(Actions.STOP_EDDYSTONE_SCANNING);
    intentFilter.addAction(Actions.START_IBEACON_SCANNING);
    intentFilter.addAction(Actions.STOP_IBEACON_SCANNING);
    intentFilter.addAction(Actions.GET_SDK_VERSION);
    intentFilter.addAction(Actions.UPDATE_NOTIFICATION);
    return intentFilter;
  }

  private BroadcastReceiver localBroadCastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      if(intent != null) {

        // Each branch logs the command to a file, changes the notification text and then calls the
        // scanner. A second INIT replaces mBScanner without calling onDestroy on the previous
        // instance.
        if (Actions.INIT.equals(intent.getAction())) {
          Utils.addToFile("init");
          mBScanner = new BScanner(BackgroundService.this, BScanner.INFINITY_SCANNING, "YOUR_ACCESS_KEY", "YOUR_APP_KEY", "en", "YOUR_USER_ID", Constant.UUID_FOR_IBEACON, EnvironmentType.EnvironmentType_Production);
          updateNotification("Initializing...");
          Utils.addToFile("SDK Version: " + mBScanner.getSdkVersion());
            Utils.addToFile("Environment: " + EnvironmentType.EnvironmentType_Production);

        } else if (Actions.START_EDDYSTONE_SCANNING.equals(intent.getAction())) {
          Utils.addToFile("start_eddystone_scanning");
          updateNotification("Start Eddystone Scanning...");
          mBScanner.startEddyStoneScanning(BackgroundService.this);
        } else if (Actions.STOP_EDDYSTONE_SCANNING.equals(intent.getAction())) {
          Utils.addToFile("stop_eddystone_scanning");
          updateNotification("Stopped Eddystone Scanning...");
          mBScanner.stopEddyStoneScanning();
        } else if (Actions.START_IBEACON_SCANNING.equals(intent.getAction())) {
          Utils.addToFile("start_ibeacon_scanning");
          updateNotification("Start iBeacon Scanning...");
          mBScanner.startIBeaconScanning(BackgroundService.this);
        } else if (Actions.STOP_IBEACON_SCANNING.equals(intent.getAction())) {
          Utils.addToFile("stop_ibeacon_scanning");
          updateNotification("Stopped iBeacon Scanning...");
          mBScanner.stopIBeaconScanning();
        } else if (Actions.UPDATE_NOTIFICATION.equals(intent.getAction())) {
          // The extra must be present, and its value must be zero or more, before the scanner is
          // asked to update. For example, the -1 that startForegroundService puts into its own
          // pending intent is dropped here, while an id of 5 is forwarded.
          if(intent.hasExtra(Constant.THIRD_PARTY_NOTIFICATION_ID)) {
            int notificationId = intent.getIntExtra(Constant.THIRD_PARTY_NOTIFICATION_ID, 0);
            Utils.addToFile("update_notification" + notificationId);
            if (notificationId >= 0) {
              mBScanner.updateNotification(notificationId, new UpdateNotificationListener() {
                @Override
                public void onUpdateNotificationSuccess(NotificationUpdateResponse notificationUpdateResponse) {
                  Toast.makeText(BackgroundService.this, "Notification updated successfully", Toast.LENGTH_LONG).show();
                  Utils.addToFile("onUpdateNotificationSuccess: " + (notificationUpdateResponse != null ? notificationUpdateResponse.success + "" : "null"));
                }

                @Override
                public void onUpdateNotificationError(String errorMessage) {
                    Utils.addToFile("onUpdateNotificationError: " + (errorMessage == null ? "null" : errorMessage));
                }
              });
            }
          }
        } else if (Actions.GET_SDK_VERSION.equalsIgnoreCase(intent.getAction())) {
            Toast.makeText(BackgroundService.this, "SDK Version: " + mBScanner.getSdkVersion(), Toast.LENGTH_LONG).show();
        }
      }
    }
  };


  /**
   * Calling startForeground again with the same id refreshes the ongoing notification in place;
   * setOnlyAlertOnce keeps these updates from alerting again.
   */
  private void updateNotification(String text) {
    mBuilder.setContentText(text);
    startForeground(NOTIFICATION_ID, mBuilder.build());
  }

  @Override
  public void onPermissionNotGranted() {
  }

  @Override
  public void onEddyStoneDeviceFound(EddyStone eddyStone, Promotion promotion) {
    // Logs the beacon's identity if present. A promotion, when attached, becomes a user
    // notification whether or not the beacon itself is null.
    if(eddyStone != null)
    Utils.addToFile("onEddyStoneDeviceFound: " + eddyStone.address + "nameSpace: " + eddyStone.nameSpace + "instance: " + eddyStone.instance);
    if(promotion != null){
      Utils.addToFile("onEddyStoneDeviceFound: " + promotion.thirdPartyNotificationId);
      generateNotification(promotion);
    }
  }

  @Override
  public void onEddyStoneDeviceLose(EddyStone eddyStone, List<EddyStone> list) {

  }



  @Override
  public void onEddyStoneScanFinished() {

  }

  @Override
  public void onScanFailed(int errorCode) {
  }

  @Override
  public void onIBeaconDeviceFound(IBeacon iBeacon, Promotion promotion) {
    // Mirrors the Eddystone handler: it logs address, major and minor, and turns an attached
    // promotion into a notification.
    if(iBeacon != null)
      Utils.addToFile("onIBeaconDeviceFound: " + iBeacon.address + "major: " + iBeacon.major + "minor: " + iBeacon.minor);
    if(promotion != null){
      Utils.addToFile("onIBeaconDeviceFound: " + promotion.thirdPartyNotificationId);
      generateNotification(promotion);
    }
  }

  @Override
  public void onIBeaconDeviceLose(IBeacon iBeacon, List<IBeacon> list) {

  }

  @Override
  public void onIBeaconScanFinished() {

  }

  /**
   * The promotion's thirdPartyNotificationId serves as the notification id, so a second promotion
   * with the same id replaces the earlier notification instead of stacking. That id is also passed
   * to HomeActivity through the content intent.
   */
  private void generateNotification(Promotion promotion){
    Context context = getApplicationContext();
    // Ensures the channel exists before posting, because on API 26+ a notification on a missing
    // channel is not shown.
    createNotificationChannel(context);
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(promotion.messageTitle)
            .setContentText(promotion.messageText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);

    notificationBuilder.setContentIntent(getHomePendingIntent(promotion.thirdPartyNotificationId));
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    notificationManager.notify(promotion.thirdPartyNotificationId, notificationBuilder.build());
  }

  private void startForegroundService() {
    // Create the Foreground Service
    Context context = getApplicationContext();
    createNotificationChannel(context);
    mBuilder =
        new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(NOTIFICATION_TITLE)
            .setContentText("SDK is running")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(new long[]{0L})
            .setSound(null)
            .setOnlyAlertOnce(true);

    // -1 marks the ongoing notification's tap as carrying no promotion id.
    mBuilder.setContentIntent(getHomePendingIntent(-1));
    startForeground(NOTIFICATION_ID, mBuilder.build());
  }

  private PendingIntent getHomePendingIntent(int thirdPartyNotificationId){
    Intent notificationIntent = new Intent(BackgroundService.this, HomeActivity.class);
    notificationIntent.putExtra(Constant.THIRD_PARTY_NOTIFICATION_ID, thirdPartyNotificationId);
    // Putting an action name that will differentiate the Intent from the original one
    notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

    return PendingIntent.getActivity(BackgroundService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering first stops any further commands from reaching a scanner that is about to be
    // destroyed.
    broadcastManager.unregisterReceiver(localBroadCastReceiver);
    // The scanner exists only if INIT was received, hence the null check.
    if (mBScanner != null)
      mBScanner.onDestroy();
    mHandlerThread.quit();
    mWakeLock.release();
  }

  /**
   * Called before every notification is built. Re-creating a channel with an existing id does not
   * duplicate it, so repeated calls are harmless.
   */
  private void createNotificationChannel(Context context) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, VERBOSE_NOTIFICATION_CHANNEL_NAME, importance);
      channel.setDescription(VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION);
      channel.setSound(null, null);
      channel.enableVibration(false);
      // Sound and vibration are disabled at channel level because on API 26+ the channel settings
      // override the builder's.
      channel.setVibrationPattern(null);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null)
            notificationManager.createNotificationChannel(channel);

    }
  }

}
