/*
 * Runs a demo screen for a beacon-scanning SDK. A dialog collects an iBeacon UUID and builds the
 * BScanner, and only then are the Eddystone and iBeacon start buttons enabled. Each start passes a
 * gate that first asks for Bluetooth to be turned on and then for coarse location. The chosen scan
 * type is held in mEddyStoneScanning, so onActivityResult and onRequestPermissionsResult can
 * resume the right scan once a request comes back. Scanner callbacks append found devices, lost
 * devices and errors to a file through Utils.addToFile, and show toasts when a scan finishes or
 * fails.
 */
package com.example.spatel.bscannerdemowithaar;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.spatel.bscannerdemowithaar.model.Beacon;
import com.example.spatel.bscannerdemowithaar.utils.Constant;
import com.example.spatel.bscannerdemowithaar.utils.EqualSpacingItemDecoration;
import com.example.spatel.bscannerdemowithaar.utils.PermissionUtils;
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
import com.obmeren.sdk.bscanner.promocode.PromoCodeListener;
import com.obmeren.sdk.bscanner.promocode.model.PromoCodeResponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity implements View.OnClickListener,
        EddyStoneScannerCallback, IBeaconScannerCallback {

    /**
     * Request codes tell the two result callbacks apart; 100 is also passed for the storage
     * request made in onResume.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 100;
    private static final int PERMISSIONS_REQUEST_BLUETOOTH = 101;

    /**
     * Backs the adapter: the adapter is built over this same list object, so clearing it and then
     * notifying is enough to empty the screen.
     */
    private List<Beacon> mDeviceList = new ArrayList<>();
    private DeviceAdapter mDeviceAdapter;
    private RecyclerView mDeviceRecyclerView;
    private BScanner mBScanner;
    private Button mInitBScannerButton;
    private Button mStartEddyStoneButton;
    private Button mStopEddyStoneButton;
    private Button mStartIBeaconButton;
    private Button mStopIBeaconButton;
    private String mUUIDForIBeacon = Constant.UUID_FOR_IBEACON;
    private boolean mAutoSync = true;
    // Scan type waiting for Bluetooth enabling or a permission grant; null when none is pending
    private Boolean mEddyStoneScanning;
    private boolean mStoragePermissionRequested;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initViews();
    }

    private void initViews() {
        mInitBScannerButton = findViewById(R.id.init_bscanner_button);
        mStartEddyStoneButton = findViewById(R.id.start_eddy_stone_scanning_button);
        mStopEddyStoneButton = findViewById(R.id.stop_eddy_stone_scanning_button);
        mStartIBeaconButton = findViewById(R.id.start_ibeacon_scanning_button);
        mStopIBeaconButton = findViewById(R.id.stop_ibeacon_scanning_button);
        mInitBScannerButton.setOnClickListener(this);
        mStartEddyStoneButton.setOnClickListener(this);
        mStopEddyStoneButton.setOnClickListener(this);
        mStartIBeaconButton.setOnClickListener(this);
        mStopIBeaconButton.setOnClickListener(this);

        findViewById(R.id.add_promocode_button).setOnClickListener(this);
        findViewById(R.id.update_notification_button).setOnClickListener(this);
        findViewById(R.id.get_sdk_version_button).setOnClickListener(this);

        mDeviceRecyclerView = findViewById(R.id.device_recycler_view);
        mDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The spacing comes from a dimension resource in pixels as a float; the cast drops any
        // fraction, so 10.5 px becomes 10.
        mDeviceRecyclerView.addItemDecoration(new EqualSpacingItemDecoration((int)
                getResources().getDimension(R.dimen.size_10)));
        // False tells the RecyclerView that adapter changes may change its own size, so it lays
        // itself out again on each change.
        mDeviceRecyclerView.setHasFixedSize(false);
        setAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The storage request reuses PERMISSIONS_REQUEST_LOCATION, so its result arrives in the
        // location branch of onRequestPermissionsResult. It is made once per activity instance, so
        // a denial is not asked again on the resume that follows the dialog.
        if (!mStoragePermissionRequested && !PermissionUtils.hasStoragePermission(this)) {
            mStoragePermissionRequested = true;
            PermissionUtils.requestStoragePermission(this, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner exists only after the init dialog was confirmed, so an activity closed
        // before that has nothing to release.
        if (mBScanner != null)
            mBScanner.onDestroy();
    }

    /**
     * Covers three states: on the first call it creates the adapter and attaches it, if the
     * adapter exists but is detached it is attached again, and otherwise the attached adapter is
     * only told that the list changed.
     */
    private void setAdapter() {
        if (mDeviceAdapter == null) {
            mDeviceAdapter = new DeviceAdapter(mDeviceList);
            mDeviceRecyclerView.setAdapter(mDeviceAdapter);
        } else {
            if (mDeviceRecyclerView.getAdapter() == null) {
                mDeviceRecyclerView.setAdapter(mDeviceAdapter);
            } else {
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Start clicks clear the list first, so a new scan begins from an empty list unless
        // another scan is still marked as running.
        switch (v.getId()) {
            case R.id.add_promocode_button:
                handleAddPromoCodeButtonClick();
                break;
            case R.id.get_sdk_version_button:
                handleGetSdkVersion();
                break;
            case R.id.init_bscanner_button:
                handleInitButtonClick();
                break;
            case R.id.start_eddy_stone_scanning_button:
                clearDeviceListIfRequired();
                handleStartEddyStoneButtonClick();
                break;
            case R.id.stop_eddy_stone_scanning_button:
                // Disabling the stop button also marks this scan as not running for
                // clearDeviceListIfRequired.
                mBScanner.stopEddyStoneScanning();
                mStopEddyStoneButton.setEnabled(false);
                break;
            case R.id.start_ibeacon_scanning_button:
                clearDeviceListIfRequired();
                handleStartIBeaconButtonClick();
                break;
            case R.id.stop_ibeacon_scanning_button:
                mBScanner.stopIBeaconScanning();
                mStopIBeaconButton.setEnabled(false);
                break;
            case R.id.update_notification_button:
                handleUpdateNotificationButtonClick();
                break;
        }
    }

    private void handleGetSdkVersion() {
        if (mBScanner != null) {
            Toast.makeText(this, mBScanner.getSdkVersion(), Toast.LENGTH_LONG).show();
        }
    }

    private void handleUpdateNotificationButtonClick() {
        if (mBScanner != null) {
            // The same string serves as title and message, and the field starts empty.
            Utils.displayAlertDialogWithEdittext(this, getString(R.string.enter_notification_id),
                    getString(R.string.enter_notification_id), "", new Utils.DialogWithEditTextListener() {
                        @Override
                        public void onOkButtonClick(final String notificationId) {
                            // The empty check is needed because TextUtils.isDigitsOnly returns
                            // true for an empty string, which Integer.parseInt would reject, and
                            // so is the range check for digits past Integer.MAX_VALUE.
                            if (!TextUtils.isEmpty(notificationId) &&
                                    TextUtils.isDigitsOnly(notificationId) &&
                                    new BigInteger(notificationId).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0)
                                mBScanner.updateNotification(Integer.parseInt(notificationId), new UpdateNotificationListener() {
                                    @Override
                                    public void onUpdateNotificationSuccess(NotificationUpdateResponse notificationUpdateResponse) {
                                        // Shows the message text carried in the SDK's response.
                                        Toast.makeText(DeviceListActivity.this, notificationUpdateResponse.message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onUpdateNotificationError(String error) {
                                        // Errors go only to the log, so the user sees no feedback
                                        // on failure.
                                        Log.e(DeviceListActivity.class.getSimpleName(), "update notification error: " + error);
                                    }
                                });
                        }
                    });
        }
    }

    private void handleAddPromoCodeButtonClick() {
        if (mBScanner != null) {
            // Prefills the dialog field; the user may replace it before confirming.
            final String defaultPromoCode = "BL5CMOTO";
            Utils.displayAlertDialogWithEdittext(this, getString(R.string.enter_promo_code), getString(R.string.add_promo_code),
                    defaultPromoCode, new Utils.DialogWithEditTextListener() {
                        @Override
                        public void onOkButtonClick(final String promoCode) {
                            // Empty input is dropped without a request.
                            if (!TextUtils.isEmpty(promoCode)) {
                                mBScanner.setPromoCode(promoCode, new PromoCodeListener() {
                                    @Override
                                    public void onPromoCodeSuccess(PromoCodeResponse promoCodeResponse) {
                                        Toast.makeText(DeviceListActivity.this, promoCodeResponse.message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onPromoCodeError(String error) {
                                        Log.e(DeviceListActivity.class.getSimpleName(), "promocode error: " + error);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    private void handleInitButtonClick() {
        displayAlertDialogWithEdittext();
    }

    private void displayAlertDialogWithEdittext() {
        Utils.displayAlertDialogWithEdittext(this, getString(R.string.enter_ibeacon_uuid),
                getString(R.string.init_bscanner), mUUIDForIBeacon, new Utils.DialogWithEditTextListener() {
                    @Override
                    public void onOkButtonClick(final String text) {
                        // Kept in the field, so the next init dialog would open with the last
                        // value entered.
                        mUUIDForIBeacon = text;
                        mBScanner = new BScanner(DeviceListActivity.this,
                                BScanner.INFINITY_SCANNING, "YOUR_FLURRY_API_KEY",
                                "YOUR_CLIENT_ID", "en",
                                "YOUR_GCM_SENDER_ID", mUUIDForIBeacon, EnvironmentType.EnvironmentType_QA);
                        // The start buttons are enabled only once the scanner exists. Init is then
                        // disabled, so the scanner is built once per activity instance; a
                        // cancelled dialog leaves init open to another try.
                        mInitBScannerButton.setEnabled(false);
                        mStartIBeaconButton.setEnabled(true);
                        mStartEddyStoneButton.setEnabled(true);
                    }
                });
    }

    private void clearDeviceListIfRequired() {
        // The list is cleared only when neither stop button is enabled, that is, when neither scan
        // is marked running. For example, starting an iBeacon scan while an Eddystone scan runs
        // keeps the entries already listed.
        if (!(mStopIBeaconButton.isEnabled() || mStopEddyStoneButton.isEnabled())) {
            mDeviceList.clear();
            setAdapter();
        }
    }

    private void handleStartIBeaconButtonClick() {
        // Set before the gate, so that if hasPermission launches a request, the result handlers
        // know which scan to start.
        mEddyStoneScanning = false;
        if (hasPermission())
            startIBeaconScanning();
    }

    private void handleStartEddyStoneButtonClick() {
        mEddyStoneScanning = true;
        if (hasPermission())
            startEddyStoneScanning();
    }

    private void startIBeaconScanning() {
        // Writes a marker line to the same file the device callbacks write to, so the entries
        // after it can be traced to this start.
        Utils.addToFile("startIBeaconScanning");
        mBScanner.startIBeaconScanning(this);
        // The stop button becomes the running flag that clearDeviceListIfRequired reads.
        mStopIBeaconButton.setEnabled(true);
    }

    private void startEddyStoneScanning() {
        Utils.addToFile("startEddyStoneScanning");
        mBScanner.startEddyStoneScanning(this);
        mStopEddyStoneButton.setEnabled(true);
    }

    /**
     * Returns true only when Bluetooth is on and location is granted. Otherwise it launches one
     * request and returns false, and the matching result callback picks the flow up again.
     * Location is asked for only once Bluetooth is on, so a single click raises at most one system
     * prompt.
     */
    private boolean hasPermission() {
        if (!Utils.isBluetoothEnable(this)) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), PERMISSIONS_REQUEST_BLUETOOTH);
        } else {
            if (!com.obmeren.sdk.bscanner.utils.PermissionUtils.hasLocationPermission(this))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            else
                return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_BLUETOOTH:
                // Re-enters the click handler rather than starting the scan directly, so location
                // permission is still checked once Bluetooth is on. A declined request ends there.
                if (resultCode == RESULT_OK && mEddyStoneScanning != null) {
                    if (mEddyStoneScanning) {
                        handleStartEddyStoneButtonClick();
                    } else {
                        handleStartIBeaconButtonClick();
                    }
                }
                break;
            default:
                // Any other request code goes to the superclass unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // grantResults can be empty when the request is interrupted, which counts as denied.
            // Only the first result is read, since each request here names one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Checked again because a storage grant arrives under the same code; without it,
                // granting storage alone could start a scan while location is still missing.
                if (com.obmeren.sdk.bscanner.utils.PermissionUtils.hasLocationPermission(this)) {
                    // Null means no start click is waiting, so a grant on its own starts nothing.
                    if (mEddyStoneScanning != null) {
                        if (mEddyStoneScanning)
                            startEddyStoneScanning();
                        else
                            startIBeaconScanning();
                        // Cleared after use, so a later grant under this code does not start the
                        // same scan a second time.
                        mEddyStoneScanning = null;
                    }
                }
            } else {
                Toast.makeText(this, "Permission not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onEddyStoneDeviceFound(EddyStone eddystone, Promotion promotionResponse) {
        // Logs the promotion result flag together with the device address; this activity only
        // records the result and does not read it further.
        Utils.addToFile("EddydeviceDataResponse: " + promotionResponse.success + "address: " + eddystone.address);
    }

    @Override
    public void onEddyStoneDeviceLose(EddyStone eddystone, List<EddyStone> eddystones) {
        // Only the lost device's address is written; the list passed with it is not used here.
        Utils.addToFile("lose eddyStone address: " + eddystone.address);
    }

    @Override
    public void onIBeaconDeviceFound(IBeacon iBeacon, Promotion promotionResponse) {
        Utils.addToFile("IBeacondeviceDataResponse: " + promotionResponse.success + "address: " + iBeacon.address);
    }

    @Override
    public void onIBeaconDeviceLose(IBeacon iBeacon, List<IBeacon> iBeacons) {
        Utils.addToFile("lose iBeacon address: " + iBeacon.address);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code goes both to the file and to a toast, so a failed scan shows on screen
        // and also in the log file.
        Utils.addToFile("Error: " + errorCode);
        Toast.makeText(this, "Error: " + errorCode, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onIBeaconScanFinished() {
        // Shows a toast only; the stop button keeps its state, so clearDeviceListIfRequired still
        // treats this scan as running.
        Toast.makeText(this, "IBeacon scanning finished", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEddyStoneScanFinished() {
        Toast.makeText(this, "EddyStone scanning finished", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionNotGranted() {
        // The SDK can report a missing permission itself, and it gets the same toast as a denied
        // request in onRequestPermissionsResult.
        Toast.makeText(this, "Permission not granted", Toast.LENGTH_LONG).show();
    }
}
