/* Stand-in Jira (stubs/): the event publisher. publish() calls, at once, each registered
   object's @EventListener methods whose one parameter takes the event. */
package jira.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

public class StandInEventPublisher implements EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener)
    {
        listeners.add(listener);
    }

    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }

    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (IllegalAccessException | InvocationTargetException e)
                    {
                        // A listener's exception ends this publish and reaches the caller, while
                        // Atlassian's publisher logs it and goes on to the other listeners.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
