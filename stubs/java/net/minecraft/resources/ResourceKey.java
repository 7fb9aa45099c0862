// Stand-in for Minecraft 1.20.1's ResourceKey, not the real class: a registry name and a location.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * A new key is made on each call and keys compare by value; the game interns keys, so equal
     * keys are the same object.
     */
    public static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
        return new ResourceKey<>(registry, location);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && registry.equals(key.registry) && location.equals(key.location);
    }

    @Override
    public int hashCode() { return Objects.hash(registry, location); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
