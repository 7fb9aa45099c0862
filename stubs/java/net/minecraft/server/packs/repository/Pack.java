// Stand-in for Minecraft 1.20.1's Pack, not the real class: a pack is made only when its pack.mcmeta reads.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class Pack {
    public enum Position { TOP, BOTTOM }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    private final String id;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Position position;

    private Pack(String id, boolean required, ResourcesSupplier resources, Position position) {
        this.id = id;
        this.required = required;
        this.resources = resources;
        this.position = position;
    }

    /**
     * Title, pack type and source are not used or kept; Minecraft's Pack stores them with the
     * metadata it reads.
     */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources pack = resources.open(id); InputStream meta = pack.getRootResource("pack.mcmeta")) {
            if (meta == null) return null;
            JsonParser.parseReader(new InputStreamReader(meta, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("pack").get("pack_format").getAsInt();
            return new Pack(id, required, resources, position);
        } catch (Exception exception) {
            return null;
        }
    }

    public String getId() { return id; }
    public boolean isRequired() { return required; }
    public Position getDefaultPosition() { return position; }
    public PackResources open() { return resources.open(id); }
}
