// Stand-in for Forge's EventBus (written for this project).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type; // null for a lambda added without its class
        final Consumer<Event> call;
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.call = call;
        }
    }

    private volatile List<Listener> listeners = List.of();

    private synchronized void add(Listener listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparingInt(l -> l.priority.ordinal()));
        listeners = List.copyOf(next);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                    throw new IllegalArgumentException("Bad @SubscribeEvent method " + method);
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(sub.priority(), sub.receiveCanceled(), method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(receiver, event);
                    } catch (InvocationTargetException e) {
                        throw sneaky(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
            if (statics) break;
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneaky(Throwable t) throws X {
        throw (X) t;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge reads the lambda's event type when the listener is added; here the type stays
        // null, so post calls the lambda with each new event class and keeps it only if no cast
        // fails in its own frame.
        addListener(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, type, event -> ((Consumer<Event>) consumer).accept(event)));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
            } else if (!l.rejected.contains(event.getClass())) {
                tryUntyped(l, event);
            }
        }
        return event.isCanceled();
    }

    // A lambda's event class is not visible by reflection: call it and treat a cast failure
    // raised by the lambda itself (its frame is hidden, so ours is on top) as "not this type".
    private void tryUntyped(Listener l, Event event) {
        try {
            l.call.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            boolean fromLambda = trace.length > 0 && trace[0].getClassName().equals(EventBus.class.getName())
                    && String.valueOf(e.getMessage()).startsWith("class " + event.getClass().getName() + " cannot be cast");
            if (!fromLambda) throw e;
            l.rejected.add(event.getClass());
        }
    }
}
