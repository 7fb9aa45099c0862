// Stand-in for Minecraft 1.20.1's Util, not the real class: the host's millisecond clock, which the host may move forward.
package net.minecraft;

public final class Util {
    private static long offsetMillis;

    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L + offsetMillis;
    }

    /** Host: moves the clock forward. */
    public static void advanceMillis(long millis) {
        offsetMillis += millis;
    }

    private Util() {}
}
