// Stand-in for Minecraft's DamageType (written for this project).
package net.minecraft.world.damagesource;

import java.util.Set;

public final class DamageType {
    private final String msgId;
    private final Set<String> tags;

    /**
     * Holds its own tags, unlike Minecraft's registry tags.
     */
    public DamageType(String msgId, String... tags) {
        this.msgId = msgId;
        this.tags = Set.of(tags);
    }

    boolean inTag(String tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return msgId;
    }
}
