/*
 * Registers the mod's blocks and items through two deferred registers: three single-purpose totem
 * items and, for each entry in THEMES, a lucky block plus its block item. Class initialisation
 * fills both registers and the LUCKY list before register(IEventBus) can run, so calling register
 * attaches every entry to the mod bus at once. The remaining helpers let other code test an
 * ItemStack for a totem or list the totems.
 */
package dev.sollevan.lucky;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ChaosContent {
	private static final DeferredRegister<Block> BLOCKS =
			DeferredRegister.create(ForgeRegistries.BLOCKS, "sollevan");
	private static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(ForgeRegistries.ITEMS, "sollevan");

	public static final String[] THEMES = {"crystal", "ember", "frost", "storm", "nature", "void", "royal", "wild"};
	/**
	 * Filled in THEMES order by the static block, so the lucky block for theme i is LUCKY.get(i).
	 */
	public static final List<RegistryObject<? extends Block>> LUCKY = new ArrayList<>();

	public static final RegistryObject<Item> EMBER = ITEMS.register("ember_totem",
			() -> new ChaosTotemItem("Ember Totem",
					new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC), ChaosTotemItem.ember()));
	public static final RegistryObject<Item> GALE = ITEMS.register("gale_totem",
			() -> new ChaosTotemItem("Gale Totem",
					new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC), ChaosTotemItem.gale()));
	public static final RegistryObject<Item> GUARDIAN = ITEMS.register("guardian_totem",
			() -> new ChaosTotemItem("Guardian Totem",
					new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC), ChaosTotemItem.guardian()));

	// One lucky block and its block item per theme; the theme index is the block's position in THEMES.
	static {
		for (int i = 0; i < THEMES.length; i++) {
			// Copies the loop index so each supplier captures its own theme instead of the
			// changing loop variable.
			final int theme = i;
			String name = THEMES[i] + "_lucky_block";
			RegistryObject<ChaosLuckyBlock> block = BLOCKS.register(name, () -> new ChaosLuckyBlock(theme,
					BlockBehaviour.Properties.m_284310_()
							.m_60978_(0.5f)
							.m_60918_(SoundType.f_154654_)
							.m_60953_(state -> 9)
							.m_222994_()));
			LUCKY.add(block);
			// block.get() runs only when the item supplier is called, which happens after block
			// registration, so the block already exists.
			ITEMS.register(name, () -> new BlockItem(block.get(),
					new Item.Properties().m_41497_(Rarity.RARE)));
		}
	}

	/**
	 * Must be called for the entries to reach the game registries; the static block has run by
	 * then, so all lucky blocks are included.
	 */
	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
	}

	public static boolean isTotem(ItemStack stack) {
		return stack.m_41720_() instanceof ChaosTotemItem;
	}

	public static ChaosTotemItem totem(ItemStack stack) {
		// Returns null for any stack whose item is not a ChaosTotemItem, so callers must check the
		// result.
		return stack.m_41720_() instanceof ChaosTotemItem totem ? totem : null;
	}

	public static List<RegistryObject<Item>> totems() {
		// Fixed order EMBER, GALE, GUARDIAN; the returned list is immutable.
		return List.of(EMBER, GALE, GUARDIAN);
	}

	private ChaosContent() {
	}
}
