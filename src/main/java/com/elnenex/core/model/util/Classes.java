package com.elnenex.core.model.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Utility methods for Classes/Reflection.
 */
public final class Classes {

    private Classes() {
    }
    
    /**
     * List the Fields of a Class and all Fields of his superclasses.
     * 
     * @param clazz the Class to list the Fields of
     * @return a List of all Fields of given Class and his superclasses
     */
    public static List<Field> listFields(final Class<? extends Object> clazz) {
        final List<Field> fields = Collections.asList(clazz.getDeclaredFields());
        // Walks up to but not including Object, so Object's own fields are never listed. Fields of
        // the given class come first, then those of each superclass in turn. Interfaces, Object and
        // primitive types have no superclass.
        for (Class<?> superclass = clazz.getSuperclass(); superclass != null && !superclass.equals(Object.class); superclass = superclass.getSuperclass()) {
            fields.addAll(Collections.asList(superclass.getDeclaredFields()));
        }
        return fields;
    }
    
    /**
     * Return the class of a parametrised type position.
     * 
     * @param clazz the class to check super classes
     * @param parametrisedTypeIndex the position of the parametrised type
     * @return the class of the parametrised type, null if not found
     */
    public static Class<?> getParametrisedTypeClass(final Class<?> clazz,
            final int parametrisedTypeIndex) {
        Class<?> currentClass = clazz;
        while (currentClass != null) {
            final Type type = currentClass.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                // Only the nearest parameterised superclass is used. For class A extends B<String,
                // Integer>, index 1 gives Integer; an index beyond the argument count throws
                // ArrayIndexOutOfBoundsException.
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[parametrisedTypeIndex];
            }
            // A non-parameterised superclass is a plain Class, or null above Object, which ends
            // the loop.
            currentClass = (Class<?>) type;
        }
        return null;
    }

    /**
     * Return the Class for given String
     * 
     * @param className the name of the Class to retrieve
     * @return the Class
     * @throws RuntimeException if no Class was found for given String
     */
    public static <SuperClassType> Class<? extends SuperClassType> forName(final String className, final Class<SuperClassType> superClass) {
        // superClass only fixes the static return type; the loaded class is not tested against it.
        return (Class<? extends SuperClassType>) forName(className);
    }

    public static Class<?> forName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
