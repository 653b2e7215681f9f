package unnamed;

public class ListItem {

		Object value;
		int iconId;
		AppFont font;
		public String toString(){
			// The value is never null, because the constructors set it.
			return value.toString();
		}
		
		/**
		 * Only integers and strings are acceptable data types at the moment.
		 */
		public ListItem(Object val){
			if (val instanceof String || val instanceof Integer){
				value = val;
				font = AppFont.SMALL_PLAIN;
			} else {
				// Any other type is rejected at once, not when the item is drawn.
				throw new IllegalArgumentException("Only Integers (for icons) and Strings are accepted at the moment.");
			}
			
		}
		
		/**
		 * This constructor takes only a String, so it needs no type check.
		 */
		public ListItem(String val, AppFont newFont) {
			value = val;
			font = newFont;
		}
		
	}
