package dev.sollevan.menu;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A chest-shaped menu whose contents are images of our own {@link MenuLayout}.
 *
 * <p>The menu is a normal {@link ChestMenu} rendered by the normal client screen.
 * Clicks never move, swap or hand out items; the server only runs the action of
 * the slot the player touched.</p>
 */
public final class ChaosMenuHost extends ChestMenu
{
	private final MenuLayout.Menu layout;
	private final BiConsumer<ServerPlayer, String> onAction;

	private ChaosMenuHost(final int containerId, final Inventory inventory, final Container contents,
		final MenuLayout.Menu layout, final BiConsumer<ServerPlayer, String> onAction)
	{
		super(typeFor(layout.rows()), containerId, inventory, contents, layout.rows());
		this.layout = layout;
		this.onAction = onAction;
	}

	/** Open a menu for a player; clicked actions are passed to {@code onAction}. */
	public static void open(final ServerPlayer player, final MenuLayout.Menu layout,
		final BiConsumer<ServerPlayer, String> onAction)
	{
		final Container contents = contentsOf(layout);
		player.m_5893_(new SimpleMenuProvider(
			(containerId, inventory, viewer) ->
				new ChaosMenuHost(containerId, inventory, contents, layout, onAction),
			LegacyTextRender.component(layout.title())));
	}

	/** Turn a menu's buttons into a container, with labels and lore translated. */
	public static Container contentsOf(final MenuLayout.Menu layout)
	{
		final SimpleContainer contents = new SimpleContainer(layout.size());
		for (final MenuLayout.Button button : layout.buttons())
		{
			contents.m_6836_(button.slot(), display(button));
		}
		return contents;
	}

	/** The ItemStack a Button is drawn with: "minecraft:player_head@Name" gives a head
	 *  with that player's skin, used for "pick a player" menus. */
	public static ItemStack display(final MenuLayout.Button button)
	{
		String itemId = button.itemId();
		String playerSkin = null;
		final int separator = itemId.indexOf('@');
		if (separator > 0)
		{
			playerSkin = itemId.substring(separator + 1);
			itemId = itemId.substring(0, separator);
		}

		final Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
		final ItemStack stack = new ItemStack(item == null ? Items.f_42516_ : item, button.count());
		if (playerSkin != null && !playerSkin.isBlank() && playerSkin.length() <= 16)
		{
			stack.m_41784_().m_128359_("SkullOwner", playerSkin);
		}
		stack.m_41714_(LegacyTextRender.component(button.title()));
		if (!button.lore().isEmpty())
		{
			final ListTag lore = new ListTag();
			for (final String line : button.lore())
			{
				lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(LegacyTextRender.component(line))));
			}
			stack.m_41698_("display").m_128365_("Lore", lore);
		}
		if (!button.enabled())
		{
			// Marks the stack as a disabled button.
			stack.m_41784_().m_128379_("sollevan_menu_disabled", true);
		}
		return stack;
	}

	@Override
	public void m_150399_(final int slotId, final int button, final ClickType clickType, final Player player)
	{
		if (!(player instanceof ServerPlayer viewer))
		{
			return;
		}
		if (slotId < 0 || slotId >= layout.size())
		{
			return;
		}
		// Only slots of the menu itself trigger actions; nothing is ever moved.
		layout.actionAt(slotId).ifPresent(action ->
		{
			try
			{
				onAction.accept(viewer, action);
			}
			catch (final RuntimeException error)
			{
				// Report the failure to the log and the player instead of letting it escape the click.
				LogUtils.getLogger()
					.error("Menu action {} failed for {}", action, viewer.m_36316_().getName(), error);
				viewer.m_213846_(Component.m_237113_("[Crystal Chaos] That did not work.")
					.m_130940_(ChatFormatting.RED));
			}
		});
	}

	@Override
	public ItemStack m_7648_(final Player player, final int index)
	{
		// Nothing is helpfully moved anywhere.
		return ItemStack.f_41583_;
	}

	@Override
	public boolean m_6875_(final Player player)
	{
		return true;
	}

	@Override
	public boolean m_5882_(final ItemStack stack, final Slot slot)
	{
		return false;
	}

	private static MenuType<ChestMenu> typeFor(final int rows)
	{
		return switch (rows)
		{
			case 1 -> MenuType.f_39957_;
			case 2 -> MenuType.f_39958_;
			case 3 -> MenuType.f_39959_;
			case 4 -> MenuType.f_39960_;
			case 5 -> MenuType.f_39961_;
			default -> MenuType.f_39962_;
		};
	}

	/** Turns §-coded menu text into chat components. */
	public static final class LegacyTextRender
	{
		private LegacyTextRender()
		{
		}

		/**
		 * Render §-coded text in a menu label.
		 */
		public static MutableComponent component(final String text)
		{
			final List<LegacyText.Run> runs = LegacyText.parse(text);
			if (runs.isEmpty())
			{
				return Component.m_237113_(text == null ? "" : text);
			}
			final MutableComponent out = Component.m_237119_();
			for (final LegacyText.Run run : runs)
			{
				MutableComponent part = Component.m_237113_(run.text());
				final ChatFormatting colour = run.coloured()
					? ChatFormatting.m_126645_(run.colour()) : null;
				part = part.m_130938_(style ->
				{
					Style result = style
						.m_131136_(run.bold())
						.m_131155_(run.italic())
						.m_131162_(run.underlined())
						.m_178522_(run.strikethrough())
						.m_178524_(run.obfuscated());
					return colour == null ? result : result.m_131140_(colour);
				});
				out.m_7220_(part);
			}
			return out;
		}
	}
}
