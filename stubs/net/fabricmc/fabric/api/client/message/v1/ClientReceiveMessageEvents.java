// Stand-in for Fabric API's ClientReceiveMessageEvents (not served here): ALLOW_GAME answers false as
// soon as one listener does, true when all do.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = Event.create(listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) {
            if (!listener.allowReceiveGameMessage(message, overlay)) return false;
        }
        return true;
    });

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
