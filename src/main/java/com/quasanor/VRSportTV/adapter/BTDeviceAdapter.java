/*
 * Lists Bluetooth devices in a RecyclerView, one row per BTDevice in the supplied list, showing
 * name, address, battery level and a connection-state image. onCreateViewHolder inflates
 * item_bluetooth through createDeviceViewHolder, and onBindViewHolder hands each holder to
 * bindDeviceItem, which reads the device at that position. Each holder can take focus and swaps
 * its state image when focus changes. It reads the same shared device list, so binding and focus
 * handling pick from the same four state images. Clicks are forwarded with the adapter position to
 * the ItemClickListener last set through setOnItemClickListener.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.BTDevice;

import java.util.List;

public class BTDeviceAdapter extends RecyclerView.Adapter {
    /**
     * Used only to resolve colors and strings while binding; the inflater takes its context from
     * the parent view instead.
     */
    private Context context;
    /**
     * Shared with the holders: binding and focus changes both index it by adapter position, so its
     * contents must match what the RecyclerView was last told about.
     */
    private List<BTDevice> devices;
    /**
     * May stay null, in which case row clicks do nothing.
     */
    private ItemClickListener itemClickListener;

    public BTDeviceAdapter(Context context, List<BTDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDeviceItem((DeviceViewHolder) holder, position);
    }

    /**
     * A negative battery hides both battery views. Otherwise the text shows the percentage,
     * colored battery_normal above 20 and music_delete at 20 or below. The image is picked in
     * 10-point steps: 85 gives battery90, 20 gives battery20, 5 gives battery10 and 0 gives
     * battery0.
     */
    public void bindDeviceItem(DeviceViewHolder holder, int position) {
        BTDevice device = devices.get(position);
        holder.nameText.setText(device.getName());
        holder.addressText.setText(device.getAddress());
        int battery = device.getBattery();
        // Both views are made visible again here because a recycled holder may have hidden them
        // for a device with no battery reading.
        if (device.getBattery() >= 0) {
            holder.batteryText.setVisibility(View.VISIBLE);
            holder.batteryImage.setVisibility(View.VISIBLE);
            holder.batteryText.setText(device.getBattery() + "%");
            if (battery > 20) {
                holder.batteryText.setTextColor(ContextCompat.getColor(context, R.color.battery_normal));
            } else {
                holder.batteryText.setTextColor(ContextCompat.getColor(context, R.color.music_delete));
            }
            if (battery > 90) {
                holder.batteryImage.setImageResource(R.drawable.battery100);
            } else if (battery > 80) {
                holder.batteryImage.setImageResource(R.drawable.battery90);
            } else if (battery > 70) {
                holder.batteryImage.setImageResource(R.drawable.battery80);
            } else if (battery > 60) {
                holder.batteryImage.setImageResource(R.drawable.battery70);
            } else if (battery > 50) {
                holder.batteryImage.setImageResource(R.drawable.battery60);
            } else if (battery > 40) {
                holder.batteryImage.setImageResource(R.drawable.battery50);
            } else if (battery > 30) {
                holder.batteryImage.setImageResource(R.drawable.battery40);
            } else if (battery > 20) {
                holder.batteryImage.setImageResource(R.drawable.battery30);
            } else if (battery > 10) {
                holder.batteryImage.setImageResource(R.drawable.battery20);
            } else if (battery > 0) {
                holder.batteryImage.setImageResource(R.drawable.battery10);
            } else {
                holder.batteryImage.setImageResource(R.drawable.battery0);
            }
        } else {
            // INVISIBLE rather than GONE keeps the views' space in the layout.
            holder.batteryText.setVisibility(View.INVISIBLE);
            holder.batteryImage.setVisibility(View.INVISIBLE);
        }

        // A connected device shows the "disconnect" text with the connect images. Other devices
        // show "click connect" with the disconnect images.
        if (device.isConnected()) {
            holder.stateText.setText(context.getString(R.string.disconnect));
            // Checking focus here matters because a rebind of the focused row would otherwise show
            // an unselected image until focus moves.
            if (holder.itemView.hasFocus()) {
                holder.stateImage.setImageResource(R.drawable.bt_item_connect_select);
            } else {
                holder.stateImage.setImageResource(R.drawable.bt_item_connect_no_select);
            }
        } else {
            holder.stateText.setText(context.getString(R.string.click_connect));
            if (holder.itemView.hasFocus()) {
                holder.stateImage.setImageResource(R.drawable.bt_item_disconnect_select);
            } else {
                holder.stateImage.setImageResource(R.drawable.bt_item_disconnect_no_select);
            }
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Holds the six views of one row and registers itself as the focus listener, so the state
     * image follows focus between binds.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        private TextView nameText;
        private TextView addressText;
        private TextView batteryText;
        private TextView stateText;
        private ImageView batteryImage;
        private ImageView stateImage;

        private DeviceViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            addressText = (TextView) view.findViewById(R.id.tv_address);
            batteryText = (TextView) view.findViewById(R.id.tv_battery);
            stateText = (TextView) view.findViewById(R.id.tv_state);
            batteryImage = (ImageView) view.findViewById(R.id.img_battery);
            stateImage = (ImageView) view.findViewById(R.id.img_state_bg);
            // The row must be focusable for onFocusChange to be called at all.
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at click time, so a listener set after holders
                    // exist still takes effect.
                    if (itemClickListener != null) {
                        // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row
                        // is being removed; it is passed on unchecked.
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Because of the short-circuit, when getAdapterPosition() is -1 the list is not
                // read and the disconnect images are used.
                if (getAdapterPosition() != -1 && devices.get(getAdapterPosition()).isConnected()) {
                    stateImage.setImageResource(R.drawable.bt_item_connect_select);
                } else {
                    stateImage.setImageResource(R.drawable.bt_item_disconnect_select);
                }
            } else {
                if (getAdapterPosition() != -1 && devices.get(getAdapterPosition()).isConnected()) {
                    stateImage.setImageResource(R.drawable.bt_item_connect_no_select);
                } else {
                    stateImage.setImageResource(R.drawable.bt_item_disconnect_no_select);
                }
            }
        }
    }
}
