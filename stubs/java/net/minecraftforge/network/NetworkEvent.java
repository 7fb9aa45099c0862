// Stand-in for Forge 47's NetworkEvent, not the real class: the context a message arrives with.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() { return sender; }
        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }

    private NetworkEvent() {}
}
