/*
 * Keeps at most one object per class name and creates it on first request with the class's
 * no-argument constructor. Lookups use Class.getName as the key, and put files an object under its
 * runtime class. An object stored as a subclass is therefore not returned when its superclass is
 * requested. remove drops one name, while removeInstancesOf drops every stored object that is an
 * instance of the given type, subclasses included.
 */
package fi.solrato.mobiili.android.util.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SingletonContainer {
    private Map<String, Object> instances;

    public SingletonContainer() {
        this.instances = new HashMap<>();
    }

    /**
     * Any failure, such as a missing class or no usable no-argument constructor, yields null
     * instead of an exception.
     */
    private <T> T instantiate(String classname) {
        try {
            Class<?> cls = Class.forName(classname);
            return (T) cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public <T> T get(Class<T> objectClass) {
        String canonicalName = objectClass.getName();

        if (this.instances.containsKey(canonicalName)) {
            return (T) this.instances.get(canonicalName);
        }

        // A null result is not stored, so each later get tries to create the object again.
        T value = instantiate(canonicalName);

        if (value != null) {
            this.instances.put(canonicalName, value);
        }

        return value;
    }

    public <T> void remove(Class<T> objectClass) {
        String canonicalName = objectClass.getName();

        this.instances.remove(canonicalName);
    }

    public <T> void removeInstancesOf(Class<T> objectClass) {
        // Goes through the values iterator so entries can be removed during the loop.
        Iterator<Object> it = this.instances.values()
                .iterator();

        while (it.hasNext()) {
            if (objectClass.isInstance(it.next())) {
                it.remove();
            }
        }
    }

    public <T> void put(T obj) {
        Class<?> cls = obj.getClass();

        this.instances.put(cls.getName(), obj);
    }

    public interface SuperRunnable<T> {
    }
}
