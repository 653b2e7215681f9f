/*
 * Hands out rising integer ids, starting at 1000, and maps each to an entry holding the requesting
 * screen, an optional payload and a command kind.
 */
package unnamed;

import java.util.Hashtable;

public class RequestRegistry {

	/**
	 * Static, and clear() leaves it alone, so ids are not reused while the class stays loaded.
	 */
	static int nextId = 1000;

	protected Hashtable requests;

	static RequestRegistry instance = null;

	private RequestRegistry() {
		this.requests = new Hashtable();
	}

	public static RequestRegistry getInstance() {

		if (instance == null) {
			instance = new RequestRegistry();
		}

		return instance;
	}

	public RegistryEntry getRequest(int id) {
		return (RegistryEntry) requests.get(new Integer(id));
	}

	public int register(StackableScreen ss, Object obj, int command) {

		RegistryEntry entry = new RegistryEntry();

		entry.owner = ss;
		entry.payload = obj;
		entry.kind = command;

		return store(entry);

	}

	public int register(StackableScreen ss, int command) {

		return register(ss, null, command);

	}

	private int store(RegistryEntry entry) {

		int id = nextId;

		nextId++;

		entry.id = id;

		requests.put(new Integer(id), entry);

		return id;
	}

	/**
	 * Drops every entry; later ids continue from nextId.
	 */
	public void clear() {
		this.requests = new Hashtable();
	}
}
