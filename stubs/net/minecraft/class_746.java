// Stand-in for the game's local player (intermediary class_746), not served here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 {
    private final GameProfile profile;

    public class_746(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
