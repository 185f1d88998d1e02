/*
 * Keeps lobby buttons and the welcome guide in a player's hotbar, and turns right-clicks on those
 * buttons into menus or commands. A button is any stack with an int "SolleVanLobbySlot" tag whose
 * item matches the LobbyHotbar button for that slot. ensure rebuilds slots 0–7 as buttons and slot
 * 8 as the guide while shouldShow holds, and otherwise strips every button. Other stacks in those
 * slots move into the backpack. Click protection and the transient-slot sweeps stop buttons from
 * leaving their slots through the cursor or the crafting grid.
 */
package dev.sollevan.lobby;

import dev.sollevan.SolleVanMod;
import dev.sollevan.menu.MenuActions;
import dev.sollevan.onboarding.WelcomeGuide;
import dev.sollevan.round.RoundManager;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Maintains and consumes the lobby buttons in the player's hotbar. */
public final class LobbyHotbarService {
  private LobbyHotbarService() {}

  public static void ensure(ServerPlayer player) {
    // Outside the lobby state, buttons are removed everywhere and no guide is placed.
    if (!shouldShow(player)) { clear(player); return; }
    Inventory inventory = player.m_150109_();
    // Buttons held on a menu's carried stack or in the crafting grid are dropped first, so the
    // rebuild below cannot produce a second copy.
    boolean changed = clearTransientButtons(player);
    for (int slot = 0; slot < inventory.m_6643_(); slot++) {
      int decorated = slotIndexOf(inventory.m_8020_(slot));
      // A decorated stack is deleted if it is in the wrong slot, in slot 8 (reserved for the
      // guide) or has a count other than 1. For example, a button tagged 3 found in slot 5 is
      // removed here, and the last loop recreates it in slot 3.
      if (decorated >= 0 && (decorated != slot || slot == 8 || inventory.m_8020_(slot).m_41613_() != 1)) {
        inventory.m_6836_(slot, ItemStack.f_41583_);
        changed = true;
      }
    }
    int guide = -1;
    for (int slot = 0; slot < inventory.m_6643_(); slot++) if (WelcomeGuide.isGuide(inventory.m_8020_(slot))) { guide = slot; break; }
    // The first guide found is swapped into slot 8, and whatever was in slot 8 takes the guide's
    // old slot.
    if (guide >= 0 && guide != 8) {
      ItemStack displaced = inventory.m_8020_(8);
      inventory.m_6836_(8, inventory.m_8020_(guide));
      inventory.m_6836_(guide, displaced);
      changed = true;
    } else if (guide < 0 && WelcomeGuide.received(player) && !hasTransientGuide(player)
               && makeSpace(player, 8)) {
      // A new book is issued only to players who received one before, who have none on a cursor or
      // in the crafting grid, and whose slot 8 could be emptied.
      inventory.m_6836_(8, WelcomeGuide.createBook()); changed = true;
    }
    for (int slot = 0; slot < 8; slot++) {
      if (slotIndexOf(inventory.m_8020_(slot)) != slot && makeSpace(player, slot)) {
        // orElseThrow throws if LobbyHotbar defines no button for one of slots 0–7.
        inventory.m_6836_(slot, itemFor(LobbyHotbar.at(slot).orElseThrow()));
        changed = true;
      }
    }
    // The client sync only runs when something was added, moved or removed.
    if (changed) { sync(player); }
  }

  /**
   * An empty or button occupant is simply cleared. Any other item moves to the first empty
   * backpack slot 9–35, and the target is freed only then.
   */
  private static boolean makeSpace(ServerPlayer player, int targetSlot) {
    Inventory inventory = player.m_150109_();
    ItemStack occupant = inventory.m_8020_(targetSlot);
    if (occupant.m_41619_() || isButton(occupant)) { inventory.m_6836_(targetSlot, ItemStack.f_41583_); return true; }
    for (int slot = 9; slot < 36; slot++) {
      if (inventory.m_8020_(slot).m_41619_()) {
        inventory.m_6836_(slot, occupant);
        inventory.m_6836_(targetSlot, ItemStack.f_41583_);
        return true;
      }
    }
    // No free backpack slot; leave the occupant where it is.
    return false;
  }

  /** Clears lobby buttons and, if any were removed, replaces the welcome guide for players who received one. */
  public static void retireLegacyButtons(ServerPlayer player) {
    if (clear(player) && WelcomeGuide.received(player)) WelcomeGuide.giveReplacement(player);
  }

  /**
   * The return value reports whether anything was removed; retireLegacyButtons relies on it to
   * decide on a replacement guide.
   */
  public static boolean clear(ServerPlayer player) {
    Inventory inventory = player.m_150109_();
    boolean changed = clearTransientButtons(player);
    for (int slot = 0; slot < inventory.m_6643_(); slot++) {
      if (slotIndexOf(inventory.m_8020_(slot)) >= 0) {
        inventory.m_6836_(slot, ItemStack.f_41583_);
        changed = true;
      }
    }
    if (changed) { sync(player); }
    return changed;
  }

  /** Consumes the held lobby button. Returns true for any decorated button in any world. */
  public static boolean use(ServerPlayer player, ItemStack stack) {
    int slot = slotIndexOf(stack);
    // Stacks that are not buttons fall through to their normal use.
    if (slot < 0) return false;
    // A button outside the lobby state is still consumed (true) but runs nothing.
    if (shouldShow(player)) LobbyHotbar.at(slot).ifPresent(button -> run(player, button.command()));
    return true;
  }

