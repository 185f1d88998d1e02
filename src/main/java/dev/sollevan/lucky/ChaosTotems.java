package dev.sollevan.lucky;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side death hook: a chaos totem in either hand is consumed, the death
 * is canceled and the totem's rescue is applied.
 */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class ChaosTotems {
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void death(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().f_46443_) {
			return;
		}
		// Damage in this tag can't be escaped with a totem.
		if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
			return;
		}

		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = entity.m_21120_(hand);
			ChaosTotemItem totem = ChaosContent.totem(stack);
			if (totem == null) {
				continue;
			}

			stack.m_41774_(1);
			event.setCanceled(true);
			totem.rescue(entity);
			entity.m_9236_().m_7605_(entity, (byte) 35);
			return;
		}
	}
}
