/*
 * Drives loot features on one live server shared across tests run in name order, with Ann as
 * operator, Bob joined, and the chaos drop interval set to 2. round stops any running round,
 * switches the mode, starts a round as Ann, clears the output and ticks until GO! appears or 800
 * ticks pass. This gives each round test fresh output to search. The tests then place blocks, post
 * Forge events and tick, checking discovery data, containers, the block ledger and chat lines.
 */
package dev.sollevan.loot;

import static org.junit.jupiter.api.Assertions.*;

import dev.sollevan.SolleVanMod;
import dev.sollevan.block.BlockLedger;
import dev.sollevan.lucky.ChaosContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.MethodName.class)
class LootPlayTest {
    @TempDir static Path dir;
    static Main host;
    static ServerPlayer ann;

    @BeforeAll static void boot() throws Exception {
        host = Main.start(dir, false);
        for (String line : List.of("join Ann", "join Bob", "op Ann", "chaos drops interval 2")) host.run(line);
        ann = host.player("Ann");
    }

    @Test void e2PickupAndInventorySweepAreDiscoveredAndCounted() {
        // Discovery totals are read from the saved data named sollevan_discoveries. The checks
        // compare against the starting total, not against absolute numbers.
        DiscoverySavedData data = ann.m_20194_().m_129783_().m_8895_().m_164861_(DiscoverySavedData::load, DiscoverySavedData::new, "sollevan_discoveries");
        long before = data.total(ann.m_20148_());
        while (ann.m_20194_().m_129921_() % 20 != 1) host.tick();
        ItemStack dropped = SolleVanMod.loot().rollMatching(entry -> entry.template().m_41741_() == 1);
        // The rolled stack is spawned at Ann's feet. After one tick it must be empty and her
        // discovery total up by exactly one.
        ann.m_284548_().m_7967_(new ItemEntity(ann.m_284548_(), ann.m_20185_(), ann.m_20186_(), ann.m_20189_(), dropped));
        host.tick();
        assertTrue(dropped.m_41619_() && data.total(ann.m_20148_()) == before + 1);
        // The lucky weapon given here must add one more discovery within 20 ticks, making the
        // total before + 2.
        host.run("chaos lucky weapon Ann");
        ticks(20);
        host.run("as Ann chaos collection");
        assertTrue(said("[to Ann] Crystal Chaos collection: ") && data.total(ann.m_20148_()) == before + 2);
    }

