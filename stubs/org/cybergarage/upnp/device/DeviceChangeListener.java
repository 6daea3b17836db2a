package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Stand-in for CyberLink UPnP's DeviceChangeListener: told when the control point finds or
 * loses a device.
 */
public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
