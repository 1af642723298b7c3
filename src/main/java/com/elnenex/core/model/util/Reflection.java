package com.elnenex.core.model.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public final class Reflection {

    private Reflection() {
    }

    /**
     * Instantiate a new instance of given class.
     * 
     * @param <T> the class type
     * @param clazz the class to be instantiated
     * @return the new instance
     */
    public static <T> T newInstance(final Class<T> clazz) {
        try {
            T instance = null;
            // Uses the declared no-argument constructor, so private constructors work too.
            // Accessibility is restored in finally even if the constructor throws.
            final Constructor<T> constructor = clazz.getDeclaredConstructor();
            final boolean wasAccessible = constructor.isAccessible();
            try {
                setAccessibility(constructor, true);
                instance = constructor.newInstance();
            } catch (IllegalAccessException e) {
                // Not expected after setAccessible(true); with assertions off, null would be
                // returned.
                assert false;
            } finally {
                setAccessibility(constructor, wasAccessible);
            }
            return instance;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the value of an instance's field.
     * 
     * @param instance the instance the field belongs to
     * @param field the field
     * @return the value of the field
     */
    public static Object getFieldValue(final Object instance, final Field field) {
        return getFieldValue(instance, field, Object.class);
    }

    /**
     * Get the value of an instance's field.
     * 
     * @param instance the instance the field belongs to
     * @param fieldName the field name
     * @param fieldType the field type result class
     * @return the value of the field casted in the wanted type
     * @throws NoSuchFieldException if no field was found corresponding to given name
     */
    public static <T> T getFieldValue(final Object instance, final String fieldName,
            final Class<T> fieldType) throws NoSuchFieldException {
        // Searches from the runtime class of instance upward, so a subclass field hides a
        // same-named superclass field.
        return getFieldValue(instance, getField(fieldName, instance.getClass()), fieldType);

    }

    /**
     * Get the value of an instance's field.
     * 
     * @param instance the instance the field belongs to
     * @param field the field
     * @param fieldType the field type result class
     * @return the value of the field casted in the wanted type
     */
    public static <T> T getFieldValue(final Object instance, final Field field, final Class<T> fieldType) {
        T fieldValue = null;
        boolean wasAccessible = field.isAccessible();
        setAccessibility(field, true);
        try {
            // fieldType is not checked here; a mismatch surfaces only where the caller uses the
            // value as T.
            fieldValue = (T) field.get(instance);
        } catch (IllegalAccessException e) {
            assert false;
        }
        setAccessibility(field, wasAccessible);
        return fieldValue;
    }

    /**
     * Get a Field instance by its name in given Class.
     * 
     * @param fieldName the name of the field
     * @param clazz the Class holding the field
     * @return the field
     * @throws NoSuchFieldException if no field was found corresponding to given name
     */
    public static Field getField(final String fieldName, final Class<?> clazz)
            throws NoSuchFieldException {
        Field field = null;
        Class<?> currentClass = clazz;
        // Walks up through Object inclusive. Only when no class declares the field is an exception
        // thrown, carrying just the field name.
        while (currentClass != null) {
            try {
                field = currentClass.getDeclaredField(fieldName);
                break;
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }
        
        return field;
    }

    /**
     * Set the value of an instance's field.
     * 
     * @param instance the instance the field belongs to
     * @param fieldName the field name
     * @param fieldValue the value to be given to the field
     * @throws NoSuchFieldException if no field was found corresponding to given name
     */
    public static void setFieldValue(final Object instance, final String fieldName,
            final Object fieldValue) throws NoSuchFieldException {
        Field field = null;
        NoSuchFieldException noSuchFieldException = null;
        Class<?> clazz = instance.getClass();

        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                noSuchFieldException = e;
            }
            // Keeps the last failure, from the topmost class tried, to rethrow when no class
            // declares the field.
            clazz = clazz.getSuperclass();
        }

        if (field == null) {
            throw noSuchFieldException;
        }

        setFieldValue(instance, field, fieldValue);
    }

    /**
     * Set the value of an instance's field.
     * 
     * @param instance the instance the field belongs to
     * @param field the field
     * @param fieldValue the value to be given to the field
     */
    public static void setFieldValue(final Object instance, final Field field,
            final Object fieldValue) throws NoSuchFieldException {
        boolean wasAccessible = field.isAccessible();
        setAccessibility(field, true);
        try {
            field.set(instance, fieldValue);
        } catch (IllegalAccessException e) {
            assert false;
        }
        setAccessibility(field, wasAccessible);
    }
    
    public static Class<?> getInnerClass(final Class<?> enclosing, final String name) {
        for (Class<?> current : enclosing.getDeclaredClasses()) {
            // Matches simple names of classes declared directly in enclosing, not inherited ones;
            // returns null when none match.
            if (current.getSimpleName().equals(name)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Instantiate a new instance of given class.
     * 
     * @param <T> the class type
     * @param clazz the class to be instantiated
     * @return the new instance
     */
    public static <T> T newInstance(final Class<T> clazz,
            final Map<Object, Class<?>> constructorArgumentsToClass) {
        try {

            final Object[] constructorArguments = new Object[constructorArgumentsToClass.size()];
            final Class<?>[] constructorArgumentClasses = new Class<?>[constructorArgumentsToClass.size()];

            int index = 0;
            // Arguments are taken in map iteration order, so the map must iterate in constructor
            // parameter order, as a LinkedHashMap does. Argument values are keys, so two equal
            // arguments collapse into one entry.
            for (Map.Entry<Object, Class<?>> entry : constructorArgumentsToClass.entrySet()) {
                constructorArguments[index] = entry.getKey();
                constructorArgumentClasses[index++] = entry.getValue();
            }

            // getConstructor finds only public constructors whose parameter types equal the given
            // classes exactly.
            return clazz.getConstructor(constructorArgumentClasses).newInstance(
                    constructorArguments);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static <T> void setAccessibility(final AccessibleObject object,
            final boolean isAccessible) {
        // Runs with this class's own permissions when a security manager is installed.
        AccessController.doPrivileged(new PrivilegedAction<T>() {
            @Override
            public T run() {
                object.setAccessible(isAccessible);
                return null;
            }
        });
    }
    
    
    public static <ReturnType> ReturnType invokeMethod(final Object instance, final String methodName, final Class<ReturnType> returnClass, final Object... args) throws NoSuchMethodException, InvocationTargetException {
      final Class<?>[] parameterTypes = new Class[args.length];
      for (int i = 0; i < args.length; i++) {
          // Parameter types come from the runtime classes of args, so every arg must be non-null
          // and the method must declare exactly those types. An int or List parameter is not found
          // for an Integer or ArrayList argument.
          parameterTypes[i] = args[i].getClass();
      }
      // Only methods declared on the runtime class itself are found, not inherited ones.
      final Method method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
      final boolean wasAccessible = method.isAccessible();
      setAccessibility(method, true);
      Object result = null;
      try {
          result = method.invoke(instance, args);
      } catch (IllegalAccessException e) {
          assert false;
      } finally {
          setAccessibility(method, wasAccessible);
      }
      // Primitive results arrive boxed, so returnClass must be the wrapper class. A void method
      // yields null, which passes the cast.
      return returnClass.cast(result);
    }
}
