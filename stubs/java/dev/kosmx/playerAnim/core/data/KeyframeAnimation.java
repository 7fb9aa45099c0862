// Small working replacement for playerAnimator's KeyframeAnimation, not the real class: an emote's id, its
// extra data (the name), its length and its loop range. hashCode and equals follow the content, so the same
// emote on two clients matches.
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public final class KeyframeAnimation {
    /**
     * Always 0 here; playerAnimator's animation takes its begin tick from the data.
     */
    public final int beginTick = 0;
    /** Last tick of the loop. */
    public final int endTick;
    /** Length in ticks. */
    public final int stopTick;
    public final boolean isInfinite;
    /** First tick of the loop. */
    public final int returnToTick;
    public final HashMap<String, Object> extraData = new HashMap<>();
    private final UUID uuid;

    public KeyframeAnimation(UUID uuid, String name, int stopTick, boolean isInfinite, int returnToTick, int endTick) {
        this.uuid = uuid;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
        this.endTick = endTick;
        if (name != null) extraData.put("name", name);
    }

    public UUID getUuid() { return uuid; }
    public int getLength() { return stopTick; }
    public boolean isInfinite() { return isInfinite; }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyframeAnimation animation && uuid.equals(animation.uuid) && endTick == animation.endTick
                && stopTick == animation.stopTick && isInfinite == animation.isInfinite
                && returnToTick == animation.returnToTick && extraData.equals(animation.extraData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, endTick, stopTick, isInfinite, returnToTick, extraData);
    }
}