  public static boolean isButton(ItemStack stack) { return slotIndexOf(stack) >= 0; }

  /** Returns the button slot stored in the stack's tag, or -1 if the stack is not a matching lobby button. */
  public static int slotIndexOf(ItemStack stack) {
    // Returns -1 for null, empty or untagged stacks.
    if (stack == null || stack.m_41619_() || !stack.m_41782_()) return -1;
    CompoundTag tag = stack.m_41783_();
    // Type id 3 is the NBT int tag, so a tag stored under any other type is ignored.
    if (!tag.m_128425_("SolleVanLobbySlot", 3)) return -1;
    int slot = tag.m_128451_("SolleVanLobbySlot");
    // A tagged stack whose item differs from the button definition's item is not treated as a
    // button.
    return LobbyHotbar.at(slot)
        .filter(button -> stack.m_150930_(ForgeRegistries.ITEMS.getValue(new ResourceLocation(button.itemId()))))
        .map(button -> slot).orElse(-1);
  }

  private static void run(ServerPlayer player, String command) {
    // Menu buttons open directly; any other command runs as the player, with settings mapped to chaosgui.
    switch (command) {
      case "chaos crystals" -> MenuActions.openNamed(player, "crystals", "");
      case "chaos playlists" -> MenuActions.openNamed(player, "playlists", "");
      case "chaos leaderboard" -> MenuActions.openNamed(player, "leaderboards", "wins");
      default -> {
        // The command runs with the player's own command source, so it is subject to that player's
        // permissions.
        MinecraftServer server = player.f_8924_;
        server.m_129892_().m_230957_(
            player.m_20203_(),
            command.equals("chaos settings") ? "chaosgui" : command);
      }
    }
  }

  public static ItemStack itemFor(LobbyHotbar.Button button) {
    // An unknown item id falls back to a fixed vanilla item, so the stack is never built from
    // null.
    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(button.itemId()));
    ItemStack stack = new ItemStack(item == null ? Items.f_42516_ : item);
    stack.m_41784_().m_128405_("SolleVanLobbySlot", button.index());
    // The name is aqua and the lore lines are gray and dark gray, all non-italic; lore entries are
    // stored as JSON component strings.
    stack.m_41714_(Component.m_237113_(button.title())
        .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131155_(false)));
    ListTag lore = new ListTag();
    lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(button.subtitle()).m_130938_(style -> style.m_131140_(ChatFormatting.GRAY).m_131155_(false)))));
    lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Right-click to open").m_130938_(style -> style.m_131140_(ChatFormatting.DARK_GRAY).m_131155_(false)))));
    stack.m_41698_("display").m_128365_("Lore", lore);
    return stack;
  }

  /**
   * Checks both menus' carried stacks and the crafting grid, so a guide there blocks a new book.
   */
  private static boolean hasTransientGuide(ServerPlayer player) {
    if (WelcomeGuide.isGuide(player.f_36096_.m_142621_())
        || WelcomeGuide.isGuide(player.f_36095_.m_142621_())) return true;
    CraftingContainer crafting = player.f_36095_.m_39730_();
    for (int slot = 0; slot < crafting.m_6643_(); slot++) if (WelcomeGuide.isGuide(crafting.m_8020_(slot))) return true;
    return false;
  }

  private static boolean clearTransientButtons(ServerPlayer player) {
    boolean changed = false;
    if (isButton(player.f_36096_.m_142621_())) { player.f_36096_.m_142503_(ItemStack.f_41583_); changed = true; }
    if (isButton(player.f_36095_.m_142621_())) { player.f_36095_.m_142503_(ItemStack.f_41583_); changed = true; }
    CraftingContainer crafting = player.f_36095_.m_39730_();
    for (int slot = 0; slot < crafting.m_6643_(); slot++) {
      if (isButton(crafting.m_8020_(slot))) { crafting.m_6836_(slot, ItemStack.f_41583_); changed = true; }
    }
    return changed;
  }

  private static void sync(ServerPlayer player) {
    // The player's own menu is broadcast, and the open menu too when it is a different object.
    player.m_150109_().m_6596_();
    player.f_36095_.m_38946_();
    if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
  }

  /** Blocks clicks that would pick up, move or swap a lobby button. */
  public static boolean protectsClick(ServerPlayer player, AbstractContainerMenu menu, int slotId, int button, ClickType type) {
    // A button already carried by the menu blocks every click.
    if (isButton(menu.m_142621_())) return true;
    if (slotId >= 0 && slotId < menu.f_38839_.size() && isButton(menu.m_38853_(slotId).m_7993_())) return true;
    // A swap using hotbar keys 0–8 or index 40 is blocked when that inventory slot holds a button.
    return type == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)
        && isButton(player.m_150109_().m_8020_(button));
  }

  public static boolean shouldShow(ServerPlayer player) {
    RoundManager rounds = SolleVanMod.rounds();
    // Buttons appear only for living non-spectators in a lobby level, outside lobby games and
    // without a pending round recovery. A null round manager counts as no recovery.
    return player.m_6084_() && !player.m_5833_() && ChaosLobby.isLobby(player.m_9236_())
        && !LobbyGames.running(player) && (rounds == null || !rounds.hasRecovery(player));
  }
}
