/*
 * Checks that DeviceAdapter turns a mixed list into two kinds of row. The test builds an Eddystone
 * and an iBeacon, creates a holder for each position's view type, binds it and reads back the
 * texts.
 */
package com.example.spatel.bscannerdemowithaar;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.spatel.bscannerdemowithaar.model.Beacon;
import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.IBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.example.spatel.bscannerdemowithaar.AppTestSupport.app;
import static org.junit.Assert.assertEquals;

/**
 * Robolectric supplies the Android classes, so the rows inflate without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {

    /**
     * Looks up the TextView by id in the row's view and returns its text as a String.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnEddystoneRowAndAnIBeaconRow() {
        EddyStone eddyStone = new EddyStone();
        eddyStone.address = "AA";
        eddyStone.nameSpace = "636f6b65634063656575";
        eddyStone.instance = "0a0b0c0d0e0f";
        eddyStone.rssi = -60;
        eddyStone.distance = 1.5;
        IBeacon iBeacon = new IBeacon();
        iBeacon.address = "BB";
        iBeacon.uuid = "636f6b65-0000-0000-0000-634063656575";
        iBeacon.major = 7;
        iBeacon.minor = 9;
        iBeacon.distance = 2.0;
        // Each Beacon wraps one model under its address; position 0 is the Eddystone, position 1
        // the iBeacon.
        DeviceAdapter adapter = new DeviceAdapter(Arrays.asList(new Beacon("AA", eddyStone), new Beacon("BB", iBeacon)));
        FrameLayout parent = new FrameLayout(app());

        // The view type chosen for position 0 must give a layout that has the namespace, instance,
        // rssi and distance fields.
        RecyclerView.ViewHolder eddyStoneRow = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(eddyStoneRow, 0);
        assertEquals("636f6b65634063656575", text(eddyStoneRow, R.id.name_space_textview));
        assertEquals("0a0b0c0d0e0f", text(eddyStoneRow, R.id.instance_textview));
        assertEquals("-60", text(eddyStoneRow, R.id.rssi_textview));
        // The distance 1.5 is shown as "1.5 m", the number's default text plus the unit.
        assertEquals("1.5 m", text(eddyStoneRow, R.id.distance_textview));

        RecyclerView.ViewHolder iBeaconRow = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(iBeaconRow, 1);
        // The UUID is shown as given, with its dashes.
        assertEquals("636f6b65-0000-0000-0000-634063656575", text(iBeaconRow, R.id.uuid_textview));
        assertEquals("7", text(iBeaconRow, R.id.major_textview));
        assertEquals("9", text(iBeaconRow, R.id.minor_textview));
        // 2.0 keeps its trailing zero, as Java's default text for a double does.
        assertEquals("2.0 m", text(iBeaconRow, R.id.distance_textview));
    }
}
