// Stand-in for Forge's ItemEvent (written for this project).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemEvent extends EntityEvent {
    private final ItemEntity item;

    public ItemEvent(ItemEntity item) {
        super(item);
        this.item = item;
    }

    @Override
    public ItemEntity getEntity() { return item; }
}
