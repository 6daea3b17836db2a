/*
 * Lists UPnP devices by friendly name, one numbered line per device, reusing row views through a
 * holder kept in each row's tag.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.cybergarage.upnp.Device;

@SuppressLint("InflateParams")
public class CyberDeviceAdapter extends ArrayAdapter<Device> {

	/**
	 * Points at the holder of the row being bound; getView overwrites it on every call.
	 */
	private DeviceViewHolder holder;

	private List<Device> devices;

	private LayoutInflater inflater;

	public CyberDeviceAdapter(Context context, List<Device> devices) {
		super(context, R.layout.cyber_list_row, devices);
		inflater = LayoutInflater.from(context);
		this.devices = devices;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered; the holder saved as its tag
		// avoids repeated findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cyber_list_row, null);
			holder = new DeviceViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.cyber_list_text);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		// Rows are numbered from 1, so position 0 shows "1. " followed by that device's friendly
		// name.
		holder.nameView.setText(String.format("%d. %s", (pos + 1), devices.get(pos).getFriendlyName()));

		return convertView;
	}

	private class DeviceViewHolder {
		TextView nameView;
	}
}
