// Stand-in for Minecraft's Entity (written for this project).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Collection<ItemEntity> capturedDrops;
    private int remainingFireTicks;
    private int airSupply = 300;
    protected float width = 0.6F, height = 1.8F;
    public float f_19789_; // fallDistance
    public int f_19797_; // tickCount
    public boolean f_19864_; // hurtMarked

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { // getType
        return type;
    }

    public int m_19879_() { // getId
        return id;
    }

    public Level m_9236_() { // level
        return level;
    }

    protected void setLevel(Level level) { // stand-in helper for moves between levels
        this.level = level;
    }

    public MinecraftServer m_20194_() { // getServer
        return level == null ? null : level.m_7654_();
    }

    public RandomSource m_217043_() { // getRandom
        return level == null ? null : level.f_46441_;
    }

    public DamageSources m_269291_() { // damageSources
        return DamageSources.INSTANCE;
    }

    public UUID m_20148_() { // getUUID
        return uuid;
    }

    public void m_20084_(UUID uuid) { // setUUID
        this.uuid = uuid;
    }

    public double m_20185_() { // getX
        return x;
    }

    public double m_20186_() { // getY
        return y;
    }

    public double m_20189_() { // getZ
        return z;
    }

    public Vec3 m_20182_() { // position
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() { // blockPosition
        return BlockPos.m_274561_(x, y, z);
    }

    public ChunkPos m_146902_() { // chunkPosition
        return new ChunkPos(m_20183_());
    }

    public Vec3 m_146892_() { // getEyePosition
        return new Vec3(x, y + m_20192_(), z);
    }

    public float m_20192_() { // getEyeHeight
        return height * 0.85F;
    }

    public AABB m_20191_() { // getBoundingBox
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public void m_6034_(double x, double y, double z) { // setPos
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float m_146908_() { // getYRot
        return yRot;
    }

    public float m_146909_() { // getXRot
        return xRot;
    }

    public void m_146922_(float yRot) { // setYRot
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) { // setXRot
        this.xRot = xRot;
    }

    /**
     * The vector is thrown away, unlike Minecraft, which stores it for getDeltaMovement and
     * movement ticks.
     */
    public void m_20256_(Vec3 motion) { // setDeltaMovement: nothing moves by itself in the stand-in
    }

    public boolean m_20096_() { // onGround: standing on top of a non-air block
        // Minecraft keeps a flag set by movement collision; here it is computed on each call and
        // is false at any fractional y, e.g. y 64.5 on a slab.
        if (level == null || y != Math.floor(y)) return false;
        return !level.m_8055_(m_20183_().m_7495_()).m_60795_();
    }

    public double m_20275_(double x, double y, double z) { // distanceToSqr
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { // distanceToSqr
        return m_20275_(other.x, other.y, other.z);
    }

    public float m_20270_(Entity other) { // distanceTo
        return (float) Math.sqrt(m_20280_(other));
    }

    public Set<String> m_19880_() { // getTags
        return tags;
    }

    public boolean m_20049_(String tag) { // addTag
        return tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public int m_20094_() { // getRemainingFireTicks
        return remainingFireTicks;
    }

    public void m_7311_(int ticks) { // setRemainingFireTicks
        remainingFireTicks = ticks;
    }

    public void m_20095_() { // clearFire
        remainingFireTicks = 0;
    }

    public int m_20146_() { // getAirSupply
        return airSupply;
    }

    public void m_20301_(int air) { // setAirSupply
        airSupply = air;
    }

    public int m_6062_() { // getMaxAirSupply
        return 300;
    }

    public void m_8127_() { // stopRiding: nothing rides anything in the stand-in
    }

    public boolean m_6084_() { // isAlive
        return removalReason == null;
    }

    public boolean m_213877_() { // isRemoved
        return removalReason != null;
    }

    public RemovalReason m_146911_() { // getRemovalReason
        return removalReason;
    }

    public void m_142687_(RemovalReason reason) { // remove
        // Only the reason is stored; Minecraft also tells the level to stop tracking the entity.
        removalReason = reason;
    }

    public void m_6123_(net.minecraft.world.entity.player.Player player) { } // playerTouch

    public void m_146870_() { // discard
        m_142687_(RemovalReason.DISCARDED);
    }

    public Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    // Forge: while a collection is set, dropped items go into it instead of the level; returns the one before.
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> previous = capturedDrops;
        capturedDrops = value;
        return previous;
    }

    // spawnAtLocation: goes to the captured drops when a capture is running, else into the level.
    public ItemEntity m_19983_(ItemStack stack) {
        // Minecraft returns null for an empty stack or on the client; this stub makes and places
        // an item entity either way.
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32060_();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    public boolean m_5833_() { // isSpectator
        return false;
    }

    /**
     * Always false here, even for level 0, where Minecraft compares the permission level and gives
     * true.
     */
    public boolean m_20310_(int level) { // hasPermissions
        return false;
    }

    @Override
    public void m_213846_(Component message) { // sendSystemMessage
    }

    @Override
    public boolean m_6999_() { // acceptsSuccess
        // Fixed false here; Minecraft reads the sendCommandFeedback game rule.
        return false;
    }

    @Override
    public boolean m_7028_() { // acceptsFailure
        // Minecraft returns true here.
        return false;
    }

    @Override
    public boolean m_6102_() { // shouldInformAdmins
        // Minecraft returns true here.
        return false;
    }

    public Component m_7755_() { // getName
        // Gives the type's toString text, not a custom name or the translated type name as in
        // Minecraft.
        return Component.m_237113_(type == null ? getClass().getSimpleName() : String.valueOf(type));
    }

    protected int m_8088_() { // getPermissionLevel
        return 0;
    }

    public CommandSourceStack m_20203_() { // createCommandSourceStack
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel server ? server : null,
                m_8088_(), m_7755_().getString(), m_20194_(), this);
    }

    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        // Position and rotation use separate keys, not Minecraft's Pos and Rotation lists, and
        // Motion is not saved.
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128350_("FallDistance", f_19789_);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        if (tag.m_128441_("UUID")) uuid = tag.m_128342_("UUID");
        remainingFireTicks = tag.m_128451_("Fire");
        airSupply = tag.m_128451_("Air");
        f_19789_ = tag.m_128457_("FallDistance");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData").m_6426_() : null;
        m_7378_(tag);
    }

    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
    }

    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
    }
}
