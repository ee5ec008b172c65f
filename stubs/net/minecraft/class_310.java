// Stand-in for the game client (intermediary class_310), not served here; its main is the host's part:
// class_310 <player name> [server address, "" for none] [game directory, the current one by default]
// loads each fabric.mod.json's "client" entrypoints as Fabric Loader does, then reads standard input:
// a line that starts with "/" is a command the player types, any other non-empty one a server message.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.concurrent.Executor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    /**
     * The local player is set from the start here, while in the game it is null until a world is
     * joined.
     */
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();
    public final Path gameDir;
    private final class_634 connection = new class_634();
    private final class_642 server;

    private class_310(String playerName, String serverAddress, Path gameDir) {
        field_1724 = new class_746(new GameProfile(playerName));
        server = serverAddress.isEmpty() ? null : new class_642(serverAddress);
        this.gameDir = gameDir;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_634 method_1562() {
        return connection;
    }

    public class_642 method_1558() {
        return server;
    }

    /**
     * Runs the task at once on the calling thread, unlike the game client, which queues a task
     * coming from another thread for its render thread.
     */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: class_310 <player name> [server address] [game directory]");
            return;
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        instance = new class_310(args[0], args.length > 1 ? args[1] : "", Path.of(args.length > 2 ? args[2] : ""));

        Enumeration<URL> mods = class_310.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                        .onInitializeClient();
                    System.out.println("[loader] " + entrypoint.getAsString() + " initialised");
                }
            }
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("/")) {
                String command = line.substring(1);
                if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) {
                    instance.connection.method_45731(command);
                }
            } else if (!line.isEmpty()) {
                class_2561 message = class_2561.method_43470(line);
                if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) {
                    instance.field_1705.method_1743().method_1812(message);
                }
            }
        }
    }
}
