/*
 * Runs UPnP renderer discovery as a started Android service that cannot be bound. onCreate builds
 * one control point and search thread and registers for Wi-Fi state broadcasts. Each start
 * command, and each broadcast reporting that Wi-Fi became enabled, either starts the search thread
 * or wakes it for an immediate search. onDestroy stops the thread and the control point and
 * unregisters the receiver.
 */
package com.lorririo.cyberlink;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.cybergarage.upnp.ControlPoint;

public class DLNAService extends Service
{
    private ControlPoint controlPoint;
    private DeviceSearchThread searchThread;
    private WifiStateReceiver wifiReceiver;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is driven only by start and stop
        // intents.
        return null;
    }

    private void initComponents()
    {
        this.controlPoint = new ControlPoint();
        this.searchThread = new DeviceSearchThread(this.controlPoint);
        registerWifiReceiver();
    }

    private void shutdown()
    {
        stopSearch();
        unregisterWifiReceiver();
    }

    private void startSearch()
    {
        if (this.searchThread == null)
            this.searchThread = new DeviceSearchThread(this.controlPoint);
        // A thread cannot be started twice, so a live one is only woken to search again.
        if (this.searchThread.isAlive())
        {
            this.searchThread.wakeUp();
            return;
        }
        this.searchThread.start();
    }

    private void stopSearch()
    {
        if (this.searchThread != null)
        {
            // The thread is told to stop first, which also wakes it from its wait, and then the
            // control point is stopped.
            this.searchThread.stopSearching();
            this.controlPoint.stop();
            this.searchThread = null;
            this.controlPoint = null;
        }
    }

    private void registerWifiReceiver()
    {
        // The null check keeps the receiver from being registered twice.
        if (this.wifiReceiver == null)
        {
            this.wifiReceiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(this.wifiReceiver, filter);
        }
    }

    private void unregisterWifiReceiver()
    {
        if (this.wifiReceiver != null)
        {
            unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initComponents();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startSearch();
        return super.onStartCommand(intent, flags, startId);
    }

    private class WifiStateReceiver extends BroadcastReceiver
    {
        private WifiStateReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                // Broadcasts without extras carry no Wi-Fi state and are ignored. Only the enabled
                // state triggers a search.
                if (intent.getExtras() == null)
                    return;
                if (intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE) == WifiManager.WIFI_STATE_ENABLED)
                    startSearch();
            }
        }
    }
}
