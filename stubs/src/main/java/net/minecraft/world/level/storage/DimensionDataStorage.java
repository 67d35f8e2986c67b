// Stand-in for the host class net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One level's saved data, stored as {@code <dataDir>/<namespace>/<path>.json} through each type's codec. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The cached data of this type; else the file's data if it exists and reads cleanly; else a fresh one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = load(type);
            cache.put(type, data);
        }
        return data;
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = file(type);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                return type.codec().decode(JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read saved data {}, starting fresh", file, e);
            }
        }
        return type.constructor().get();
    }

    /** Writes every dirty data to its file and marks it clean. */
    public void save() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) write(type, data);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            JsonElement json = type.codec().encode((T) data);
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(json, writer);
            }
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save data {}", file, e);
        }
    }

    private Path file(SavedDataType<?> type) {
        // JSON through Gson here, whereas Minecraft stores saved data as compressed NBT .dat
        // files.
        return dataDir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }
}
