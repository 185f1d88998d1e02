/*
 * Builds a consumable item around a fixed, non-empty list of timed effects called blessings. When
 * rescue is called, it restores health (capped at the entity's maximum), clears effects and fire,
 * then applies each blessing in order. The tooltip shows the hearts restored and one line per
 * blessing. Static presets return ready-made blessing arrays for the constructor's varargs.
 */
package dev.sollevan.lucky;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A totem that, held in either hand, cancels one death and is consumed,
 * leaving its own set of timed effects on the saved entity.
 */
public final class ChaosTotemItem extends Item {
	/**
	 * Counted in health points; the tooltip halves it, so 8 shows as 4 hearts.
	 */
	public static final float HEALTH_RESTORED = 8f;

	/** One timed effect the totem applies on save. */
	public record Blessing(MobEffect effect, int seconds, int amplifier) {
		/**
		 * Checks run before the fields are set, so any Blessing that exists lasts at least one
		 * second and has an amplifier from 0 to 2.
		 */
		public Blessing {
			if (seconds <= 0) {
				throw new IllegalArgumentException("A blessing that lasts no time is not a blessing");
			}
			if (amplifier < 0 || amplifier > 2) {
				throw new IllegalArgumentException("Totems stay mild: amplifier 0..2");
			}
		}

		public MobEffectInstance instance() {
			// Converts seconds to ticks at 20 per second, so 30 seconds becomes 600 ticks.
			return new MobEffectInstance(effect, seconds * 20, amplifier);
		}

		public Component describe() {
			// The level shown is the amplifier plus one, so amplifier 1 ends with " II for 30s"
			// after the effect's name.
			return Component.m_237119_()
					.m_7220_(effect.m_19482_())
					.m_130946_(" " + roman(amplifier + 1) + " for " + seconds + "s");
		}
	}

	private final String title;
	private final List<Blessing> blessings;

	public ChaosTotemItem(String title, Properties properties, Blessing... blessings) {
		super(properties);
		this.title = title;
		// The varargs are copied into an unmodifiable list, and the emptiness check runs on that
		// copy.
		this.blessings = List.of(blessings);
		if (this.blessings.isEmpty()) {
			throw new IllegalArgumentException("A totem with no blessing does nothing");
		}
	}

	public List<Blessing> blessings() {
		return blessings;
	}

	public String title() {
		return title;
	}

	/**
	 * Restores health (capped at max health), clears all effects and fire,
	 * then applies this totem's blessings.
	 */
	public void rescue(LivingEntity saved) {
		// Capped at maximum health: an entity whose maximum is 6 is set to 6, not 8.
		saved.m_21153_(Math.min(HEALTH_RESTORED, saved.m_21233_()));
		saved.m_21219_();
		saved.m_20095_();
		// Blessings go on after the clear so that the clear does not remove them.
		for (Blessing blessing : blessings) {
			saved.m_7292_(blessing.instance());
		}
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
		lines.add(Component.m_237113_("Saves you from one death, then breaks.").m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237113_("Held in either hand.").m_130940_(ChatFormatting.DARK_GRAY));
		// The cast applies before the division, so the text shows 8 / 2 = 4.
		lines.add(Component.m_237113_("Restores " + ((int) HEALTH_RESTORED / 2) + " hearts and clears what you were suffering.")
				.m_130940_(ChatFormatting.GRAY));
		for (Blessing blessing : blessings) {
			lines.add(Component.m_237113_(" • ")
					.m_130940_(ChatFormatting.DARK_GRAY)
					.m_7220_(blessing.describe().m_6881_().m_130940_(ChatFormatting.AQUA)));
		}
	}

	/**
	 * Blessing passes 1 to 3 here; any other value prints as plain digits.
	 */
	private static String roman(int value) {
		return switch (value) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			default -> Integer.toString(value);
		};
	}

	/**
	 * Each call returns a new array, so callers never share one.
	 */
	public static Blessing[] ember() {
		return new Blessing[] {
				new Blessing(MobEffects.f_19605_, 10, 1),
				new Blessing(MobEffects.f_19617_, 30, 1),
				new Blessing(MobEffects.f_19607_, 60, 0)
		};
	}

	public static Blessing[] gale() {
		return new Blessing[] {
				new Blessing(MobEffects.f_19605_, 10, 1),
				new Blessing(MobEffects.f_19617_, 30, 0),
				new Blessing(MobEffects.f_19596_, 10, 1)
		};
	}

	public static Blessing[] guardian() {
		return new Blessing[] {
				new Blessing(MobEffects.f_19605_, 10, 1),
				new Blessing(MobEffects.f_19617_, 30, 1),
				new Blessing(MobEffects.f_19606_, 10, 0)
		};
	}
}
