/*
 * Shows a list of DeviceItem entries as rows inflated from listitem_device, each with the device
 * name (or "n/a") and address. Tapping a row's connect button calls connectDevice on the hosting
 * MainActivity with that row's adapter position, so the context passed in must be that activity.
 * The adapter and its holders work on one shared deviceList reference.
 */
package com.st.bluetooth.View.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.st.bleplug.R;
import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.View.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private Context context;
    private List<DeviceItem> deviceList;

    public DeviceListAdapter(Context context, List<DeviceItem> deviceList) {
        super();
        this.context = context;
        this.deviceList = deviceList;
        // The first address is logged only when the list is non-null and non-empty, so get(0) is
        // never reached on an empty list here.
        if ((deviceList != null) && (deviceList.size() > 0)) {
            Log.d("Marlow", "DeviceListAdapter==>" + deviceList.get(0).getDeviceAddress());
        } else {
            Log.d("Marlow", "DeviceListAdapter==>" + "  0 size");
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView txtHeader;
        public TextView txtAddress;
        public Button btnConnect;
        /**
         * Records the last click on this holder; both fields are set only inside the button
         * listener.
         */
        public int clickPosition;
        public boolean clicked =false;

        public ViewHolder(View v, Context context, ArrayList<DeviceItem> deviceList) {
            super(v);

            DeviceListAdapter.this.deviceList = deviceList;
            txtHeader = v.findViewById(R.id.device_name);
            txtAddress = v.findViewById(R.id.device_address);
            btnConnect = v.findViewById(R.id.btn_connect);

            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).connectDevice(getAdapterPosition());
                    clicked = true;
                    Log.d("Marlow","Clicled connect position ==> "+getAdapterPosition());
                    clickPosition = getAdapterPosition();
                }
            });
            clicked = false;
        }

    }

    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_device, parent, false);
        // The cast succeeds only if the list given to the constructor is an ArrayList; otherwise
        // creating the first row throws ClassCastException.
        return new ViewHolder(v, context, (ArrayList<DeviceItem>) deviceList);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Log.d("Marlow", "DeviceListAdapter on bindviewholder ==>" + deviceList.get(0).getDeviceAddress());
        DeviceItem deviceItem = deviceList.get(position);
        // A device with no name still gets a row, labelled "n/a".
        if (deviceItem.getDeviceName() != null) {
            holder.txtHeader.setText(deviceItem.getDeviceName());
        } else {
            holder.txtHeader.setText("n/a");
        }
        holder.txtAddress.setText(deviceItem.getDeviceAddress());
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called.
        return (null != deviceList ? deviceList.size() : 0);
    }


}
