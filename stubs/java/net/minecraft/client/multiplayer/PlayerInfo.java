// Stand-in for Minecraft 1.20.1's PlayerInfo, not the real class: a tab-list entry with its latency.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    private int latency;

    public int m_105330_() { return latency; }

    /** Host: the round-trip time in milliseconds. */
    public void setLatency(int millis) { latency = millis; }
}