    @Test void e3LuckyCommandsRewardAndSummon() {
        for (String kind : List.of("reward Ann rare 2", "totem Ann", "guests Ann 3")) host.run("chaos lucky " + kind);
        assertTrue(said("Lucky: Ann received 2 rare rewards") && said("Lucky: Ann received a totem") && said("Lucky: 3 uninvited guests for Ann"));
        ItemStack sword = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("diamond_sword")));
        ItemStack enchanted = sword.m_41777_();
        CompoundTag sharpness = new CompoundTag();
        sharpness.m_128359_("id", "minecraft:sharpness");
        ListTag enchantments = new ListTag();
        enchantments.add(sharpness);
        enchanted.m_41784_().m_128365_("Enchantments", enchantments);
        assertTrue(LuckyWeaponPool.isWeapon(new LootEntry("minecraft:diamond_sword", sword, 1, 1, Tier.RARE, 100, "equipment")));
        // isWeapon accepts a plain diamond sword but refuses the same item once an Enchantments
        // list holding a sharpness entry is attached to it.
        assertFalse(LuckyWeaponPool.isWeapon(new LootEntry("minecraft:diamond_sword", enchanted, 1, 1, Tier.RARE, 100, "equipment")));
    }

    @Test void e4StructureChestIsFilledAndTidiedWhenOpened() {
        round("structures");
        // The chest and the barrel are placed two and four blocks east of Ann, each given the
        // simple dungeon loot table with seed 1.
        BlockPos chest = place(2, "chest"), barrel = place(4, "barrel");
        // Only the chest is used. Afterwards it holds chaos loot with its tidy flag cleared, while
        // the unused barrel holds chaos loot with the flag still set.
        ann.f_8941_.m_7179_(ann, ann.m_284548_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false));
        var opened = (RandomizableContainerBlockEntity) ann.m_284548_().m_7702_(chest);
        assertTrue(chaosLoot(opened) > 0 && !opened.getPersistentData().m_128471_("SolleVanTidyCombatLoot"));
        var unopened = (RandomizableContainerBlockEntity) ann.m_284548_().m_7702_(barrel);
        assertTrue(chaosLoot(unopened) > 0 && unopened.getPersistentData().m_128471_("SolleVanTidyCombatLoot"));
        // A double chest marked before a restart: only its saved flag says it still needs tidying.
        for (int east = 0; east < 2; east++) ann.m_284548_().m_46597_(chest.m_7918_(east, 0, 3), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("chest")).m_49966_());
        var left = (RandomizableContainerBlockEntity) ann.m_284548_().m_7702_(chest.m_7918_(0, 0, 3));
        var right = (RandomizableContainerBlockEntity) ann.m_284548_().m_7702_(chest.m_7918_(1, 0, 3));
        for (var half : List.of(left, right)) {
            half.m_6836_(5, SolleVanMod.loot().rollMatching(entry -> true));
            half.getPersistentData().m_128379_("SolleVanTidyCombatLoot", true);
        }
        // Tidying through the compound view of a double chest must clear the flag on both halves.
        CombatLootContainers.tidy(new CompoundContainer(left, right));
        assertFalse(left.getPersistentData().m_128471_("SolleVanTidyCombatLoot") || right.getPersistentData().m_128471_("SolleVanTidyCombatLoot"));
    }

    @Test void e5RandomBlocksRewardBreaksAndMobsAndLedgerFollowsTheWorld() {
        round("randomblocks");
        ServerLevel level = ann.m_284548_();
        BlockLedger ledger = BlockLedger.get(level);
        // under is the block below Ann, wet is three blocks east of it, and pushed is five blocks
        // east.
        BlockPos under = ann.m_20183_().m_7495_(), wet = under.m_7918_(3, 0, 0), pushed = under.m_7918_(5, 0, 0);
        // Breaking under must succeed and leave it marked in the ledger. Setting a block there and
        // posting its place event must clear that mark.
        assertTrue(ann.f_8941_.m_9280_(under) && ledger.isMarked(level, under));
        level.m_46597_(under, Blocks.f_50470_.m_49966_());
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, under, Blocks.f_50470_.m_49966_(), ann));
        assertFalse(ledger.isMarked(level, under));
        ann.f_8941_.m_9280_(under);
        Mob zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_7678_(ann.m_20185_(), ann.m_20186_(), ann.m_20189_(), 0, 0);
        level.m_7967_(zombie);
        zombie.m_6469_(new DamageSource(new DamageType("player"), ann), 1000);
        ticks(15);
        // After the second break and the zombie killed by Ann with 1000 damage, 15 ticks must
        // leave exactly 3 chaos loot items in her inventory.
        assertEquals(3, chaosLoot(ann.m_150109_()));
        MinecraftForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, wet, Blocks.f_50016_.m_49966_(), Blocks.f_50470_.m_49966_()));
        // A fluid placing a block at wet marks that position in the ledger.
        assertTrue(ledger.isMarked(level, wet));
        FallingBlockEntity sand = new FallingBlockEntity(level, wet.m_123341_() + 0.5, wet.m_123342_(), wet.m_123343_() + 0.5, Blocks.f_50470_.m_49966_());
        level.m_7967_(sand);
        level.removeEntity(sand);
        MinecraftForge.EVENT_BUS.post(new PistonEvent.Pre(level, pushed.m_7495_(), Direction.UP, PistonEvent.PistonMoveType.EXTEND));
        // Spawning and then removing a falling block at wet clears its mark. A piston extending
        // upward from the block below pushed marks both pushed and the block above it.
        assertTrue(!ledger.isMarked(level, wet) && ledger.isMarked(level, pushed) && ledger.isMarked(level, pushed.m_7494_()));
    }

    @Test void e6To9ChaosRoundDropsSuppliesLuckyBlocksTotemsAndArrows() {
        round("chaos");
        host.run("give Ann bow");
        host.run("chaos lucky totem Ann");
        // Ticks for up to 2600 ticks until the supply drop message arrives. The inventory must
        // then hold a stack of 5 arrows, the bow having been given just before.
        for (int i = 0; i < 2600 && !said("[to Ann] [Crystal Chaos] Supply drop! A crate"); i++) host.tick();
        assertTrue(said("[to Ann] [Crystal Chaos] Supply drop! A crate"));
        assertTrue(ann.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_41720_() == Items.f_42412_ && stack.m_41613_() == 5));
        // Selects a hotbar slot holding a chaos totem, so that 100 damage leaves Ann alive at 8
        // health.
        for (int slot = 0; slot < 9; slot++) if (ChaosContent.totem(ann.m_150109_().m_8020_(slot)) != null) ann.m_150109_().f_35977_ = slot;
        host.run("damage Ann 100");
        assertTrue(ann.m_6084_() && ann.m_21223_() == 8f);
        BlockPos at = ann.m_20183_(), lucky = null;
        // Scans a 97 by 97 area, 7 blocks tall, around Ann for any block whose name contains
        // lucky_block. The last match found is the one broken.
        for (int x = -48; x <= 48; x++) for (int z = -48; z <= 48; z++) for (int y = -3; y <= 3; y++)
            if (ann.m_284548_().m_8055_(at.m_7918_(x, y, z)).m_60734_().toString().contains("lucky_block")) lucky = at.m_7918_(x, y, z);
        assertTrue(ann.f_8941_.m_9280_(lucky));
        host.tick();
        // One tick after the break, a subtitle ending in LUCKY BLOCK must reach Ann.
        assertTrue(host.output.stream().anyMatch(line -> line.startsWith("[to Ann] (subtitle) ") && line.endsWith(" LUCKY BLOCK")));
        // A bow found with a full inventory still brings its arrows, dropped at the player's feet.
        for (int slot = 0; slot < 36; slot++) ann.m_150109_().m_6836_(slot, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("ladder")), 64));
        ann.m_150109_().m_6836_(0, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("bow"))));
        // With slots 1 to 35 full of ladders and a bow in slot 0, the next 20 ticks must add 5
        // arrows to those already on the ground.
        int arrows = arrowsOnGround();
        ticks(20);
        assertEquals(arrows + 5, arrowsOnGround());
    }

    /**
     * Sets a container block east of Ann and assigns it the simple dungeon loot table with seed 1,
     * so its contents are generated when it is first opened.
     */
    private static BlockPos place(int east, String block) {
        BlockPos pos = ann.m_20183_().m_7918_(east, 0, 0);
        ann.m_284548_().m_46597_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation(block)).m_49966_());
        ((RandomizableContainerBlockEntity) ann.m_284548_().m_7702_(pos)).m_59626_(new ResourceLocation("chests/simple_dungeon"), 1L);
        return pos;
    }

    /**
     * Sums the counts of all arrow item entities in Ann's level.
     */
    private static int arrowsOnGround() {
        return ann.m_284548_().m_8583_().stream().filter(ItemEntity.class::isInstance).map(entity -> ((ItemEntity) entity).m_32055_())
                .filter(stack -> stack.m_41720_() == Items.f_42412_).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Counts items, not slots: the full stack size of each slot that LootService flags as chaos
     * loot is added.
     */
    private static int chaosLoot(Container container) {
        int found = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) if (LootService.isChaosLoot(container.m_8020_(slot))) found += container.m_8020_(slot).m_41613_();
        return found;
    }

    /**
     * Stops any running round before switching the mode, then starts a new round as Ann.
     */
    private static void round(String mode) {
        host.run("chaos stop");
        host.run("chaos mode " + mode);
        host.run("as Ann chaos start");
        host.output.clear();
        for (int i = 0; i < 800 && !said("[to Ann] [Crystal Chaos] GO!"); i++) host.tick();
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    private static boolean said(String start) {
        return host.output.stream().anyMatch(line -> line.startsWith(start));
    }
}
