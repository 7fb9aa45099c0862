/*
 * Manages OGG music that the user imports on the client. Track metadata and emote-to-track
 * bindings live in a JSON file under the config directory. The audio files sit in a generated
 * resource pack folder under the game directory, which is offered as a client resource pack. An
 * import validates and copies a file and adds a TrackData; persistAndReload then saves the JSON,
 * rewrites pack.mcmeta and sounds.json, and calls m_91391_ on the client, so each track becomes
 * the sound event track.<id> that cue points to. Every save first runs sanitize, which drops
 * malformed tracks and dangling bindings.
 */
package com.allevel.emotestage.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.allevel.emotestage.EmoteStage;
import com.allevel.emotestage.network.EmoteInfo;
import com.allevel.emotestage.track.TrackCue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.resource.PathPackResources;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class ClientMusicLibrary {
    public static final String NAMESPACE = "emotestage_local";
    /**
     * Files over 64 MiB are rejected in validateOgg, as are files under 64 bytes.
     */
    private static final long MAX_OGG_BYTES = 64L * 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("emotestage/client_music.json");
    private static final Path PACK_ROOT = FMLPaths.GAMEDIR.get().resolve("emotestage/local_music_pack");
    /**
     * Every track's audio is stored here as <id>.ogg, which sounds.json references as
     * emotestage_local:music/<id>.
     */
    private static final Path MUSIC_ROOT = PACK_ROOT.resolve("assets/" + NAMESPACE + "/sounds/music");
    private static Data data = new Data();

    public static void initialize() {
        // Load runs before rebuildPack so that sounds.json reflects the saved tracks. A rebuild
        // failure is only logged, so client setup continues.
        load();
        try {
            rebuildPack();
        } catch (IOException exception) {
            EmoteStage.LOGGER.error("Não foi possível preparar o pacote local de músicas", exception);
        }
    }

    public static void addPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_(
                "emotestage_local_music",
                Component.m_237115_("pack.emotestage.local_music"),
                true,
                id -> new PathPackResources(id, true, PACK_ROOT),
                PackType.CLIENT_RESOURCES,
                Pack.Position.TOP,
                PackSource.f_10528_
            );
            // A null pack is skipped instead of being handed to the consumer.
            if (pack != null) consumer.accept(pack);
        });
    }

    public static ImportResult chooseAndImport() {
        String selected = TinyFileDialogs.tinyfd_openFileDialog(
            I18n.m_118938_("dialog.emotestage.import_ogg"),
            "",
            null,
            I18n.m_118938_("dialog.emotestage.ogg_audio"),
            false
        );
        // A null path from the dialog means the user cancelled.
        if (selected == null) return new ImportResult(false, Component.m_237115_("message.emotestage.music.import_cancelled"), null);
        return importOgg(Path.of(selected));
    }

    public static ImportResult importOgg(Path source) {
        try {
            validateOgg(source);
            // "track_" plus 32 lowercase hex characters makes 38 characters, which satisfies
            // sanitize's [a-z0-9_]{1,64} rule and so survives a reload.
            String id = "track_" + UUID.randomUUID().toString().replace("-", "");
            String original = source.getFileName() == null
                ? I18n.m_118938_("screen.emotestage.music_default_name")
                : source.getFileName().toString();
            // The extension is stripped case-insensitively, so "Song.OGG" becomes "Song". The name
            // is then capped at 96 characters, and a blank result gets a default.
            String name = original.toLowerCase(Locale.ROOT).endsWith(".ogg") ? original.substring(0, original.length() - 4) : original;
            name = name.isBlank()
                ? I18n.m_118938_("screen.emotestage.music_imported_name")
                : name.substring(0, Math.min(96, name.length()));
            Files.createDirectories(MUSIC_ROOT);
            // The file is copied before any metadata changes. If the copy throws, the catch below
            // returns a failure and no track is added.
            Files.copy(source, MUSIC_ROOT.resolve(id + ".ogg"), StandardCopyOption.REPLACE_EXISTING);
            TrackData track = new TrackData(id, name, 100, false);
            data.tracks.add(track);
            persistAndReload();
            return new ImportResult(true, Component.m_237110_("message.emotestage.music.imported", name), track.view());
        } catch (Exception exception) {
            EmoteStage.LOGGER.warn("Não foi possível importar a música local", exception);
            return new ImportResult(false, friendlyError(exception), null);
        }
    }

    public static List<LocalTrack> tracks() {
        // Returns immutable LocalTrack snapshots sorted by name, so callers cannot change the
        // stored TrackData.
        return data.tracks.stream().map(TrackData::view).sorted(Comparator.comparing(LocalTrack::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public static Optional<LocalTrack> find(String id) {
        return data.tracks.stream().filter(track -> track.id.equals(id)).findFirst().map(TrackData::view);
    }

    public static Optional<LocalTrack> assigned(EmoteInfo emote) {
        String id = data.bindings.get(emote.id().toString());
        return id == null ? Optional.empty() : find(id);
    }

    public static Optional<String> assignment(UUID emoteId) {
        return Optional.ofNullable(data.bindings.get(emoteId.toString()));
    }

    public static void assign(UUID emoteId, String trackId) {
        // Unknown track ids are ignored, so a binding only ever points at a track that exists.
        if (find(trackId).isEmpty()) return;
        data.bindings.put(emoteId.toString(), trackId);
        save();
    }

    public static void unassign(UUID emoteId) {
        if (data.bindings.remove(emoteId.toString()) != null) save();
    }

    public static void setVolume(String id, int percent) {
        findData(id).ifPresent(track -> {
            // Clamped to the range 0..200. For example, 250 becomes 200, which cue turns into a
            // volume of 2.0F.
            track.volumePercent = Math.max(0, Math.min(200, percent));
            save();
        });
    }

    public static void toggleLoop(String id) {
        findData(id).ifPresent(track -> {
            track.looping = !track.looping;
            save();
        });
    }

    public static ImportResult remove(String id) {
        TrackData track = findData(id).orElse(null);
        if (track == null) return new ImportResult(false, Component.m_237115_("message.emotestage.music.missing"), null);
        try {
            // The file is moved to a quarantine folder instead of being destroyed.
            Path source = MUSIC_ROOT.resolve(id + ".ogg");
            // A track whose file is already missing still has its metadata removed.
            if (Files.exists(source)) {
                Path trash = FMLPaths.GAMEDIR.get().resolve("emotestage/music_trash");
                Files.createDirectories(trash);
                Files.move(source, trash.resolve(id + ".ogg"), StandardCopyOption.REPLACE_EXISTING);
            }
            data.tracks.remove(track);
            // Any emote still bound to the removed track loses its binding.
            data.bindings.entrySet().removeIf(entry -> entry.getValue().equals(id));
            persistAndReload();
            return new ImportResult(true, Component.m_237115_("message.emotestage.music.removed"), null);
        } catch (IOException exception) {
            EmoteStage.LOGGER.warn("Não foi possível remover a música local", exception);
            return new ImportResult(false, Component.m_237115_("message.emotestage.music.remove_failed"), null);
        }
    }

    public static TrackCue cue(LocalTrack track) {
        // The sound id matches the "track.<id>" keys written into sounds.json. Volume is the
        // percentage divided by 100, so 150 gives 1.5F.
        return new TrackCue(
            NAMESPACE + ":track." + track.id(),
            track.volumePercent() / 100.0F,
            1.0F,
            0,
            track.looping(),
            32.0D,
            true,
            true
        );
    }

    private static Optional<TrackData> findData(String id) {
        return data.tracks.stream().filter(track -> track.id.equals(id)).findFirst();
    }

    private static void load() {
        // With no config file present, an empty library is written so that the file exists from
        // then on.
        if (!Files.isRegularFile(CONFIG)) {
            data = new Data();
            save();
            return;
        }
        try {
            Data loaded = GSON.fromJson(Files.readString(CONFIG, StandardCharsets.UTF_8), Data.class);
            data = loaded == null ? new Data() : loaded.sanitize();
        } catch (Exception exception) {
            EmoteStage.LOGGER.warn("Não foi possível ler a biblioteca local de músicas", exception);
            data = new Data();
        }
    }

    /**
     * Checks run from cheapest to most expensive: the path is a regular file, it has the .ogg
     * extension and its size is within bounds. Then the first four bytes must be the Ogg capture
     * pattern "OggS", and the text "vorbis" must appear within the first 64 KiB.
     */
    private static void validateOgg(Path source) throws IOException {
        if (!Files.isRegularFile(source)) {
            throw new MusicImportException("message.emotestage.music.error.file_missing");
        }
        String name = source.getFileName() == null ? "" : source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".ogg")) {
            throw new MusicImportException("message.emotestage.music.error.extension");
        }
        long size = Files.size(source);
        if (size < 64L) {
            throw new MusicImportException("message.emotestage.music.error.incomplete");
        }
        if (size > MAX_OGG_BYTES) {
            throw new MusicImportException("message.emotestage.music.error.too_large");
        }

        byte[] header;
        try (InputStream input = Files.newInputStream(source)) {
            // Reads at most 65,536 bytes. A shorter file is read whole.
            header = input.readNBytes(65_536);
        }
        if (header.length < 4 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
            throw new MusicImportException("message.emotestage.music.error.invalid_header");
        }

        byte[] vorbis = {'v', 'o', 'r', 'b', 'i', 's'};
        boolean found = false;
        outer:
        for (int index = 0; index <= header.length - vorbis.length; index++) {
            for (int offset = 0; offset < vorbis.length; offset++) {
                if (header[index + offset] != vorbis[offset]) continue outer;
            }
            found = true;
            break;
        }
        if (!found) {
            throw new MusicImportException("message.emotestage.music.error.vorbis_required");
        }
    }

    /**
     * The JSON is saved before the pack is rebuilt so that both describe the same tracks. The
     * client call is skipped when there is no instance.
     */
    private static void persistAndReload() throws IOException {
        save();
        rebuildPack();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) minecraft.m_91391_();
    }

    private static void rebuildPack() throws IOException {
        Files.createDirectories(MUSIC_ROOT);
        Files.writeString(PACK_ROOT.resolve("pack.mcmeta"), """
            {
              "pack": {
                "pack_format": 15,
                "description": "EmoteStage — músicas locais"
              }
            }
            """, StandardCharsets.UTF_8);

        JsonObject sounds = new JsonObject();
        for (TrackData track : data.tracks) {
            // A track without its .ogg file stays in the metadata but gets no sound event.
            if (!Files.isRegularFile(MUSIC_ROOT.resolve(track.id + ".ogg"))) continue;
            JsonObject definition = new JsonObject();
            JsonArray entries = new JsonArray();
            JsonObject entry = new JsonObject();
            entry.addProperty("name", NAMESPACE + ":music/" + track.id);
            // Marks the sound as streamed rather than loaded fully into memory.
            entry.addProperty("stream", true);
            entries.add(entry);
            definition.add("sounds", entries);
            sounds.add("track." + track.id, definition);
        }
        Path soundsFile = PACK_ROOT.resolve("assets/" + NAMESPACE + "/sounds.json");
        Files.createDirectories(soundsFile.getParent());
        Files.writeString(soundsFile, GSON.toJson(sounds), StandardCharsets.UTF_8);
    }

    private static void save() {
        try {
            data.sanitize();
            Files.createDirectories(CONFIG.getParent());
            // The data is written to a .tmp sibling and then moved over the config file. If the
            // atomic move fails, a plain replacing move is tried. Errors are only logged, so
            // callers cannot tell whether the save succeeded.
            Path temporary = CONFIG.resolveSibling(CONFIG.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(data), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, CONFIG, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary, CONFIG, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            EmoteStage.LOGGER.error("Não foi possível salvar a biblioteca local de músicas", exception);
        }
    }

    private static Component friendlyError(Exception exception) {
        if (exception instanceof MusicImportException localized) {
            return Component.m_237115_(localized.translationKey);
        }
        return Component.m_237115_("message.emotestage.music.import_failed");
    }

    public record LocalTrack(String id, String name, int volumePercent, boolean looping) {}

    public record ImportResult(boolean success, Component message, LocalTrack track) {}

    /**
     * Extends IOException so that validateOgg's throws clause covers it. The translation key
     * becomes the user-facing message.
     */
    private static final class MusicImportException extends IOException {
        private final String translationKey;

        private MusicImportException(String translationKey) {
            super(translationKey);
            this.translationKey = translationKey;
        }
    }

    private static final class Data {
        private int version = 1;
        private List<TrackData> tracks = new ArrayList<>();
        private Map<String, String> bindings = new HashMap<>();

        /**
         * Repairs the data in place and returns this. The version is forced to 1, and null
         * collections become empty ones.
         */
        private Data sanitize() {
            version = 1;
            if (tracks == null) tracks = new ArrayList<>();
            if (bindings == null) bindings = new HashMap<>();
            Map<String, TrackData> unique = new HashMap<>();
            Iterator<TrackData> iterator = tracks.iterator();
            while (iterator.hasNext()) {
                TrackData track = iterator.next();
                // Removes null tracks, ids outside [a-z0-9_]{1,64}, and any later track that
                // repeats an id, keeping the first.
                if (track == null || track.id == null || !track.id.matches("[a-z0-9_]{1,64}")
                    || unique.putIfAbsent(track.id, track) != null) {
                    iterator.remove();
                    continue;
                }
                // A blank or missing name falls back to the id. Longer names are cut to 96
                // characters.
                track.name = track.name == null || track.name.isBlank() ? track.id : track.name.substring(0, Math.min(96, track.name.length()));
                track.volumePercent = Math.max(0, Math.min(200, track.volumePercent));
            }
            // Drops bindings whose key is not a parseable UUID or whose track id did not survive
            // the filter above.
            bindings.entrySet().removeIf(entry -> {
                try {
                    UUID.fromString(entry.getKey());
                } catch (RuntimeException exception) {
                    return true;
                }
                return !unique.containsKey(entry.getValue());
            });
            return this;
        }
    }

    /**
     * Mutable fields that Gson fills in. view copies them into an immutable LocalTrack for
     * callers.
     */
    private static final class TrackData {
        private String id;
        private String name;
        private int volumePercent;
        private boolean looping;

        private TrackData(String id, String name, int volumePercent, boolean looping) {
            this.id = id;
            this.name = name;
            this.volumePercent = volumePercent;
            this.looping = looping;
        }

        private LocalTrack view() {
            return new LocalTrack(id, name, volumePercent, looping);
        }
    }

    private ClientMusicLibrary() {}
}
