/*
 * Decides whether a discovered device is a UPnP media renderer by its device type, ignoring case.
 * A null device counts as not a renderer.
 */
package com.lorririo.cyberlink;

import com.lorririo.common.CommonUtils;

import org.cybergarage.upnp.Device;

public class DLNAUtil
{
    public static boolean isMediaRenderDevice(Device device)
    {
        if ((device != null) && "urn:schemas-upnp-org:device:MediaRenderer:1".equalsIgnoreCase(device.getDeviceType()))
        {
            CommonUtils.debugPrint("DLNAUtil.isMediaRenderDevice: true");
            return true;
        }
        CommonUtils.debugPrint("DLNAUtil.isMediaRenderDevice: false");
        return false;
    }
}
