/*
 * Static helpers for a cache whose table holds WeakReferences, plus an array that keeps strong
 * references to recently used values. get returns a live cached value, or loads and stores a new
 * one; either way the value is appended to the array, shifting out the oldest.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class WeakCache {


	private static void shiftIntoArray( Object key, Hashtable objects, Object[] cache ) {
		for ( int i = 0; i < cache.length - 1; ++i ) {
			cache[ i ] = cache[ i + 1 ];
		}
		// The value is re-read from the table, so the array can hold the same value several times
		// when one key is fetched repeatedly.
		cache[ cache.length - 1 ] = ( ( WeakReference ) objects.get( key ) ).get();
	}


	public static Object get( LookupCache loader, Object key, Hashtable objects, Object[] cache ) throws ContextException {
		Object value;
		if ( objects.containsKey( key ) ) {
			value = ( ( WeakReference ) objects.get( key ) ).get();
			if ( value != null ) {
				shiftIntoArray( key, objects, cache );
				return value;
			}
		}
		value = loader.loadValue( key );
		objects.put( key, new WeakReference( value ) );
		shiftIntoArray( key, objects, cache );
		return value;
	}


	public static Object peek( Object key, Hashtable objects ) {
		// An absent key throws NullPointerException, and a collected value gives null.
		return ( ( WeakReference ) objects.get( key ) ).get();
	}
}
