// Stand-in for Minecraft's ServerLevel (written for this project).
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final File blocksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        File root = server.m_129843_(LevelResource.f_78182_).toFile();
        File dir = dimension == Level.f_46428_ ? root : new File(root, "dimensions/"
                + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dir, "data"));
        this.blocksFile = new File(dir, "blocks.dat");
        loadBlocks();
    }

    // The blocks set since generation are kept in DIR/blocks.dat (compressed NBT): a palette of states, then positions
    // and palette indices, so a restarted world keeps what was built (block entity contents are not kept).
    public void saveBlocks() {
        ListTag palette = new ListTag();
        Map<BlockState, Integer> ids = new HashMap<>();
        List<Long> positions = new ArrayList<>(), states = new ArrayList<>();
        for (LevelChunk chunk : chunks()) chunk.setBlocks().forEach((pos, state) -> {
            positions.add(pos);
            states.add((long) ids.computeIfAbsent(state, key -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(key.m_60734_()).toString());
                CompoundTag properties = new CompoundTag();
                key.m_61148_().forEach((property, value) -> properties.m_128359_(property.toString(),
                        value instanceof Enum<?> constant ? constant.name() : value.toString()));
                entry.m_128365_("Properties", properties);
                palette.add(entry);
                return palette.size() - 1;
            }));
        });
        if (positions.isEmpty() && !blocksFile.exists()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("palette", palette);
        root.m_128388_("positions", positions.stream().mapToLong(Long::longValue).toArray());
        root.m_128388_("states", states.stream().mapToLong(Long::longValue).toArray());
        try {
            blocksFile.getParentFile().mkdirs();
            NbtIo.m_128944_(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadBlocks() {
        if (!blocksFile.exists()) return;
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ListTag list = root.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            BlockState state = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(entry.m_128461_("Name"))).m_49966_();
            CompoundTag properties = entry.m_128469_("Properties");
            for (Map.Entry<Property<?>, Comparable<?>> value : Map.copyOf(state.m_61148_()).entrySet()) {
                if (!properties.m_128441_(value.getKey().toString())) continue;
                String text = properties.m_128461_(value.getKey().toString());
                Comparable<?> read = value.getValue() instanceof Enum<?> constant
                        ? Enum.valueOf(constant.getDeclaringClass(), text) : Boolean.valueOf(text);
                state = state.m_61124_((Property) value.getKey(), (Comparable) read);
            }
            palette.add(state);
        }
        long[] positions = root.m_128467_("positions"), states = root.m_128467_("states");
        for (int i = 0; i < positions.length; i++) m_7731_(BlockPos.m_122022_(positions[i]), palette.get((int) states[i]), 2);
    }

    @Override public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public GameRules m_46469_() { return server.m_129900_(); } // getGameRules
    public RegistryAccess m_9598_() { return server.m_206579_(); } // registryAccess
    public long m_7328_() { return server.m_129910_().seed; } // getSeed
    public void m_8615_(long time) { dayTime = time; } // setDayTime

    /**
     * The spawn is the top motion-blocking position at 0, 0, whereas Minecraft reads the spawn
     * point stored in the level data.
     */
    public BlockPos m_220360_() { return m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(0, 0, 0)); } // getSharedSpawnPos

    @Override
    public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) if (player.m_9236_() == this) players.add(player);
        return players;
    }

    public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) { // getEntities
        List<T> found = new ArrayList<>();
        for (Entity entity : m_8583_()) {
            T cast = test.m_141992_(entity);
            if (cast != null && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public boolean m_143340_(BlockPos pos) { // isPositionEntityTicking
        return chunkSource.chunkLevel(new ChunkPos(pos).m_45588_()) <= ChunkLevel.m_287154_(FullChunkStatus.ENTITY_TICKING);
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) { // sendParticles: nothing is drawn
        // Minecraft returns the number of players the particles were sent to, but this always
        // gives 0.
        return 0;
    }

    public void tick() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        m_6857_().tick();
        chunkSource.tick();
        entities.removeIf(entity -> entity.m_213877_() || entity.m_9236_() != this);
        // Entities are not ticked here, and only their tick counter advances in entity-ticking
        // chunks, whereas Minecraft runs each entity's own tick.
        for (Entity entity : m_8583_()) if (m_143340_(entity.m_20183_())) entity.f_19797_++;
        // Living players pick up the items they touch (their box grown by 1, 0.5, 1), as a player's aiStep does.
        for (Entity entity : m_8583_()) {
            if (!(entity instanceof ItemEntity item)) continue;
            item.tickPickupDelay();
            for (ServerPlayer player : m_6907_())
                if (player.m_6084_() && !player.m_5833_() && player.m_20191_().m_82377_(1.0, 0.5, 1.0).m_82381_(item.m_20191_())) item.m_6123_(player);
        }
    }
}
