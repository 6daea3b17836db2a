package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CyberLink UPnP's ControlPoint. There is no network here: the devices "on the
 * network" are the ones put there with addNetworkDevice (e.g. Device.createMediaRenderer). start
 * and search bring the control point's device list in line with them and tell the listeners what
 * was added or removed.
 */
public class ControlPoint {
    private static final List<Device> networkDevices = new ArrayList<>();

    private final List<Device> deviceList = new ArrayList<>();
    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    private boolean started;

    public static synchronized void addNetworkDevice(Device device) {
        networkDevices.add(device);
    }

    public static synchronized void removeNetworkDevice(Device device) {
        networkDevices.remove(device);
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public boolean start() {
        started = true;
        return search();
    }

    public boolean search() {
        if (!started) {
            return false;
        }
        List<Device> found;
        synchronized (ControlPoint.class) {
            found = new ArrayList<>(networkDevices);
        }
        // Losses are reported within search; CyberLink drops a device when it announces byebye or
        // its lease expires.
        for (Device device : new ArrayList<>(deviceList)) {
            if (!found.contains(device)) {
                deviceList.remove(device);
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceRemoved(device);
                }
            }
        }
        // Listeners hear of new devices synchronously, on the caller's thread, inside search;
        // CyberLink reports them later, from its own threads, as responses arrive.
        for (Device device : found) {
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceAdded(device);
                }
            }
        }
        return true;
    }

    public boolean stop() {
        started = false;
        deviceList.clear();
        return true;
    }
}
