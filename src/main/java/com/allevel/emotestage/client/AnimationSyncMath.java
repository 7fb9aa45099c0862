/*
 * Pure tick arithmetic for an animation that can loop between loopStart and loopEnd, both
 * inclusive. It maps elapsed time to a tick and measures how far apart two ticks are.
 */
package com.allevel.emotestage.client;

final class AnimationSyncMath {
    private AnimationSyncMath() {}

    /**
     * Past loopStart, looping wraps elapsed into the loop range. For example, with loop 10..19 and
     * elapsed 25, the cycle is 10 and floorMod(15,10)=5, so the result is 15. Otherwise elapsed is
     * clamped to totalTicks-1, which is 0 when totalTicks is 0.
     */
    static int normalizeTick(long elapsed, boolean loop, int loopStart, int loopEnd, int totalTicks) {
        if (elapsed <= 0L) return 0;
        if (loop && loopEnd >= loopStart && elapsed > loopStart) {
            long cycle = (long) loopEnd - loopStart + 1L;
            long position = Math.floorMod(elapsed - loopStart, cycle);
            return loopStart + (int) position;
        }
        long last = Math.max(0L, totalTicks - 1L);
        return (int) Math.min(elapsed, last);
    }

    /**
     * Inside a loop the distance is the shorter way round the cycle. With loop 10..19, current 11
     * and expected 18, the linear distance is 7, but forward is 3 and backward is 7, so the result
     * is 3.
     */
    static int distance(int currentTick, int expectedTick, boolean loop, int loopStart, int loopEnd) {
        int linear = Math.abs(currentTick - expectedTick);
        if (!loop || currentTick < loopStart || expectedTick < loopStart || loopEnd < loopStart) {
            return linear;
        }
        int cycle = loopEnd - loopStart + 1;
        int forward = Math.floorMod(currentTick - expectedTick, cycle);
        int backward = cycle - forward;
        return Math.min(forward, backward);
    }

    static boolean isLoopBoundary(int tick, boolean loop, int loopStart, int loopEnd) {
        return loop && loopEnd >= loopStart && tick >= loopStart && tick <= loopStart + 1;
    }
}
