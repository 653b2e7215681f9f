/*
 * Shows a contact's details and up to three check boxes whose state is stored as AddressFlags in a
 * table shared with the caller and keyed by the contact's key. onBuild receives {contact, table}
 * as data and pre-sets the boxes from any stored flags. Done writes the box states back into the
 * table before popping the screen, while Cancel pops without touching it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class AddressPickerScreen extends Screen implements ButtonLabels {
	private ContactEntry contact;
	private AddressFlags flags;
	private Hashtable recordsByContact;

	private CheckBoxItem statusItem;
	private CheckBoxItem replyItem;
	private CheckBoxItem methodItem;


	protected void onDispose( int argument ) {
		contact = null;
		flags = null;
		recordsByContact = null;
		methodItem = null;
		replyItem = null;
		statusItem = null;
	}


	public int getMode() {
		return 0;
	}


	public String getTitle() {
		return contact == null ? "" : contact.getDisplayName();
	}


	protected void onBuild( int mode, Object data ) {
		Object[] parts = ( Object[] ) data;
		contact = ( ContactEntry ) parts[0];
		recordsByContact = ( Hashtable ) parts[1];
		// flags is null when the table has no entry for this contact; the Done command then
		// creates one.
		flags = ( AddressFlags ) recordsByContact.get( contact.key );
		Vector items = new Vector( 5 );
		// The first row is an icon chosen by presence: 14 when present, 15 otherwise.
		int statusIcon = App.messenger.isPresent( contact.key ) ? 14 : 15;
		items.addElement( new ListItem( new Integer( statusIcon ) ) );
		items.addElement( new ListItem( contact.getDisplayName(), AppFont.SMALL_BOLD ) );
		// Attribute strings 4 and 5 add rows only when non-empty, so the row list holds between
		// two and five items.
		if ( contact.attributes.getString( ( byte ) 4 ).length() > 0 ) {
			items.addElement( new ListItem( contact.attributes.getString( ( byte ) 4 ) ) );
		}
		if ( contact.attributes.getString( ( byte ) 5 ).length() > 0 ) {
			items.addElement( new ListItem( new Integer( 4 ) ) );
			items.addElement( new ListItem( contact.attributes.getString( ( byte ) 5 ) ) );
		}
		if ( items.size() > 0 ) {
			getContentArea().addItem( new RowList( items, true, true ) );
		}
		getContentArea().addItem( new Divider() );
		// A check box exists only if its attribute has a value, so any of the three fields may
		// stay null, and later code checks each one before use.
		if ( contact.attributes.hasValue( ( byte ) 1 ) ) {
			getContentArea().addItem( statusItem = new CheckBoxItem( 14, contact.getDisplayName() ) );
		}
		if ( contact.attributes.hasValue( ( byte ) 2 ) ) {
			getContentArea().addItem( replyItem = new CheckBoxItem( 6, contact.attributes.getString( ( byte ) 2 ) ) );
		}
		if ( contact.attributes.hasValue( ( byte ) 3 ) ) {
			getContentArea().addItem( methodItem = new CheckBoxItem( 5, contact.attributes.getString( ( byte ) 3 ) ) );
		}
		// Check boxes map to flag bits: status to 1, reply to 8, method to 4.
		if ( flags != null ) {
			if ( statusItem != null ) {
				statusItem.setChecked( flags.hasFlag( 1 ) );
			}
			if ( replyItem != null ) {
				replyItem.setChecked( flags.hasFlag( 8 ) );
			}
			if ( methodItem != null ) {
				methodItem.setChecked( flags.hasFlag( 4 ) );
			}
		}
		contentArea.setSmartScroll( false );
	}


	public void onCommand( int command ) {
		switch ( command ) {
		case 13:
			Navigator.getInstance().pop( 1 );
			Navigator.getInstance().updateTop( App.canvas );
			break;
		case 12:
			boolean flagsChanged = false;
			// A new AddressFlags is marked as changed so it is added to the table if any bit ends
			// up set.
			if ( flags == null ) {
				flags = new AddressFlags();
				flags.label = contact.getDisplayName();
				flagsChanged = true;
			}
			// toggle each flag whose stored state differs from its check box
			if ( ( statusItem != null && statusItem.isChecked() ) ^ flags.hasFlag( 1 ) ) {
				flags.toggle( 1 );
			}
			// For example, a checked box with bit 8 clear gives true XOR false, so bit 8 is
			// toggled on. A missing box counts as unchecked, so its bit is cleared.
			if ( ( replyItem != null && replyItem.isChecked() ) ^ flags.hasFlag( 8 ) ) {
				flags.toggle( 8 );
			}
			if ( ( methodItem != null && methodItem.isChecked() ) ^ flags.hasFlag( 4 ) ) {
				flags.toggle( 4 );
			}
			// With no bit left set the entry is removed rather than kept empty. An existing entry
			// was already changed in place, so only a new one needs a put.
			if ( !flags.hasFlag( 1 ) && !flags.hasFlag( 8 ) && !flags.hasFlag( 4 ) ) {
				recordsByContact.remove( contact.key );
			}
			else if ( flagsChanged ) {
				recordsByContact.put( contact.key, flags );
			}
			Navigator.getInstance().pop( 1 );
			Navigator.getInstance().updateTop( App.canvas );
			break;
		}
	}


	public int getLeftCommand() {
		return 13;
	}


	public String getLeftLabel() {
		return "Cancel";
	}


	public int getRightCommand() {
		return 12;
	}


	public String getRightLabel() {
		return "Done";
	}
}
