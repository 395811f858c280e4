// Stand-in for the host's object helpers.
package com.cydevia.core.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new IllegalStateException("Unexpected null value");
        }
        return value;
    }

    public static boolean emptyString(String s) {
        return s == null || s.isEmpty();
    }

    /** True when both are null or equal. */
    public static boolean equalsWithNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Sets the static field of the class, whatever its visibility; failures are thrown as IllegalStateException. */
    public static void setStaticFieldValue(Class<?> cls, String fieldName, Object value) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot set " + cls.getName() + "." + fieldName, e);
        }
    }

    /** The object's hash code, 0 for null. */
    public static int hashCodeWithNull(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    /** The value; throws IllegalArgumentException naming the argument when it is null. */
    public static <T> T notNullArgument(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument '" + name + "' must not be null");
        }
        return value;
    }

    /** Whether the field carries the annotation. */
    public static boolean fieldHasAnnotation(java.lang.reflect.Field field, Class<? extends java.lang.annotation.Annotation> annotationClass) {
        return field.isAnnotationPresent(annotationClass);
    }
}
