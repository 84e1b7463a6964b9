/*
 * Stand-in for the Xiaomi push SDK (not served here): the result of a command such as the
 * registration; its arguments hold the registration id.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private final ArrayList<String> commandArguments;

    MiPushCommandMessage(List<String> commandArguments) {
        this.commandArguments = new ArrayList<String>(commandArguments);
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
