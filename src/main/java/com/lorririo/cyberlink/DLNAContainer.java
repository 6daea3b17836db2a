/*
 * Keeps the process-wide list of discovered media renderers and the renderer the user picked.
 * Devices are deduplicated by UDN, compared ignoring case. The search thread feeds addDevice and
 * removeDevice, and each real change is reported to a single listener. Setting a listener replaces
 * the earlier one.
 */
package com.lorririo.cyberlink;

import com.lorririo.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class DLNAContainer
{
    private static final DLNAContainer INSTANCE = new DLNAContainer();
    private List<Device> devices = new ArrayList<>();
    private DeviceListener listener;
    private Device selectedDevice;

    private DLNAContainer()
    {
    }

    public static DLNAContainer getInstance()
    {
        return INSTANCE;
    }

    public void setListener(DeviceListener listener)
    {
        this.listener = listener;
    }

    public synchronized void addDevice(Device device)
    {
        if (!DLNAUtil.isMediaRenderDevice(device))
            return;
        for (int i = 0; i < this.devices.size(); i++)
        {
            String udn = this.devices.get(i).getUDN();
            // A device already held under the same UDN is ignored, so repeated announcements
            // neither add a duplicate nor notify the listener.
            if (device.getUDN().equalsIgnoreCase(udn))
                return;
        }
        CommonUtils.debugPrint("DLNAContainer.addDevice success");
        this.devices.add(device);
        if (this.listener != null)
            this.listener.onDeviceChanged(device);
    }

    /**
     * Unlike removeDevice, clearing does not notify the listener.
     */
    public synchronized void clear()
    {
        if (this.devices != null)
        {
            this.devices.clear();
            this.selectedDevice = null;
        }
    }

    public synchronized void removeDevice(Device device)
    {
        if (!DLNAUtil.isMediaRenderDevice(device))
            return;
        for (int i = 0; i < this.devices.size(); i++)
        {
            if (!device.getUDN().equalsIgnoreCase(this.devices.get(i).getUDN()))
                continue;
            Device removedDevice = this.devices.remove(i);
            // Dropping the selection keeps it from pointing at a renderer that has left the
            // network.
            if ((this.selectedDevice != null) && (this.selectedDevice.getUDN().equalsIgnoreCase(removedDevice.getUDN())))
                this.selectedDevice = null;
            if (this.listener != null)
                this.listener.onDeviceChanged(device);
            // Add keeps UDNs unique, so the first match is the only one.
            break;
        }
    }

    public Device getSelectedDevice()
    {
        return this.selectedDevice;
    }

    public void setSelectedDevice(Device device)
    {
        this.selectedDevice = device;
    }

    /**
     * Returns the list itself, not a copy, so adapters and click handlers index into the live
     * list.
     */
    public List<Device> getDevices()
    {
        return this.devices;
    }

    public static abstract interface DeviceListener
    {
        public abstract void onDeviceChanged(Device device);
    }
}
