/*
 * Turns button taps into local broadcasts whose action strings come from Constant.Actions, and
 * starts BackgroundService on every create (as a foreground service on Android O and later).
 * Starting a scan first checks that Bluetooth is on and location permission is held. If either is
 * missing, the request's result callback resumes the scan later. mEddyStoneScanning records which
 * scan (EddyStone or iBeacon) is waiting across those system dialogs. A third-party notification
 * id, from the launching intent or a later one, is forwarded as an UPDATE_NOTIFICATION broadcast;
 * on launch an INIT broadcast is sent first.
 */
package com.example.spatel.bscannerdemowithaar.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.spatel.bscannerdemowithaar.BackgroundService;
import com.example.spatel.bscannerdemowithaar.R;
import com.example.spatel.bscannerdemowithaar.utils.Constant.Actions;

import java.io.File;

import static com.example.spatel.bscannerdemowithaar.utils.Constant.THIRD_PARTY_NOTIFICATION_ID;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener{

    private Button mInitBScannerButton;
    private Button mStartEddyStoneButton;
    private Button mStartIBeaconButton;
    private Button mStopEddyStoneButton;
    private Button mStopIBeaconButton;
    private Button mGetSDKVersionButton;
    private Button mGetFilePathButton;
    /**
     * Shared by the location request in hasPermission and the storage request in onResume, so both
     * results arrive in the same onRequestPermissionsResult branch.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 100;
    private static final int PERMISSIONS_REQUEST_BLUETOOTH = 101;
    /**
     * Three states: true means an EddyStone scan is waiting, false means an iBeacon scan is
     * waiting, and null means none is. The start handlers set it, and a granted location result
     * clears it after starting the scan.
     */
    private Boolean mEddyStoneScanning;
    /**
     * Not saved in the Bundle, so a recreated activity may ask for storage permission once more.
     */
    private boolean mStoragePermissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initViews();

        //check if bundle contain third party notification id
        if(getIntent() != null && getIntent().hasExtra(THIRD_PARTY_NOTIFICATION_ID)){

            // handle the notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getIntent() is read when the delayed task runs. onNewIntent here never calls
                    // setIntent, so it is still the launching intent. A missing or non-int extra
                    // gives -1, and handleUpdateNotification then does nothing.
                    handleUpdateNotification(getIntent().getIntExtra(THIRD_PARTY_NOTIFICATION_ID, -1), true);
                }
            }, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //check if bundle contain third party notification id
        if(intent != null && intent.hasExtra(THIRD_PARTY_NOTIFICATION_ID)){
            // Passes false, so only the update broadcast is sent and no INIT broadcast comes
            // before it.
            handleUpdateNotification(intent.getIntExtra(THIRD_PARTY_NOTIFICATION_ID, -1), false);
        }
    }

    /**
     * Runs on each onCreate, so a recreated activity starts the service again.
     */
    private void initViews() {
        mInitBScannerButton = findViewById(R.id.init_bscanner_button);
        mStartEddyStoneButton = findViewById(R.id.start_eddy_stone_scanning_button);
        mStopEddyStoneButton = findViewById(R.id.stop_eddy_stone_scanning_button);
        mStartIBeaconButton = findViewById(R.id.start_ibeacon_scanning_button);
        mStopIBeaconButton = findViewById(R.id.stop_ibeacon_scanning_button);
        mGetSDKVersionButton = findViewById(R.id.get_sdk_version_button);
        mGetFilePathButton = findViewById(R.id.get_file_path_button);



        mInitBScannerButton.setOnClickListener(this);
        mStartEddyStoneButton.setOnClickListener(this);
        mStopEddyStoneButton.setOnClickListener(this);
        mStartIBeaconButton.setOnClickListener(this);
        mStopIBeaconButton.setOnClickListener(this);
        mGetSDKVersionButton.setOnClickListener(this);
        mGetFilePathButton.setOnClickListener(this);

        // On API 26+ the platform requires a service started this way to call startForeground soon
        // after it starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(HomeActivity.this, BackgroundService.class));
        } else {
            startService(new Intent(HomeActivity.this, BackgroundService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This uses the location request code, so its result goes to the
        // PERMISSIONS_REQUEST_LOCATION branch. That branch starts a pending scan only if location
        // permission is held. It is asked once per activity instance, so a denial is not asked
        // again on the resume that follows the dialog.
        if (!mStoragePermissionRequested && !PermissionUtils.hasStoragePermission(this)) {
            mStoragePermissionRequested = true;
            PermissionUtils.requestStoragePermission(this, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.init_bscanner_button: {
                handleInitButtonClick();
                break;
            }
            case R.id.add_promocode_button: {
                handleAddPromoCodeButtonClick();
                break;
            }
            case R.id.start_eddy_stone_scanning_button: {
                handleStartEddyStoneButtonClick();
                break;
            }
            case R.id.stop_eddy_stone_scanning_button: {
                // Disabled at once; only startEddyStoneScanning enables it again, when a new start
                // broadcast is actually sent.
                mStopEddyStoneButton.setEnabled(false);
                handleStopEddyStoneScanning();
                break;
            }
            case R.id.start_ibeacon_scanning_button: {
                handleStartIBeaconButtonClick();
                break;
            }
            case R.id.stop_ibeacon_scanning_button: {
                // Re-enabled only by startIBeaconScanning.
                mStopIBeaconButton.setEnabled(false);
                handleStopIBeaconScanning();
                break;
            }
            case R.id.get_sdk_version_button: {
                handleGetSdkVersion();
                break;
            }
            case R.id.get_file_path_button: {
                handleGetFilePathClick();
                break;
            }

        }
    }

    private void handleGetFilePathClick() {

        // Only builds the paths to show them; neither file is checked for existence. The sample
        // log path is the same file Utils.addToFile appends to.
        File externalStoragePath = Environment.getExternalStorageDirectory();
        File filePath = new File(externalStoragePath, "SDKSampleLogs.txt");
        File sdkPath = new File(externalStoragePath, "SDKLogs.txt");
        Toast.makeText(this, "SDKLogfile: " + sdkPath.getPath() + "\nSDKSampleLogfile: " + filePath.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    private void handleStopIBeaconScanning() {
        Intent intent = new Intent(Actions.STOP_IBEACON_SCANNING);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }

    private void handleStopEddyStoneScanning() {
        Intent intent = new Intent(Actions.STOP_EDDYSTONE_SCANNING);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }

    private void handleAddPromoCodeButtonClick() {
    }

    private void handleInitButtonClick() {
        // Disabling the init button lets it send INIT only once per activity instance. The stop
        // buttons are left alone until a scan actually starts.
        mInitBScannerButton.setEnabled(false);
        mStartIBeaconButton.setEnabled(true);
        mStartEddyStoneButton.setEnabled(true);
        mGetSDKVersionButton.setEnabled(true);
        mGetFilePathButton.setEnabled(true);
        Intent intent = new Intent(Actions.INIT);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }

    private void handleGetSdkVersion() {
        Intent intent = new Intent(Actions.GET_SDK_VERSION);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }

    /**
     * Example: a launch intent with id 5 sends INIT, then UPDATE_NOTIFICATION carrying 5. A
     * negative id, including the -1 default, sends nothing.
     */
    private void handleUpdateNotification(int id, boolean isLaunched) {

        if(id >= 0){

            //Initialize the scanner
            if(isLaunched) {
                handleInitButtonClick();
            }

            Intent intent = new Intent(Actions.UPDATE_NOTIFICATION);
            intent.putExtra(THIRD_PARTY_NOTIFICATION_ID, id);
            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
        }
    }

    private void handleStartIBeaconButtonClick() {
        // Set before the check so that, if a dialog is shown, the result callbacks know which scan
        // to resume.
        mEddyStoneScanning = false;
        if(hasPermission())
            startIBeaconScanning();

    }

    private void startIBeaconScanning() {
        mStopIBeaconButton.setEnabled(true);
        Intent intent = new Intent(Actions.START_IBEACON_SCANNING);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }

    /**
     * Checks Bluetooth before location. When either is missing it launches the system request and
     * returns false. The answer arrives later, in onActivityResult for Bluetooth or in
     * onRequestPermissionsResult for location.
     */
    private boolean hasPermission() {

        if(!Utils.isBluetoothEnable(this)) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, PERMISSIONS_REQUEST_BLUETOOTH);
            return false;
        }
        // The fully qualified SDK class is used so it is not confused with the unqualified
        // PermissionUtils called in onResume.
        if(!com.obmeren.sdk.bscanner.utils.PermissionUtils.hasLocationPermission(this)) {
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_BLUETOOTH:
                // Only an accepted request re-runs the start handler, which re-checks Bluetooth
                // and then location; a declined one ends there.
                if(resultCode == RESULT_OK && mEddyStoneScanning !=null) {
                    // Re-running the handler, rather than starting directly, repeats the location
                    // check, which may show the permission dialog next.
                    if (mEddyStoneScanning) {
                        handleStartEddyStoneButtonClick();
                    } else
                        handleStartIBeaconButtonClick();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start the pending scanning
                    if(com.obmeren.sdk.bscanner.utils.PermissionUtils.hasLocationPermission(this))
                        if(mEddyStoneScanning !=null) {
                            // Starts the scan directly, since Bluetooth was checked before the
                            // location request was made.
                            if (mEddyStoneScanning)
                                startEddyStoneScanning();
                            else
                                startIBeaconScanning();
                            // Cleared so that a later grant under the same request code, such as
                            // the storage request from onResume, does not start the scan again.
                            mEddyStoneScanning = null;
                        }
                } else {
                    Toast.makeText(this, "Permission not granted", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void handleStartEddyStoneButtonClick() {
        mEddyStoneScanning = true;
        if(hasPermission())
            startEddyStoneScanning();
    }

    private void startEddyStoneScanning() {
        mStopEddyStoneButton.setEnabled(true);
        Intent intent = new Intent(Actions.START_EDDYSTONE_SCANNING);
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
    }


}
