/*
 * Binds a list of scanned beacons to a RecyclerView, where each row shows either an Eddystone or
 * an iBeacon layout. getItemViewType inspects the runtime type of each entry's device to choose
 * the view type, and onCreateViewHolder inflates the matching layout. onBindViewHolder then casts
 * both holder and device to fill the fields. The list is shared by reference with the caller, so
 * the caller's changes show up once the adapter is notified.
 */
package com.example.spatel.bscannerdemowithaar;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.spatel.bscannerdemowithaar.model.Beacon;
import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.IBeacon;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    private static final int VIEW_EDDYSTONE = 0;
    private static final int VIEW_IBEACON = 1;
    private List<Beacon> mDeviceList;

    public DeviceAdapter(List<Beacon> list) {
        // Stores the caller's list itself rather than a copy; a null list shows as empty through
        // getItemCount.
        mDeviceList = list;
    }

    public class EddyStoneViewHolder extends RecyclerView.ViewHolder {

        TextView mDeviceName, mAddress, mRssi, mDistance, mNameSpace, mInstance, mUrl;
        LinearLayout mUrlLayout;

        public EddyStoneViewHolder(View view) {
            super(view);

            // Both holder types look up the same ids for name, address, RSSI and distance, so both
            // item layouts must define them.
            mDeviceName = view.findViewById(R.id.device_name_textview);
            mAddress = view.findViewById(R.id.address_textview);
            mRssi = view.findViewById(R.id.rssi_textview);
            mDistance = view.findViewById(R.id.distance_textview);
            mNameSpace = view.findViewById(R.id.name_space_textview);
            mInstance = view.findViewById(R.id.instance_textview);
            mUrl = view.findViewById(R.id.url_textview);
            mUrlLayout = view.findViewById(R.id.url_layout);
        }
    }

    public class IBeaconViewHolder extends RecyclerView.ViewHolder {

        TextView mDeviceName, mAddress, mDistance, mUUID, mRssi, mMajor, mMinor;

        public IBeaconViewHolder(View view) {
            super(view);

            mDeviceName = view.findViewById(R.id.device_name_textview);
            mAddress = view.findViewById(R.id.address_textview);
            mUUID = view.findViewById(R.id.uuid_textview);
            mMajor = view.findViewById(R.id.major_textview);
            mMinor = view.findViewById(R.id.minor_textview);
            mDistance = view.findViewById(R.id.distance_textview);
            mRssi = view.findViewById(R.id.rssi_textview);

        }
    }


    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than VIEW_EDDYSTONE gets the iBeacon layout.
        if(viewType == VIEW_EDDYSTONE){

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.eddystone_item, parent, false);

            return new EddyStoneViewHolder(view);

        }else{
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ibeacon_item, parent, false);


            return new IBeaconViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder type reflects the view type that getItemViewType chose for this position, so
        // the device cast below matches as long as the list is unchanged between those calls.
        if(holder instanceof EddyStoneViewHolder){
            EddyStoneViewHolder eddyStoneHolder = (EddyStoneViewHolder)holder;
            // Each Beacon wraps its scan result in a device field, which is typed as Eddystone
            // here because an Eddystone holder was created for this row.
            EddyStone item = (EddyStone)mDeviceList.get(position).device;
            eddyStoneHolder.mDeviceName.setText(item.deviceName);
            eddyStoneHolder.mAddress.setText(item.address);
            eddyStoneHolder.mNameSpace.setText(item.nameSpace);
            eddyStoneHolder.mInstance.setText(item.instance);
            eddyStoneHolder.mRssi.setText(item.rssi + "");
            // The numeric distance is turned into a string and placed into the distance_with_meter
            // resource. For example, a distance of 1.5 is passed as "1.5".
            eddyStoneHolder.mDistance.setText(eddyStoneHolder.mDistance.getContext().getResources().getString(R.string.distance_with_meter, item.distance + ""));
        }else{
            IBeaconViewHolder iBeaconViewHolder = (IBeaconViewHolder)holder;
            // Every entry that is not an EddyStone is cast to IBeacon, so the list must hold only
            // these two device types.
            IBeacon item = (IBeacon)mDeviceList.get(position).device;
            iBeaconViewHolder.mDeviceName.setText(item.deviceName);
            iBeaconViewHolder.mAddress.setText(item.address);
            iBeaconViewHolder.mUUID.setText(item.uuid);
            // Numeric fields are concatenated with an empty string, because setText with an int
            // would be read as a string resource id.
            iBeaconViewHolder.mRssi.setText(item.rssi + "");
            iBeaconViewHolder.mMajor.setText(item.major + "");
            iBeaconViewHolder.mMinor.setText(item.minor + "");
            iBeaconViewHolder.mDistance.setText(iBeaconViewHolder.mDistance.getContext().getResources().getString(R.string.distance_with_meter, item.distance + ""));
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList != null? mDeviceList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the runtime class of the device decides the row type; for instance, a list holding
        // [EddyStone, IBeacon] yields types [0, 1].
        return (mDeviceList.get(position).device instanceof  EddyStone)? VIEW_EDDYSTONE : VIEW_IBEACON;
    }

    /**
     * Returns -1 when the device is not in the list. Matching uses Beacon's equals, and the
     * synchronized keyword locks only this adapter, not the caller's list.
     */
    public synchronized int indexOf(Beacon device) {
        return mDeviceList.indexOf(device);
    }
}
