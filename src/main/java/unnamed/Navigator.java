/*
 * A singleton screen stack. Each entry on a shared Vector carries a screen, and a reference count
 * per screen decides when the screen first gets its data and when it is finished. push pauses the
 * old top, pop finishes a screen only on its last reference, and updateTop shows the new top's
 * menu, tells the screen it is on top and notifies listeners. pushScreen and pushWithData register
 * a request with RequestRegistry, fetch the entry it creates, then push it and call updateTop. An
 * empty stack also clears RequestRegistry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Navigator {

	/**
	 * Static, but created by the constructor, so it stays null until getInstance has been called
	 * once.
	 */
	static Vector stack = null;

    /**
     * key: StackableScreen key
     * value: reference count for that key
     */
    static Hashtable refCounts = null;

    private  static Navigator instance = null;

    private int markDepth = -1;
	private int serial = 0;

    public boolean inContext;

    /**
     * Created on the first addListener. notifyListeners does nothing until then.
     */
    Vector  listeners;

    public void addListener(StackListener listener) {
        if (listeners == null)
            listeners = new Vector();
        listeners.addElement(listener);
    }

    private void notifyListeners() {
        if (listeners == null) return;
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            ((StackListener)listeners.elementAt(i)).onStackChanged();
        }
	}

    /**
     * The returned array is a new copy, so later pushes and pops do not change it.
     */
    public Object[] getStackSnapshot() {
        Object[] snapshot = new Object[stack.size()];
        stack.copyInto(snapshot);
        return snapshot;
    }

	 public static Navigator getInstance()
	    {
	        if (instance == null)
	            instance = new Navigator();
	        return instance;
	    }

    static boolean initialized = false;

    private Navigator() {
        stack = new Vector();
        refCounts = new Hashtable();
    }
    
    ContextMonitor handler = null;

    /** Keeps a started ContextMonitor logging; nothing starts one. */
    static boolean running = false;

    public void push(RegistryEntry entry, BaseCanvasScreen caller) {
        Log.log("PUSH CONTEXT STACK");
        try {
            // The current top is paused before the new entry goes on. An exception here is passed
            // to the caller's handler, and the push still goes ahead.
            RegistryEntry top = getTop();
            if (top != null) {
                top.getScreen().onStackPop(); // pause the current top screen
            }
        }
        catch (Exception e) {
            caller.handleException(e);
        }
        
        inContext = true;
        stack.addElement(entry);

        StackableScreen key = entry.getScreen();
        // Reference counting lets the same screen sit in the stack more than once. Only its first
        // occurrence receives onKeyData with the entry's kind and payload.
        if (!refCounts.containsKey(key)) // if it does not exist yet...
        {
            try { // first reference: hand the entry's command and data to the screen
            	key.onKeyData(entry.kind, entry.payload);
            }
            catch (Exception e) {
                caller.handleException(e);
            }
            // The count starts at 1 even if onKeyData threw, so a later pop still decrements or
            // removes it.
            refCounts.put(key, new Integer(1));
        }
        else // ... increase reference count
            refCounts.put(key, new Integer(((Integer) refCounts.get(key)).intValue() + 1));
    }

    public void pop(int depth) {
        Log.log("POP CONTEXT STACK");
        inContext = false;
        // An empty stack makes elementAt throw, so callers must only pop when size() is above 0.
        RegistryEntry entry = (RegistryEntry) (stack.elementAt(stack.size() - 1));
        StackableScreen key = entry.getScreen();
        Integer count = (Integer) refCounts.get(key);
        // A missing count is treated as the last reference, so the screen is still finished.
        if (count != null && count.intValue() != 1) // decrease reference count
            refCounts.put(key, new Integer(count.intValue() - 1));
        else {
            // last reference: finish the screen
            refCounts.remove(key);
            // The depth goes to the screen's onKey. popToMark passes 0 and the tab bar passes 1.
            key.onKey(depth);
        }
        // The entry is removed only after onKey has run, so during that call it is still the top.
        stack.removeElementAt(stack.size() - 1); // pop stack
        
        // Once the stack is empty, RequestRegistry is cleared too.
        if (stack.size() == 0)
            RequestRegistry.getInstance().clear();
        // Dropping below the mark clears it, and isMarked becomes false.
        if (stack.size() < markDepth)
            markDepth = -1;
    }

    public void notifyTop(RegistryEntry entry) { // pass the entry's data to the top screen
        // Uses the current top entry, not the given one. Only the given entry's payload is passed
        // on, with kind 3.
        RegistryEntry ent = (RegistryEntry) stack.elementAt(stack.size() - 1);
		ent.getScreen().onKeyData(3, entry.payload);
    }

    public void flushStack() {
        Log.log("FLUSHING CONTEXT STACK");
        refCounts.clear();
        // Every entry, duplicates included, gets onKey(4) from bottom to top. The counts were
        // already cleared and are not consulted.
        for (int i = 0; i < stack.size(); i++)
        {
            RegistryEntry entry = (RegistryEntry) (stack.elementAt(i));
            entry.getScreen().onKey(4);
        }
        RequestRegistry.getInstance().clear();
        stack.removeAllElements();
    }

    public void updateTop(BaseCanvasScreen caller) {
        // Does nothing on an empty stack, and listeners are not notified in that case. The cast
        // below needs the caller to be a StackCanvas.
        if (stack.size() > 0) {
            RegistryEntry entry = (RegistryEntry) (stack.elementAt(stack.size() - 1));
            ((StackCanvas)caller).showScene(entry.getScreen().getMenu());
            // onTopOfStack runs after the scene is shown. Listeners are notified even if it threw.
            try { // the screen is now on top of the stack
            	entry.getScreen().onTopOfStack();
            	
            }
            catch (Exception e) {
                caller.handleException(e);
            }
            notifyListeners();
        }
    }

    public RegistryEntry getTop() {
        if (stack.size() > 0)
            return (RegistryEntry) (stack.elementAt(stack.size() - 1));
        return null;
    }

    public void pushWithData(StackableScreen screen, Object data, int cmdType, BaseCanvasScreen caller) {
        // register returns a key, which is then used to fetch the entry it created.
        int key = RequestRegistry.getInstance().register(screen, data, cmdType);
        RegistryEntry entry = RequestRegistry.getInstance().getRequest(key);
        getInstance().push(entry,caller);
        getInstance().updateTop(caller);       
    }

    public void pushScreen(StackableScreen screen, int cmdType, BaseCanvasScreen caller) {
		int key = RequestRegistry.getInstance().register(screen, null, cmdType);
        RegistryEntry entry = RequestRegistry.getInstance().getRequest(key);
        getInstance().push(entry,caller);
        getInstance().updateTop(caller);
    }
	
	public boolean isMarked() {
		return (markDepth > -1);
	}
	
	public void popToMark(BaseCanvasScreen canvas) {
		// Pops with depth 0 until the stack size equals markDepth, then shows the new top; with no
		// mark set (-1) nothing is popped.
		while (isMarked() && stack.size() > markDepth)
			pop(0);
		updateTop(canvas);
	}
	
	public int size() {
		return stack.size();
	}
}
