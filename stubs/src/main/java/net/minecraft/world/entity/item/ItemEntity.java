// Stand-in for Minecraft's ItemEntity (written for this project).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        // The type is null, unlike Minecraft's item type.
        super(null, level);
        this.item = item;
        m_6034_(x, y, z);
        width = 0.25F;
        height = 0.25F;
    }

    public ItemStack m_32055_() { // getItem
        return item;
    }

    public void m_32045_(ItemStack item) { // setItem
        this.item = item;
    }

    public void m_32060_() { // setDefaultPickUpDelay
        pickupDelay = 10;
    }

    public void tickPickupDelay() {
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
    }

    // playerTouch: once the delay is over the player takes what fits; Forge then fires the pickup event with what was taken.
    @Override
    public void m_6123_(Player player) {
        // No owner check and no cancellable EntityItemPickupEvent come first, unlike Minecraft
        // with Forge.
        if (m_9236_().f_46443_ || pickupDelay > 0 || item.m_41619_()) return;
        ItemStack taken = item.m_41777_();
        int before = item.m_41613_();
        player.m_150109_().m_36054_(item);
        if (item.m_41613_() == before) return;
        taken.m_41764_(before - item.m_41613_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, taken));
        if (item.m_41619_()) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("PickupDelay", pickupDelay);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128451_("PickupDelay");
        item = tag.m_128441_("Item") ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
    }
}
