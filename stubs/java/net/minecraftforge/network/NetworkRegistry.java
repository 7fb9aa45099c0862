// Stand-in for Forge 47's NetworkRegistry, not the real class: builds channels and keeps them by name.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    /** Host: a channel by name. */
    public static SimpleChannel channel(ResourceLocation name) { return CHANNELS.get(name); }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "1";
        private Predicate<String> clientAccepted = value -> true;
        private Predicate<String> serverAccepted = value -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder networkProtocolVersion(Supplier<String> value) {
            version = value;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> value) {
            clientAccepted = value;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> value) {
            serverAccepted = value;
            return this;
        }

        public SimpleChannel simpleChannel() {
            // Both sides run this build, so each must accept the version it announces.
            String announced = version.get();
            // Forge's builder makes no such check when building; versions are compared only when
            // sides connect.
            if (!clientAccepted.test(announced) || !serverAccepted.test(announced)) {
                throw new IllegalStateException("Channel " + name + " refuses its own version " + announced);
            }
            SimpleChannel channel = new SimpleChannel(name);
            // A repeated name replaces the earlier channel here; Forge throws for a name already
            // registered.
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    private NetworkRegistry() {}
}
