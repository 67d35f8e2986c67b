// Stand-in for the host class net.minecraft.util.datafix.DataFixTypes.
package net.minecraft.util.datafix;

/** Data fixer categories; the stand-in runs no data fixers, so there are none. */
public enum DataFixTypes {
}
