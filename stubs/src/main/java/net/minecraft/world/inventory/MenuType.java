// Stand-in for Minecraft's MenuType (written for this project).
package net.minecraft.world.inventory;

/**
 * Each type holds only an id string for toString. Minecraft's registered types also carry a menu
 * factory, which these lack.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>("minecraft:generic_9x1");
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>("minecraft:generic_9x2");
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("minecraft:generic_9x3");
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>("minecraft:generic_9x4");
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>("minecraft:generic_9x5");
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("minecraft:generic_9x6");
    public static final MenuType<DispenserMenu> f_39963_ = new MenuType<>("minecraft:generic_3x3");
    public static final MenuType<HopperMenu> f_39972_ = new MenuType<>("minecraft:hopper");
    public static final MenuType<ShulkerBoxMenu> f_39976_ = new MenuType<>("minecraft:shulker_box");

    private final String id;

    private MenuType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
