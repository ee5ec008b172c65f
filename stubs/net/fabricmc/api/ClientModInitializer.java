// Stand-in for Fabric Loader's ClientModInitializer (not served here): the mod compiles against it.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
