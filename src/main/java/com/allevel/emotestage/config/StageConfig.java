/*
 * Builds, once when the class loads, a Forge config spec with two sections. The stage section
 * holds the countdown, invite timeout, distance, cooldown and particle settings. The
 * synchronization section holds the resync switch, heartbeat interval, tolerance, hard threshold
 * and tracking radius. Each static handle is assigned in the static block, and SPEC is the
 * finished spec that those handles belong to, so a handle is only meaningful alongside SPEC.
 */
package com.allevel.emotestage.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StageConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue COUNTDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue INVITE_TIMEOUT_SECONDS;
    public static final ForgeConfigSpec.DoubleValue MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue ACTION_COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_ACTIVE_RESYNC;
    public static final ForgeConfigSpec.IntValue RESYNC_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue RESYNC_TOLERANCE_TICKS;
    public static final ForgeConfigSpec.IntValue HARD_RESYNC_THRESHOLD_TICKS;
    public static final ForgeConfigSpec.DoubleValue SYNC_TRACKING_RADIUS;

    static {
        // One builder defines every key, and each push must be matched by a pop before build,
        // since the pushed name is the section the following keys are stored under.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("stage");
        // The default of 60 ticks is 3 seconds, and the spec only accepts 0 to 200 ticks, so the
        // countdown lasts at most 10 seconds.
        COUNTDOWN_TICKS = builder.comment("20 ticks = 1 segundo").defineInRange("countdownTicks", 60, 0, 200);
        // Unlike the tick-based values, this one is in seconds, from 5 to 300 with a default of
        // 30.
        INVITE_TIMEOUT_SECONDS = builder.defineInRange("inviteTimeoutSeconds", 30, 5, 300);
        MAX_DISTANCE = builder.defineInRange("maxDistance", 32.0D, 2.0D, 256.0D);
        ACTION_COOLDOWN_SECONDS = builder.defineInRange("actionCooldownSeconds", 3, 0, 60);
        ENABLE_PARTICLES = builder.define("enableParticles", true);
        builder.pop();

        // Keys from here to the next pop land under the synchronization section rather than stage.
        builder.push("synchronization");
        ENABLE_ACTIVE_RESYNC = builder.comment(
                "Mantém as animações das sessões do EmoteStage alinhadas ao relógio do servidor."
        ).define("enableActiveResync", true);
        // The default of 40 ticks gives a heartbeat every 2 seconds, and the minimum of 20 keeps
        // it to at most one per second.
        RESYNC_INTERVAL_TICKS = builder.comment("Intervalo do heartbeat. 20 ticks = 1 segundo.")
                .defineInRange("resyncIntervalTicks", 40, 20, 200);
        RESYNC_TOLERANCE_TICKS = builder.comment("Diferenças até este valor são ignoradas para evitar tremidas visuais.")
                .defineInRange("resyncToleranceTicks", 2, 0, 10);
        HARD_RESYNC_THRESHOLD_TICKS = builder.comment("Diferenças a partir deste valor são corrigidas imediatamente.")
                .defineInRange("hardResyncThresholdTicks", 6, 1, 40);
        SYNC_TRACKING_RADIUS = builder.comment("Somente jogadores dentro deste raio recebem heartbeats e correções da sessão.")
                .defineInRange("syncTrackingRadius", 96.0D, 16.0D, 256.0D);
        builder.pop();
        // build() runs after both pops, so SPEC covers every handle defined above.
        SPEC = builder.build();
    }

    private StageConfig() {
    }
}
