// Stand-in for NeoForge's IEventBus: a registered class's static @SubscribeEvent methods receive the events
// whose type matches their parameter.
package net.neoforged.bus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class IEventBus {
    private final List<Method> handlers = new ArrayList<>();

    public void register(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(method);
            }
        }
    }

    /**
     * Handlers run in registration order here, without the priorities and cancellation the real
     * bus applies.
     */
    public <T extends Event> T post(T event) {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (InvocationTargetException error) {
                    throw new IllegalStateException("Event handler " + handler + " failed", error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
        return event;
    }
}
