/*
 * A lazily created singleton cache that builds screens from their Class objects. newScreen asks
 * the inherited lookup for a class. loadValue supplies a new instance through the class's
 * no-argument constructor. Any failure in newScreen is printed and yields null.
 */
package unnamed;

public class ScreenCache extends LookupCache {
	
	// A singleton class!
	private static ScreenCache instance = null;
	
	public StackableScreen newScreen(Class classRef) {
		StackableScreen t = null;
		try {
			// Just pass onto the LookupCache
			t = (StackableScreen)get(classRef);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}
	
	Object loadValue(Object key) throws ContextException {
		StackableScreen screen = null;
		
		try {
			screen = (StackableScreen) ((Class)key).newInstance();
		} catch (InstantiationException e) {
			// Both reflection failures are wrapped in a ContextException that names the class and
			// says a public no-argument constructor is required.
			throw new ContextException("Failed to instantiate screen from ref: " + key+".  Ensure your screen has a constructor with no parameters!", e);
		} catch (IllegalAccessException e) {
			throw new ContextException("Failed to access screen from ref: " + key+".  Ensure your screen has a constructor with no parameters!", e);
		}	
			
		return screen;		
	}
	
	public static ScreenCache getInstance() {
		if (instance == null) 
			instance = new ScreenCache();
		return instance;
	}
	public static StackableScreen createScreen(Class c) {
		return getInstance().newScreen(c);
	}
	
}
