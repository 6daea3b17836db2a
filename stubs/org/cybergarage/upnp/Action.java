package org.cybergarage.upnp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for CyberLink UPnP's Action: keeps the argument values set on it; posting it to the
 * stand-in renderer always answers OK.
 */
public class Action {
    private final String name;
    private final Map<String, String> arguments = new HashMap<>();

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setArgumentValue(String name, String value) {
        arguments.put(name, value);
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, String.valueOf(value));
    }

    public String getArgumentValue(String name) {
        return arguments.get(name);
    }

    public boolean postControlAction() {
        // Nothing is sent; CyberLink posts the action to the device and returns false when that
        // fails.
        return true;
    }
}
