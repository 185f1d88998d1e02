// Stand-in for Minecraft's LivingEntity (written for this project).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean dead;
    private LivingEntity lastHurtBy;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData: health, absorption, effects
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects.values()) list.add(effect.m_19555_(new CompoundTag()));
        tag.m_128365_("ActiveEffects", list);
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        absorption = tag.m_128457_("AbsorptionAmount");
        effects.clear();
        for (Tag item : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) item);
            if (effect != null) effects.put(effect.m_19544_(), effect);
        }
    }

    public void resetAttributes() { // stand-in helper: a respawned player is a new entity, its attributes without modifiers
        attributes.clear();
    }

    public AttributeInstance m_21051_(Attribute attribute) { // getAttribute
        // Any attribute is made on first use from its default, where Minecraft returns null for
        // one the entity lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.m_22082_()));
    }

    public float m_21223_() { // getHealth
        return health;
    }

    public void m_21153_(float value) { // setHealth
        health = Math.max(0.0F, Math.min(value, m_21233_()));
        if (health > 0.0F) dead = false;
    }

    public float m_21233_() { // getMaxHealth
        return (float) m_21051_(Attributes.f_22276_).m_22135_();
    }

    public void m_5634_(float amount) { // heal
        // No Forge LivingHealEvent is posted, so handlers cannot change or cancel healing.
        if (health > 0.0F) m_21153_(health + amount);
    }

    public float m_6103_() { // getAbsorptionAmount
        return absorption;
    }

    public void m_7911_(float amount) { // setAbsorptionAmount
        absorption = Math.max(0.0F, amount);
    }

    public boolean m_21224_() { // isDeadOrDying
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }

    public boolean m_21255_() { // isFallFlying
        return false;
    }

    public LivingEntity m_21232_() { // getKillCredit
        return lastHurtBy;
    }

    protected boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return false;
    }

    // hurt: the Forge attack and hurt events may cancel or change the damage; absorption goes first.
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || m_6673_(source)) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        float damage = hurt.getAmount();
        if (damage <= 0.0F) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtBy = attacker;
        // No armour, enchantment or resistance reduction and no LivingDamageEvent, unlike
        // Minecraft with Forge; e.g. 6 damage with 4 absorption takes 2 health.
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        health = Math.max(0.0F, health - (damage - absorbed));
        f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    // die: a cancelled death event leaves the entity as the handlers left it.
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        Collection<ItemEntity> previous = captureDrops(drops);
        m_6668_(source);
        captureDrops(previous);
        // The looting level is fixed at 0 here; Minecraft passes the killer's looting.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtBy instanceof Player))) {
            for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
        }
        int experience = deathExperience();
        if (experience > 0) {
            Player attacker = lastHurtBy instanceof Player player ? player : null;
            // Only the event is posted; no experience orbs are spawned as in Minecraft.
            MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, attacker, experience));
        }
        if (!(this instanceof Player)) m_142687_(RemovalReason.KILLED);
    }

    protected void m_6668_(DamageSource source) { // dropAllDeathLoot
        // Drops every equipped item, with no loot table or equipment drop chances as in Minecraft.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (stack.m_41619_()) continue;
            m_8061_(slot, ItemStack.f_41583_);
            m_19983_(stack);
        }
    }

    protected int deathExperience() { // stand-in helper: experience dropped on death
        return 0;
    }

    public boolean m_7292_(MobEffectInstance instance) { // addEffect
        MobEffectInstance old = effects.get(instance.m_19544_());
        // A lower-amplifier effect is refused even if it lasts longer; Minecraft keeps it as a
        // hidden follow-up through update.
        if (old != null && (old.m_19564_() > instance.m_19564_()
                || old.m_19564_() == instance.m_19564_() && old.m_19557_() >= instance.m_19557_())) return false;
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, null));
        effects.put(instance.m_19544_(), instance);
        return true;
    }

    public boolean m_21023_(MobEffect effect) { // hasEffect
        return effects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) { // getEffect
        return effects.get(effect);
    }

    public boolean m_21195_(MobEffect effect) { // removeEffect
        // No cancellable MobEffectEvent.Remove is posted, unlike Forge.
        return effects.remove(effect) != null;
    }

    public boolean m_21219_() { // removeAllEffects
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> m_21220_() { // getActiveEffects
        return effects.values();
    }

    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21205_() { // getMainHandItem
        return m_6844_(EquipmentSlot.MAINHAND);
    }
}
