// Stand-in for Minecraft's ClientboundUpdateAttributesPacket (written for this project).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateAttributesPacket(int entityId, Map<Attribute, Double> values) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
        this(entityId, snapshot(attributes));
    }

    private static Map<Attribute, Double> snapshot(Collection<AttributeInstance> attributes) {
        Map<Attribute, Double> values = new LinkedHashMap<>();
        // Stores each computed value, where Minecraft's packet stores the base value and the
        // modifiers.
        for (AttributeInstance instance : attributes) values.put(instance.m_22099_(), instance.m_22135_());
        return values;
    }
}
