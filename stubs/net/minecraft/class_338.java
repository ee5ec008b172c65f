// Stand-in for the game's chat HUD (intermediary class_338), not served here: a chat line goes to
// standard output, its § colour codes dropped as the game's renderer would turn them into colours.
package net.minecraft;

public class class_338 {
    public void method_1812(class_2561 message) {
        System.out.println("[chat] " + message.getString().replaceAll("§.", ""));
    }
}
