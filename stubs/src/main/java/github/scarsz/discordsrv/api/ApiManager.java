// Stand-in for DiscordSRV's API: keeps subscribed listeners and hands events to their @Subscribe methods.
package github.scarsz.discordsrv.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Calls each listener's public {@link Subscribe} methods whose single parameter accepts the
     * event. A failing listener is reported on stderr and the others still run.
     */
    public void callEvent(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    System.err.println("Listener " + listener.getClass().getName() + " failed on " + event.getClass().getSimpleName());
                    e.getCause().printStackTrace();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
