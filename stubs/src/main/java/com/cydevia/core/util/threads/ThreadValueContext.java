// Stand-in for the host's values bound to the current thread while a context is open (contexts nest; closing one
// brings back the value of the one around it).
package com.cydevia.core.util.threads;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ThreadValueContext<T> implements AutoCloseable {

    private static final ThreadLocal<Map<Class<?>, LinkedList<Object>>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** Opens the context: its value is what getContextValue answers for the context's class until it is closed. */
    public ThreadValueContext(T value) {
        VALUES.get().computeIfAbsent(getClass(), k -> new LinkedList<Object>()).push(value);
    }

    /** The value of the innermost open context of the class in the current thread; null where none is open. */
    public static Object getContextValue(Class<?> contextClass) {
        LinkedList<Object> values = VALUES.get().get(contextClass);
        return values == null || values.isEmpty() ? null : values.peek();
    }

    @Override
    public void close() {
        LinkedList<Object> values = VALUES.get().get(getClass());
        if (values != null && !values.isEmpty()) {
            values.pop();
        }
    }
}
