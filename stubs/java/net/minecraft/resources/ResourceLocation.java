// Stand-in for Minecraft 1.20.1's ResourceLocation, not the real class: namespace:path with the game's character rules.
package net.minecraft.resources;

import java.util.Objects;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Because both patterns use "+", an empty namespace or path is rejected, which the game's
        // per-character check allows; the game throws ResourceLocationException, not
        // IllegalArgumentException.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation m_135820_(String location) {
        int colon = location.indexOf(':');
        try {
            return colon < 0 ? new ResourceLocation("minecraft", location)
                    : new ResourceLocation(colon == 0 ? "minecraft" : location.substring(0, colon), location.substring(colon + 1));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
