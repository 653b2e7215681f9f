package unnamed;

import java.util.Hashtable;

/**
 * A lookup cache computes a value for a key and, where weak references are
 * supported, caches the result so it can be returned again later.
 */

public abstract class LookupCache {
    /** hashtable reference used to store lookups */
    private Hashtable cache = new Hashtable();

    /** pool used in WeakCache */
    private Object[] pool = new Object[3];


    /**
     * Subclasses implement this method to act as primitive for creating values
     * corresponding to a provided key.
     *
     * @param key a key value provided to the cache
     * @return an object representing the argument provided
     * @throws ContextException if an error occurs obtaining the value from
     *                          underlying context
     */
    abstract Object loadValue (Object key) throws ContextException;


    /**
     * Resolves a key, generating its value and performing caching, if
     * supported.
     *
     * @param key the key whose value is to be looked up or resolved
     * @return the value corresponding to the key provided
     * @throws ContextException if an error occurs loading the value from
     *                          underlying context
     */
    private Object resolve (Object key) throws ContextException {
        // Without weak references nothing is cached and every lookup reloads the value.
        if (!DeviceProfile.hasWeakReferences)
            return loadValue(key);

        return WeakCache.get(this, key, cache, pool);
    }

    /**
     * Clears the internally maintained pool used by WeakCache operations.
     */
    public void clearPool () {
        // Empties the shared pool in place, keeping its length of 3.
        for (int i=0; i<pool.length; i++)
            pool[i] = null;
    }


    /**
     * Looks up a previously (or newly) created instance of the object
     * corresponding to the key specified.
     *
     * @param key generating value for the key provided
     * @return the result corresponding to the key provided
     * @throws ContextException if an error occurs while attempting to generate
     *                          the value
     */
    public Object get (Object key) throws ContextException {
        Object value;

        // check if the key exists
        if (cache.containsKey(key))
            // try to resolve the result (returning immediately if successful)
            if ((value = WeakCache.peek(key, cache)) != null)
                return value;

        // if we miss, resolve the value
        return resolve(key);
    }
}
