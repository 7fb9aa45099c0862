// Stand-in for Minecraft 1.20.1's RepositorySource, not the real class.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
