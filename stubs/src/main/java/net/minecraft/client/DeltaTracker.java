// Stand-in for the host class net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** Frame timing handed to HUD elements; none of them reads it, and the stand-in draws once per tick. */
public final class DeltaTracker {
}
