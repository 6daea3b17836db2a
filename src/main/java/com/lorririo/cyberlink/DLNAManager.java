/*
 * Binds the renderer list to a ListView and records which renderer the user taps. On construction
 * it installs itself as the container's sole listener, so each add or remove posts an adapter
 * refresh to the main thread. A tap stores the device as the container's selection and then tells
 * the select listener. The static helpers start and stop the background discovery service, and
 * stopping also empties the device list and selection.
 */
package com.lorririo.cyberlink;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorririo.common.CommonUtils;

import org.cybergarage.upnp.Device;

public class DLNAManager
        implements DLNAContainer.DeviceListener
{
    private ArrayAdapter<Device> adapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The position is used as an index into the container's list, so the adapter must show
            // devices in that same order.
            Device device = DLNAContainer.getInstance().getDevices().get(position);
            CommonUtils.debugPrint("onItemClick.device: " + device.getFriendlyName());
            DLNAContainer.getInstance().setSelectedDevice(device);
            if (DLNAManager.this.selectListener != null)
                DLNAManager.this.selectListener.onItemSelected();
        }
    };
    private LinearLayout container;
    private Handler handler;
    private ListView listView;
    private ItemSelectListener selectListener;

    /**
     * The views must be a LinearLayout and a ListView, or the casts throw.
     */
    public DLNAManager(View containerView, View listView, ArrayAdapter<Device> adapter)
    {
        this.adapter = adapter;
        this.container = ((LinearLayout)containerView);
        this.listView = ((ListView)listView);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setAdapter(this.adapter);
        // Bound to the main looper so that refreshes requested from discovery threads run on the
        // UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        DLNAContainer.getInstance().setListener(this);
    }

    /**
     * A failure to start is printed and otherwise swallowed, so the caller gets no signal.
     */
    public static void startService(Context context)
    {
        try
        {
            context.startService(new Intent(context, DLNAService.class));
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void stopService(Context context)
    {
        try
        {
            context.stopService(new Intent(context, DLNAService.class));
            // The list and selection are cleared only if stopService itself did not throw.
            DLNAContainer.getInstance().clear();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSelectListener(ItemSelectListener selectListener)
    {
        this.selectListener = selectListener;
    }

    @Override
    public void onDeviceChanged(Device device)
    {
        CommonUtils.debugPrint("DLNAManager onDeviceChange: " + device.getFriendlyName());
        // Device changes arrive from discovery callbacks rather than the UI thread, so the adapter
        // update is posted to the main looper instead of run here.
        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DLNAManager.this.refresh();
                }
            });
    }

    public boolean isVisible()
    {
        return (this.container != null) && (this.container.getVisibility() == View.VISIBLE);
    }

    public void show()
    {
        if (this.container != null)
        {
            this.container.setVisibility(View.VISIBLE);
            // Refreshing on show picks up any list change before the list becomes visible.
            this.adapter.notifyDataSetChanged();
        }
    }

    public void hide()
    {
        if (this.container != null)
            this.container.setVisibility(View.GONE);
    }

    public void refresh()
    {
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    public static abstract interface ItemSelectListener
    {
        public abstract void onItemSelected();
    }
}
