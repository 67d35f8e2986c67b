// Stand-in for the host class net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

/** The mod's client entrypoint, created by the loader. */
public interface ClientModInitializer {
    void onInitializeClient();
}
