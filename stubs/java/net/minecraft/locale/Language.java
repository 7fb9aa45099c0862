// Stand-in for Minecraft 1.20.1's Language, not the real class: reads every assets/*/lang/en_us.json on the
// classpath (the mod's own and the host's) and formats translations with their arguments.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /** Fills %s / %n$s with the arguments; a format that does not fit its arguments shows as it is. */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        // With no arguments the pattern comes back unformatted, so "%%" stays doubled; the game's
        // I18n formats even then.
        if (args.length == 0) return pattern;
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (IllegalFormatException exception) {
            // A format that does not fit its arguments gives the raw pattern here, where the
            // game's I18n returns a "Format error" text.
            return pattern;
        }
    }

    private static Language load() {
        Language language = new Language();
        try {
            // Only en_us files are read, whatever language is selected, and a file read later
            // overrides keys that an earlier one set.
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                for (String resource : langFiles(root)) {
                    try (InputStream input = Language.class.getClassLoader().getResourceAsStream(resource)) {
                        if (input == null) continue;
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(entry -> language.entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read the language files", exception);
        }
        return language;
    }

    private static List<String> langFiles(URL root) throws Exception {
        List<String> files = new ArrayList<>();
        if (root.getProtocol().equals("file")) {
            try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                namespaces.filter(Files::isDirectory).forEach(namespace -> {
                    if (Files.isRegularFile(namespace.resolve("lang/en_us.json"))) files.add("assets/" + namespace.getFileName() + "/lang/en_us.json");
                });
            }
        } else if (root.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            jar.stream().map(entry -> entry.getName()).filter(name -> name.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
        }
        return files;
    }

    private Language() {}
}
