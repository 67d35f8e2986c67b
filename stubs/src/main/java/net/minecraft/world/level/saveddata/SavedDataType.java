// Stand-in for the host class net.minecraft.world.level.saveddata.SavedDataType.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * A kind of saved data: its file name ({@code <namespace>/<path>.json} in the level's data folder),
 * how to make a fresh one and how to read and write it. The data fixer type is not used here.
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 DataFixTypes dataFixType) {
}
