package unnamed;

public class Token {

	public int start, end, line;
	// reference to the string text
	public String text;
	public int type, flags, depth;
	
	/**
	 * magicKey and magicLock start at different values, -1 and -2.
	 */
	int magicKey = -1;
	int magicLock = -2;
	String spell = null;
	public int index;
	
	// a function for displaying the token when it's printed
	public String toString() {
		return "<TOKEN \"" + text + "\" type=" + type + " spell=" + spell +
			" magickey=" + magicKey + " magiclock=" + magicLock + ">";
	}
}
