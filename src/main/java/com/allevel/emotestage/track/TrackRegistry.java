/*
 * Loads emote-to-track bindings from a JSON file in the config directory, first writing a
 * one-entry demo file if none exists. Only non-null entries whose valid() passes are kept, and
 * they are swapped in as an immutable copy through a volatile field, so readers see either the old
 * list or the new one whole. Any read or parse failure leaves the list empty. find returns the
 * first matching entry in file order as a cue.
 */
package com.allevel.emotestage.track;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allevel.emotestage.EmoteStage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

public final class TrackRegistry {
    public static final UUID WAVING_EMOTE = UUID.fromString("33b912f8-0aa0-45e6-a2d4-9b5677e6f35c");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("emotestage").resolve("tracks.json");
    /**
     * The list starts empty, so find matches nothing until load runs.
     */
    private static volatile List<TrackDefinition> tracks = List.of();

    /**
     * synchronized stops two reloads from interleaving file creation and the list swap. Returns
     * the accepted track count, which is 0 after a failure.
     */
    public static synchronized int load() {
        try {
            Files.createDirectories(FILE.getParent());
            // The file is written only when absent, so existing edits are never overwritten.
            if (Files.notExists(FILE)) {
                ConfigFile initial = new ConfigFile();
                TrackDefinition demo = new TrackDefinition();
                demo.emote_uuid = WAVING_EMOTE.toString(); demo.emote_name = "Waving"; initial.tracks.add(demo);
                Files.writeString(FILE, GSON.toJson(initial), StandardCharsets.UTF_8);
            }
            // Gson yields null for empty content, which is why file and file.tracks are
            // null-checked below.
            ConfigFile file = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), ConfigFile.class);
            List<TrackDefinition> accepted = new ArrayList<>();
            if (file != null && file.tracks != null) for (TrackDefinition t : file.tracks) if (t != null && t.valid()) accepted.add(t);
            tracks = List.copyOf(accepted);
            EmoteStage.LOGGER.info("EmoteStage carregou {} faixa(s) de {}", tracks.size(), FILE);
        } catch (IOException | RuntimeException e) {
            EmoteStage.LOGGER.error("Nao foi possivel carregar {}", FILE, e); tracks = List.of();
        }
        return tracks.size();
    }

    public static Optional<TrackCue> find(UUID id, String name) {
        // An earlier entry shadows any later entry that matches the same emote.
        return tracks.stream().filter(t -> t.matches(id, name)).findFirst().map(TrackDefinition::toCue);
    }

    public static List<TrackDefinition> all() { return tracks; }
    public static Path file() { return FILE; }
    private TrackRegistry() {}
    /**
     * _comment is serialized only so that a generated file carries usage guidance, and load never
     * reads it.
     */
    private static final class ConfigFile { String _comment = "Use emote_uuid ou emote_name. O som deve existir em sounds.json."; List<TrackDefinition> tracks = new ArrayList<>(); }
}
