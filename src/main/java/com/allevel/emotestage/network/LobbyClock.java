/*
 * Millisecond helpers for the lobby countdown that never yield a negative remaining time.
 */
package com.allevel.emotestage.network;

/**
 * Conversão em milissegundos usada pelo contador do lobby.
 */
public final class LobbyClock {
    private LobbyClock() {
    }

    public static long remainingMillis(long deadlineMillis, long nowMillis) {
        return Math.max(0L, deadlineMillis - nowMillis);
    }

    public static long deadlineFromRemaining(long nowMillis, long remainingMillis) {
        // A negative remaining time counts as zero, so the deadline is then simply now.
        long safeRemaining = Math.max(0L, remainingMillis);
        // Saturates at Long.MAX_VALUE instead of wrapping when now plus remaining would overflow.
        if (Long.MAX_VALUE - nowMillis < safeRemaining) {
            return Long.MAX_VALUE;
        }
        return nowMillis + safeRemaining;
    }

    public static long remainingSeconds(long deadlineMillis, long nowMillis) {
        long remaining = remainingMillis(deadlineMillis, nowMillis);
        // Rounds up to whole seconds, so 1500 ms gives 2, 2000 ms gives 2, 1 ms gives 1 and 0
        // gives 0.
        return remaining / 1_000L + (remaining % 1_000L == 0L ? 0L : 1L);
    }
}
