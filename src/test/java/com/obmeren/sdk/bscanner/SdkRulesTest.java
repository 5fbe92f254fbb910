/*
 * Checks the SDK's rules directly through its own classes. These cover URL choice per environment,
 * the preference store's merging and removal, promotion JSON, timed and failed scans,
 * advertisement parsing, and mapping a UUID to a namespace. parse runs LeScanParser synchronously,
 * with callback proxies that record method names into mCalls and a listener that collects found
 * beacons into mFound. setUp clears the SDK's singletons before each test, so store and settings
 * state left by one test cannot reach the next.
 */
package com.obmeren.sdk.bscanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.IBeacon;
import com.obmeren.sdk.bscanner.model.Promotion;
import com.obmeren.sdk.bscanner.net.Config;
import com.obmeren.sdk.bscanner.net.EnvironmentType;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateRequest;
import com.obmeren.sdk.bscanner.promocode.model.PromoCode;
import com.obmeren.sdk.bscanner.utils.BluetoothLeUtils;
import com.obmeren.sdk.bscanner.utils.ScanRecordParsing;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.example.spatel.bscannerdemowithaar.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on, each through the SDK's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private Context mContext;
    /**
     * Beacons handed to mListener; parse clears the list each time it runs.
     */
    private final List<Object> mFound = new ArrayList<>();
    /**
     * Names of the methods called on any proxy from callback, in call order, kept for the whole
     * test.
     */
    private final List<String> mCalls = new ArrayList<>();
    private final BluetoothLeScanner.BluetoothLeScannerListener mListener = new BluetoothLeScanner.BluetoothLeScannerListener() {
        @Override
        public void onEddyStoneDeviceFound(EddyStone eddyStone) {
            mFound.add(eddyStone);
        }

        @Override
        public void onIBeaconDeviceFound(IBeacon iBeacon) {
            mFound.add(iBeacon);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Without this, getInstance could return a store still holding an earlier test's data.
        forgetSingletons();
        mContext = app();
    }

    /**
     * A callback that notes the name of each method called on it.
     */
    @SuppressWarnings("unchecked")
    private <T> T callback(Class<T> type) {
        // Returns null for every call, so it only fits interfaces whose methods return void or
        // objects; a primitive return would fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mCalls.add(method.getName());
            return null;
        });
    }

    private List<Object> parse(byte[] advertisement, String iBeaconUUID, boolean eddyStone, boolean iBeacon) {
        mFound.clear();
        // A kind that is switched off gets a null callback. The fixed address and the RSSI of -70
        // reappear in the beacons found, and the namespace passed is derived from the same UUID.
        new LeScanParser(eddyStone ? callback(EddyStoneScannerCallback.class) : null, iBeacon ? callback(IBeaconScannerCallback.class) : null, mContext,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -70, advertisement,
                iBeaconUUID, BluetoothLeUtils.getNameSpaceFromUUID(iBeaconUUID), mListener).run();
        // Returns the shared list itself, so each result must be used before the next parse clears
        // it.
        return mFound;
    }

    @Test
    public void environmentChoosesTheBaseUrlAndItsSetting() {
        System.clearProperty("bscanner.url.production");
        System.clearProperty("bscanner.url.qa");
        BScannerPreferenceManager preferences = BScannerPreferenceManager.getInstance(mContext);
        // With no environment set and no property, QA is the default. Each URL is the base plus a
        // fixed path.
        assertEquals("https://portal-qa.example/controllers/consumerV2/promoCode/add", Config.postPromoCodeUrl(mContext));
        preferences.setEnvironmentType("PRODUCTION");
        // Upper-case PRODUCTION is accepted.
        assertEquals("https://portal.example/controllers/consumerV2/thirdPartyPromotion/GetPromotion", Config.postDeviceDataUrl(mContext));
        // When this property is set, it replaces the built-in base for its environment.
        System.setProperty("bscanner.url.production", "http://127.0.0.1:9/p/");
        assertEquals("http://127.0.0.1:9/p/consumerV2/thirdPartyPromotion/UpdateNotification", Config.postUpdateNotificationUrl(mContext));
        // An unknown name falls back to QA, whose base now also comes from its property.
        preferences.setEnvironmentType("staging");
        System.setProperty("bscanner.url.qa", "http://127.0.0.1:9/q/");
        assertEquals("http://127.0.0.1:9/q/consumerV2/promoCode/add", Config.postPromoCodeUrl(mContext));
        preferences.setEnvironmentType(EnvironmentType.EnvironmentType_QA.toString());
        assertEquals("http://127.0.0.1:9/q/consumerV2/promoCode/add", Config.postPromoCodeUrl(mContext));
    }

    @Test
    public void storeMergesDeduplicatesAndRemoves() {
        BScannerPreferenceManager store = BScannerPreferenceManager.getInstance(mContext);
        store.setPromoCode(new ArrayList<>(Arrays.asList(promoCode("A", 1), promoCode("B", 2))));
        store.setPromoCode(new ArrayList<>(Arrays.asList(promoCode("A", 3), promoCode("C", 4))));
        List<PromoCode> stored = store.getPromoCode();
        // A stored promo code counts as the same whatever its timestamp: A, given twice, merges to
        // one, leaving A, B and C.
        assertEquals(3, stored.size());
        // containsAll passes with timestamps of 0, so equality goes by the code alone.
        assertTrue(stored.containsAll(Arrays.asList(promoCode("A", 0), promoCode("B", 0), promoCode("C", 0))));

        store.removePromoCode(promoCode("B", 0));
        // Removing a code that is not stored changes nothing.
        store.removePromoCode(promoCode("Z", 0));
        assertEquals(2, store.getPromoCode().size());
        store.removePromoCode(promoCode("A", 0));
        store.removePromoCode(promoCode("C", 0));
        // Once the last code is removed, the store reports null, not an empty list.
        assertNull(store.getPromoCode());

        NotificationUpdateRequest request = new NotificationUpdateRequest();
        request.thirdPartyNotificationId = 7;
        // The same request twice in one list, and then once more, still stores a single entry.
        store.setPendingNotificationUpdateRequest(new ArrayList<>(Arrays.asList(request, request)));
        store.setPendingNotificationUpdateRequest(new ArrayList<>(Arrays.asList(request)));
        assertEquals(1, store.getPendingNotificationUpdateRequest().size());
        store.removeNotificationUpdateRequest(request);
        assertNull(store.getPendingNotificationUpdateRequest());
    }

    private static PromoCode promoCode(String code, long timeStamp) {
        PromoCode promoCode = new PromoCode();
        promoCode.promoCode = code;
        promoCode.timeStamp = timeStamp;
        return promoCode;
    }

    @Test
    public void promotionJsonLeavesOutUnsetStrings() throws Exception {
        Promotion promotion = new Promotion();
        promotion.success = true;
        promotion.messageTitle = "Title";
        promotion.thirdPartyNotificationId = 12;
        JSONObject json = promotion.getPromotionJsonObject();
        assertTrue(json.getBoolean("success"));
        assertEquals("Title", json.getString("messageTitle"));
        assertEquals(12, json.getInt("thirdPartyNotificationId"));
        // messageText was never set, so the key is absent rather than null or empty.
        assertFalse(json.has("messageText"));
    }

    @Test
    public void aPositiveDurationStopsTheScanByItself() {
        radio(true, true);
        EddyStoneScannerCallback callback = callback(EddyStoneScannerCallback.class);
        // A duration of 3000 ms. The finish comes about 4000 ms after the start because the scan
        // itself begins only after the startup second: it has not come at 3900 ms but has by 4100
        // ms.
        BScanner scanner = new BScanner(mContext, 3000, "token", "maker", "en", "app", IBEACON_UUID, EnvironmentType.EnvironmentType_QA);
        scanner.startEddyStoneScanning(callback(EddyStoneScannerCallback.class));
        idleFor(3900);
        assertFalse(mCalls.contains("onEddyStoneScanFinished"));
        idleFor(200);
        assertTrue(mCalls.contains("onEddyStoneScanFinished"));
    }

    @Test
    public void aFailedScanTurnsBluetoothOffAndOnAgainEvenIfTheScannerIsDestroyedMeanwhile() throws Exception {
        radio(true, true);
        BScanner scanner = new BScanner(mContext, -1, "token", "maker", "en", "app", IBEACON_UUID, EnvironmentType.EnvironmentType_QA);
        scanner.startIBeaconScanning(callback(IBeaconScannerCallback.class));
        idleFor(1000);
        // Fails the one scan the scanner registered. The callback hears of it and the adapter is
        // switched off.
        scanCallbacks().get(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(mCalls.contains("onScanFailed"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Destroying the scanner after the failure does not stop the adapter from coming back on.
        scanner.onDestroy();
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void advertisementNameAndTxPowerAndTruncatedStructures() {
        // Each structure is a length byte followed by a type byte and its data. The name structure
        // gives Beacon, and the Tx Power one gives the signed byte -12.
        ScanRecordParsing record = ScanRecordParsing.parseFromBytes(hex("0709426561636F6E020AF4"));
        assertEquals("Beacon", record.getDeviceName());
        assertEquals(-12, record.getTxPowerLevel());
        // The second structure claims more bytes than there are: it and all after it are dropped
        record = ScanRecordParsing.parseFromBytes(hex("0709426561636F6E090AF4"));
        assertEquals("Beacon", record.getDeviceName());
        // Integer.MIN_VALUE marks an absent Tx Power Level.
        assertEquals(Integer.MIN_VALUE, record.getTxPowerLevel());
    }

    @Test
    public void eddystoneFramesMustBeWholeUidFramesOfTheNamespace() {
        List<Object> found = parse(eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)), IBEACON_UUID, true, false);
        assertEquals(1, found.size());
        EddyStone eddyStone = (EddyStone) found.get(0);
        // The namespace comes back lower-cased, the instance as given, and the name from the
        // advertisement.
        assertEquals(NAMESPACE.toLowerCase(), eddyStone.nameSpace);
        assertEquals(INSTANCE, eddyStone.instance);
        assertEquals("Beacon", eddyStone.deviceName);
        assertEquals(-70, eddyStone.rssi);
        // No Tx Power Level field: the frame's power at 0 m (0xEC, -20 dBm) less 41 dB is the power at 1 m
        assertEquals(-61, eddyStone.txPower);
        // The distance is derived from the RSSI of -70 and that 1 m power of -61.
        assertEquals(2.71, eddyStone.distance, 0.01);

        // a URL frame, a UID frame cut short, another namespace, or no Eddystone callback
        assertTrue(parse(eddystoneAdvertisement("10EC03676F6F2E676C"), IBEACON_UUID, true, false).isEmpty());
        // Keeping 34 hex characters leaves 17 bytes, which ends the UID frame before its instance
        // is complete.
        assertTrue(parse(eddystoneAdvertisement(("00EC" + NAMESPACE + INSTANCE).substring(0, 34)), IBEACON_UUID, true, false).isEmpty());
        assertTrue(parse(eddystoneAdvertisement(uidFrame("00112233445566778899", INSTANCE)), IBEACON_UUID, true, false).isEmpty());
        // A matching frame is dropped when only the iBeacon callback is given.
        assertTrue(parse(eddystoneAdvertisement(uidFrame(NAMESPACE, INSTANCE)), IBEACON_UUID, false, true).isEmpty());
        // with no UUID every namespace is taken
        assertEquals(1, parse(eddystoneAdvertisement(uidFrame("00112233445566778899", INSTANCE)), null, true, false).size());
    }

    @Test
    public void iBeaconsAreApplesManufacturerDataOfTheUuid() {
        // Major 513 is 2 × 256 + 1, so both of its bytes must be read. Minor 65535 shows the value
        // read unsigned rather than as -1. The filter here is 32 lowercase hex characters.
        List<Object> found = parse(iBeaconAdvertisement(IBEACON_UUID, 513, 65535), "636f6b65000000000000634063656575", false, true);
        assertEquals(1, found.size());
        IBeacon iBeacon = (IBeacon) found.get(0);
        // The uuid found comes back lower-cased.
        assertEquals(IBEACON_UUID.toLowerCase(), iBeacon.uuid);
        assertEquals(513, iBeacon.major);
        assertEquals(65535, iBeacon.minor);
        assertEquals(-70, iBeacon.rssi);
        assertTrue(iBeacon.distance > 1);

        // another UUID, another company, another type of Apple data
        assertTrue(parse(iBeaconAdvertisement("11111111-2222-3333-4444-555555555555", 1, 2), IBEACON_UUID.replace("-", ""), false, true).isEmpty());
        byte[] otherCompany = iBeaconAdvertisement(IBEACON_UUID, 1, 2);
        // Changing this one byte is enough to drop the beacon, even with no UUID filter.
        otherCompany[5] = 0x4D;
        assertTrue(parse(otherCompany, null, false, true).isEmpty());
        byte[] otherType = iBeaconAdvertisement(IBEACON_UUID, 1, 2);
        // Likewise for this byte: with it changed, the Apple data no longer counts as an iBeacon.
        otherType[7] = 0x10;
        assertTrue(parse(otherType, null, false, true).isEmpty());
        // with no UUID every iBeacon is taken
        assertEquals(1, parse(iBeaconAdvertisement("11111111-2222-3333-4444-555555555555", 1, 2), null, false, true).size());
    }

    @Test
    public void namespaceIsTheUuidsFirst8AndLast12HexCharacters() {
        // The first 8 hex characters, 636F6B65, and the last 12, 634063656575, make the namespace.
        // The 12 in between are dropped, with or without hyphens.
        assertEquals("636F6B65634063656575", BluetoothLeUtils.getNameSpaceFromUUID("636F6B65-0000-0000-0000-634063656575"));
        assertEquals("636F6B65634063656575", BluetoothLeUtils.getNameSpaceFromUUID("636F6B65000000000000634063656575"));
        // A null UUID gives a null namespace, which parse passes on when no UUID is given.
        assertNull(BluetoothLeUtils.getNameSpaceFromUUID(null));
    }
}
