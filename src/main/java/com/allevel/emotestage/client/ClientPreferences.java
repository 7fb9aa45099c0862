/*
 * Stores client preferences (a global volume percent, favorite ids and recent ids) as
 * pretty-printed JSON in the config directory. initialize loads and sanitizes the file once, or
 * writes defaults when it is absent. Each setter changes the in-memory Data and saves at once. Ids
 * are kept as strings and parsed back on read, and entries that fail to parse are skipped.
 */
package com.allevel.emotestage.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allevel.emotestage.EmoteStage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ClientPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("emotestage/client.json");
    private static final int MAX_FAVORITES = 512;
    private static final int MAX_RECENTS = 50;
    private static Data data = new Data();

    public static void initialize() {
        if (!Files.isRegularFile(FILE)) {
            save();
            return;
        }
        try {
            Data loaded = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Data.class);
            // A null result from Gson gives defaults. Any read or parse error is logged and also
            // falls back to defaults, and the file is not rewritten until the next save.
            data = loaded == null ? new Data() : loaded.sanitize();
        } catch (Exception exception) {
            EmoteStage.LOGGER.warn("Não foi possível ler as preferências do EmoteStage", exception);
            data = new Data();
        }
    }

    /**
     * 100 percent maps to 1.0; the 0 to 200 clamp keeps the result between 0.0 and 2.0.
     */
    public static float globalVolume() { return data.globalVolumePercent / 100.0F; }
    public static int globalVolumePercent() { return data.globalVolumePercent; }

    public static void setGlobalVolumePercent(int percent) {
        data.globalVolumePercent = Math.max(0, Math.min(200, percent));
        save();
    }

    public static boolean isFavorite(UUID id) { return data.favorites.contains(id.toString()); }

    public static void toggleFavorite(UUID id) {
        String value = id.toString();
        if (!data.favorites.remove(value)) {
            // At 512 favorites the oldest one, at index 0, is evicted before the new one is added;
            // a successful remove means the id was toggled off.
            if (data.favorites.size() >= MAX_FAVORITES) data.favorites.remove(0);
            data.favorites.add(value);
        }
        save();
    }

    public static void remember(UUID id) {
        String value = id.toString();
        data.recents.remove(value);
        // Moves the id to the front. Example: [a, b] with b remembered becomes [b, a]; anything
        // past 50 entries is trimmed from the tail.
        data.recents.add(0, value);
        if (data.recents.size() > MAX_RECENTS) data.recents.subList(MAX_RECENTS, data.recents.size()).clear();
        save();
    }

    public static Set<UUID> favorites() { return parseIds(data.favorites); }
    public static List<UUID> recents() { return List.copyOf(parseIds(data.recents)); }

    private static Set<UUID> parseIds(List<String> source) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        // Malformed strings are skipped; the LinkedHashSet keeps list order and drops duplicates.
        for (String value : source) try {
            result.add(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {}
        return result;
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // The data is written to a sibling .tmp file and then moved over the real file, so a
            // failed write leaves the old file in place; if the atomic move throws, a plain
            // replacing move is tried.
            Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            // sanitize changes data in place, so the in-memory state matches what is written.
            Files.writeString(temporary, GSON.toJson(data.sanitize()), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            EmoteStage.LOGGER.error("Não foi possível salvar as preferências do EmoteStage", exception);
        }
    }

    private static final class Data {
        private int globalVolumePercent = 100;
        private List<String> favorites = new ArrayList<>();
        private List<String> recents = new ArrayList<>();

        private Data sanitize() {
            globalVolumePercent = Math.max(0, Math.min(200, globalVolumePercent));
            favorites = sanitizeIds(favorites, MAX_FAVORITES);
            recents = sanitizeIds(recents, MAX_RECENTS);
            return this;
        }

        private static List<String> sanitizeIds(List<String> values, int maximum) {
            LinkedHashSet<String> accepted = new LinkedHashSet<>();
            if (values != null) for (String value : values) {
                // Round-tripping through UUID normalizes spelling, so an upper-case and a
                // lower-case copy of the same id collapse into one entry. Null or malformed
                // entries are dropped, and the loop stops once the maximum is reached.
                try { accepted.add(UUID.fromString(value).toString()); } catch (RuntimeException ignored) {}
                if (accepted.size() >= maximum) break;
            }
            return new ArrayList<>(accepted);
        }
    }

    private ClientPreferences() {}
}
