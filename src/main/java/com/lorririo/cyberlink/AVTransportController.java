/*
 * Sends a media URI to a UPnP renderer and starts playback through the renderer's AVTransport
 * service, using one shared instance. Nothing is sent unless the service, both actions and a
 * non-empty URI are all present.
 */
package com.lorririo.cyberlink;

import android.text.TextUtils;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class AVTransportController
{
    private static final AVTransportController instance = new AVTransportController();

    public static AVTransportController getInstance()
    {
        return instance;
    }

    public boolean setUriAndPlay(Device device, String uri)
    {
        Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
        if (service == null)
            return false;
        Action setUriAction = service.getAction("SetAVTransportURI");
        if (setUriAction == null)
            return false;
        Action playAction = service.getAction("Play");
        if (playAction == null)
            return false;
        if (TextUtils.isEmpty(uri))
            return false;
        // InstanceID 0 addresses the renderer's default transport instance.
        setUriAction.setArgumentValue("InstanceID", 0);
        setUriAction.setArgumentValue("CurrentURI", uri);
        setUriAction.setArgumentValue("CurrentURIMetaData", 0);
        // Play is sent only after the URI is accepted, so false means either nothing was sent or
        // the URI was set but playback did not start.
        if (!setUriAction.postControlAction())
            return false;
        playAction.setArgumentValue("InstanceID", 0);
        // Speed "1" asks for normal-rate playback.
        playAction.setArgumentValue("Speed", "1");
        return playAction.postControlAction();
    }
}
