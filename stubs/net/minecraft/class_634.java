// Stand-in for the game's network handler (intermediary class_634), not served here: a command sent to
// the game server is printed as sent.
package net.minecraft;

public class class_634 {
    public boolean method_45731(String command) {
        System.out.println("[to server] /" + command);
        return true;
    }
}
