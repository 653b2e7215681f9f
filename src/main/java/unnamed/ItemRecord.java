package unnamed;

public class ItemRecord {

	/**
	 * Short name/ title of the item.
	 */
	public String title;
	
	/**
	 * A few lines of description 
	 */
	public String description;
	
	/**
	 * Kind of the item.
	 */
	public byte kind;
	
	public byte level;
	
	public TripleRecord attachment;
	
	public byte priority;
	
	public GeoPoint geoLocation;
	
	public boolean enabled;
	public boolean visible;
}
