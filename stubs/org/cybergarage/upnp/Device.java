package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CyberLink UPnP's Device: UDN, friendly name, device type and services.
 * createMediaRenderer builds the stand-in TV renderer (MediaRenderer:1 with the AVTransport
 * actions SetAVTransportURI and Play).
 */
public class Device {
    private final String udn;
    private final String friendlyName;
    private final String deviceType;
    private final List<Service> services = new ArrayList<>();

    public Device(String udn, String friendlyName, String deviceType) {
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.deviceType = deviceType;
    }

    public static Device createMediaRenderer(String udn, String friendlyName) {
        Device device = new Device(udn, friendlyName, "urn:schemas-upnp-org:device:MediaRenderer:1");
        Service avTransport = new Service("urn:schemas-upnp-org:service:AVTransport:1");
        avTransport.addAction(new Action("SetAVTransportURI"));
        avTransport.addAction(new Action("Play"));
        device.addService(avTransport);
        return device;
    }

    public String getUDN() {
        return udn;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void addService(Service service) {
        services.add(service);
    }

    /**
     * Only this device's own services are searched, for an exact service type; CyberLink's
     * getService also looks through embedded devices and accepts a matching service ID.
     */
    public Service getService(String serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }
}
