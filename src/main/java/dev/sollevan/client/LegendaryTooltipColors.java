/*
 * Copies four tooltip colors into the static setters of the Legendary Tooltips mod whenever that
 * mod is loaded. On the first call it looks up the four setters by name through a public lookup
 * and caches them in an `Access` record. Later calls only invoke the cached handles. If the mod is
 * missing, the lookup fails or an invocation throws, `access` stays null or is cleared, and every
 * later call returns early.
 */
package dev.sollevan.client;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraftforge.fml.ModList;

/** Resolves Legendary Tooltips' client color seam without reflecting on every popup frame. */
public final class LegendaryTooltipColors {
    /**
     * Set on the first call before any lookup is made and never reset, so the lookup is tried at
     * most once, even when it fails.
     */
    private static boolean resolved;
    /**
     * Null when the mod is absent, when the lookup failed, or after an invocation has thrown.
     */
    private static Access access;

    private LegendaryTooltipColors() {
    }

    public static void synchronize(int borderStart, int borderEnd, int backgroundStart, int backgroundEnd) {
        if (!resolved) {
            resolved = true;
            if (!ModList.get().isLoaded("legendarytooltips")) {
                return;
            }
            try {
                Class<?> decor = Class.forName("com.anthonyhilyard.legendarytooltips.tooltip.TooltipDecor");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                // The `(int)void` type has to match the call sites exactly, because `invokeExact`
                // below passes one `int` and ignores the result.
                MethodType setter = MethodType.methodType(void.class, int.class);
                access = new Access(
                        lookup.findStatic(decor, "setCurrentTooltipBorderStart", setter),
                        lookup.findStatic(decor, "setCurrentTooltipBorderEnd", setter),
                        lookup.findStatic(decor, "setCurrentTooltipBackgroundStart", setter),
                        lookup.findStatic(decor, "setCurrentTooltipBackgroundEnd", setter));
            } catch (ReflectiveOperationException | LinkageError error) {
                // `access` stays null after this, so this call and every later call stop at the
                // null check.
                LogUtils.getLogger().warn(
                        "Legendary Tooltips color integration is unavailable; ordinary tier borders remain enabled.",
                        error);
            }
        }
        if (access == null) {
            return;
        }
        try {
            // The four setters are called in a fixed order: border start, border end, background
            // start, background end.
            access.borderStart.invokeExact(borderStart);
            access.borderEnd.invokeExact(borderEnd);
            access.backgroundStart.invokeExact(backgroundStart);
            access.backgroundEnd.invokeExact(backgroundEnd);
        } catch (Throwable error) {
            // VM errors and `ThreadDeath` are rethrown. Any other failure disables the
            // integration.
            if (error instanceof VirtualMachineError fatal) {
                throw fatal;
            }
            if (error instanceof ThreadDeath threadDeath) {
                throw threadDeath;
            }
            // Setters that already ran in this call keep the values they set. Only the later calls
            // are skipped.
            access = null;
            LogUtils.getLogger().warn(
                    "Legendary Tooltips color synchronization failed; ordinary tier borders remain enabled.",
                    error);
        }
    }

    /**
     * Holds the four resolved setters so that a single null check covers all of them.
     */
    private record Access(
            MethodHandle borderStart,
            MethodHandle borderEnd,
            MethodHandle backgroundStart,
            MethodHandle backgroundEnd) {
    }
}
