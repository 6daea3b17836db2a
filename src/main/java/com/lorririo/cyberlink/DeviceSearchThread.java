/*
 * Runs discovery passes on its own thread and forwards the control point's add and remove
 * callbacks to the shared device container. The constructor registers the thread as a listener on
 * the control point. The first successful pass starts the control point, and later passes send a
 * fresh search. Between passes the thread waits on its own monitor, which wakeUp and stopSearching
 * notify.
 */
package com.lorririo.cyberlink;

import com.lorririo.common.CommonUtils;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class DeviceSearchThread extends Thread
        implements DeviceChangeListener
{
    private ControlPoint controlPoint;
    /**
     * Cleared by stopSearching and checked by run before each pass and by search before waiting.
     */
    private boolean running = true;
    private boolean started;

    public DeviceSearchThread(ControlPoint controlPoint)
    {
        this.controlPoint = controlPoint;
        this.controlPoint.addDeviceChangeListener(this);
    }

    private void search()
    {
        try
        {
            if (this.started)
            {
                CommonUtils.debugPrint("searchDevices search: " + this.controlPoint.search());
            }
            else
            {
                boolean startResult = this.controlPoint.start();
                CommonUtils.debugPrint("searchDevices start: " + startResult);
                // started is set only on success, so a failed start is retried on the next pass
                // instead of searching.
                if (startResult)
                    this.started = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Wait 30 minutes or until woken up before searching again; a stop that came during the
        // pass ends the loop without waiting.
        synchronized (this)
        {
            try
            {
                if (this.running)
                    wait(1800000L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void wakeUp()
    {
        synchronized (this)
        {
            notifyAll();
        }
    }

    public void stopSearching()
    {
        this.running = false;
        wakeUp();
    }

    @Override
    public void deviceAdded(Device device)
    {
        CommonUtils.debugPrint("DLNASearchThread deviceAdded: " + device.getFriendlyName());
        DLNAContainer.getInstance().addDevice(device);
    }

    @Override
    public void deviceRemoved(Device device)
    {
        CommonUtils.debugPrint("DLNASearchThread deviceRemoved: " + device.getFriendlyName());
        DLNAContainer.getInstance().removeDevice(device);
    }

    @Override
    public void run()
    {
        // Loops until stopped. Each pass blocks inside search until its wait times out or is
        // notified.
        while ((this.running) && (this.controlPoint != null))
            search();
    }
}
