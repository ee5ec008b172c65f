// Stand-in for Fabric API's ClientSendMessageEvents (not served here): ALLOW_COMMAND (the command without
// its slash) answers false as soon as one listener does, true when all do.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<AllowCommand> ALLOW_COMMAND = Event.create(listeners -> command -> {
        for (AllowCommand listener : listeners) {
            if (!listener.allowSendCommandMessage(command)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
