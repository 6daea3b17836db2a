package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CyberLink UPnP's Service: a service type and its actions by name.
 */
public class Service {
    private final String serviceType;
    private final List<Action> actions = new ArrayList<>();

    /**
     * The service type is taken from a plain string here, whereas CyberLink reads a Service from
     * the XML node of a device description.
     */
    public Service(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public Action getAction(String name) {
        for (Action action : actions) {
            if (action.getName().equals(name)) {
                return action;
            }
        }
        return null;
    }
}
