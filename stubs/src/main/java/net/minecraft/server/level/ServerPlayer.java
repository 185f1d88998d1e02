// Stand-in for Minecraft's ServerPlayer (written for this project).
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

// Everything sent to the player lands in f_8906_.f_9742_.sent (packets, in order).
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection
    public final ServerPlayerGameMode f_8941_; // gameMode
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private boolean changingDimension;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // The spawn angle is fixed at 0 here, while the game passes the level's shared spawn
        // angle.
        super(level, level.m_220360_(), 0.0F, profile);
        f_8924_ = server;
        f_8941_ = new ServerPlayerGameMode(this);
        new ServerGamePacketListenerImpl(new Connection(), this);
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData: game mode, dimension, respawn point
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        // The respawn point is stored as one packed long under SpawnPosition here, while the game
        // writes separate SpawnX, SpawnY and SpawnZ ints.
        if (respawnPosition != null) tag.m_128356_("SpawnPosition", respawnPosition.m_121878_());
        tag.m_128350_("SpawnAngle", respawnAngle);
        tag.m_128379_("SpawnForced", respawnForced);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData: the player is placed in its saved level
        super.m_7378_(tag);
        m_143403_(GameType.m_46393_(tag.m_128451_("playerGameType")));
        // The level is set while reading here; in the game, the player list picks the level from
        // Dimension when the player joins.
        ServerLevel saved = f_8924_.m_129880_(dimension(tag.m_128461_("Dimension")));
        if (saved != null) setLevel(saved);
        if (tag.m_128441_("SpawnDimension")) respawnDimension = dimension(tag.m_128461_("SpawnDimension"));
        respawnPosition = tag.m_128441_("SpawnPosition") ? BlockPos.m_122022_(tag.m_128454_("SpawnPosition")) : null;
        respawnAngle = tag.m_128457_("SpawnAngle");
        respawnForced = tag.m_128471_("SpawnForced");
    }

    private static ResourceKey<Level> dimension(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Level.f_46428_ : ResourceKey.m_135785_(Registries.f_256858_, key);
    }

    public ServerLevel m_284548_() { // serverLevel
        return (ServerLevel) m_9236_();
    }

    // teleportTo: another level fires Forge's travel event (may cancel) and, after the move, the changed-dimension event.
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level == from) {
            m_7678_(x, y, z, yRot, xRot);
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
        // No respawn or position packets reach the client here, unlike the game's teleport between
        // levels.
        changingDimension = true;
        try {
            m_8127_();
            setLevel(level);
            m_7678_(x, y, z, yRot, xRot); // players count as in the level whose level they hold
        } finally {
            changingDimension = false;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
    }

    public boolean m_8958_() { // isChangingDimension
        return changingDimension;
    }

    // setGameMode: also sets the abilities that go with the mode.
    public boolean m_143403_(GameType type) {
        // No game-mode packet is sent and no Forge game-mode-change event fires here; in the game,
        // that event can cancel the change.
        if (!f_8941_.m_143473_(type)) return false;
        Abilities abilities = m_150110_();
        boolean creative = type == GameType.CREATIVE;
        boolean spectator = type == GameType.SPECTATOR;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35934_ = creative || spectator;
        abilities.f_35937_ = creative;
        abilities.f_35938_ = type == GameType.SURVIVAL || creative;
        if (spectator) abilities.f_35935_ = true;
        else if (!creative) abilities.f_35935_ = false;
        if (spectator) m_8127_();
        return true;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    protected int m_8088_() { // the server's op level for this profile
        return f_8924_.m_129944_(m_36316_());
    }

    @Override
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    @Override
    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false));
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, actionBar));
    }

    // openMenu: closes the open menu, opens the new one and tells the client (packet with id, type and title).
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_8906_.m_9829_(new ClientboundOpenScreenPacket(menu.f_38840_, menu.m_6772_(), provider.m_5446_()));
        // The menu is not initialised here, so its slot contents are never synced, unlike the
        // game's openMenu.
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /**
     * sendMessage is ignored here; the game can tell the player that the spawn point was set.
     */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) { // setRespawnPosition
        if (pos == null) {
            respawnDimension = Level.f_46428_;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
            return;
        }
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    public BlockPos m_8961_() { // getRespawnPosition
        return respawnPosition;
    }

    public float m_8962_() { // getRespawnAngle
        return respawnAngle;
    }

    public ResourceKey<Level> m_8963_() { // getRespawnDimension
        return respawnDimension;
    }

    public boolean m_8964_() { // isRespawnForced
        return respawnForced;
    }

    /**
     * Empty here; the game switches the view entity and tells the client.
     */
    public void m_9213_(Entity camera) { // setCamera: the stand-in has no camera
    }

    public void m_9230_() { // disconnect
        disconnected = true;
    }

    public boolean m_9232_() { // hasDisconnected
        return disconnected;
    }
}
