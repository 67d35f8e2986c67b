// Stand-in for the host class net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

/** The mod's main entrypoint, created by the loader. */
public interface ModInitializer {
    void onInitialize();
}
