/*
 * Shows the IM accounts as a list with a popup menu of account actions, and turns each menu
 * command into a call on the shared contact list or a pushed screen. Most commands branch on
 * getSelectedAccount, which maps the focused row to an account record, or to null for the combined
 * row. Editing is asynchronous: onCommand stores the account in selectedAccount and requests its
 * transport, and onResult later opens the setup screen with both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class AccountMenu extends Screen implements ResultListener {
	private Vector menuItems;
	private AccountListModel menu;
	private ImAccount selectedAccount;
	private ChoiceMenu statusMenu;


	public int getMode() {
		return 54;
	}


	public String getTitle() {
		return "IM";
	}


	protected void onBuild( int argument, Object data ) {
		App.messenger.contactList.connectByIndex( 1 );
		getContentArea().setStore( menu = new AccountListModel(), 15 );
		menuItems = new Vector();
		// Each entry is {command, label, flag}. Sign in and Sign out share command 12, so
		// onCommand chooses between them from the selection and connection state, not from the
		// label.
		menuItems.addElement( new Object[]{ new Integer( 11 ), "Edit", new Integer( 2 ) } );
		menuItems.addElement( new Object[]{ new Integer( 12 ), "Sign in", new Integer( 4 ) } );
		menuItems.addElement( new Object[]{ new Integer( 12 ), "Sign out", new Integer( 32 ) } );
		menuItems.addElement( new Object[]{ new Integer( 13 ), "Delete", new Integer( 8 ) } );
		menuItems.addElement( new Object[]{ new Integer( 14 ), "Status", new Integer( 16 ) } );
		menuItems.addElement( MenuScreen.SEPARATOR );
		menuItems.addElement( new Object[]{ new Integer( 10 ), "Add account", MenuScreen.DEFAULT_FLAG } );
	}


	public void onTopOfStack() {
		super.onTopOfStack();
		// Reloading and resetting the popup each time the screen returns to the top keeps the list
		// current after edits, deletes or status changes made on other screens.
		getContentArea().reload();
		bottomBar.popup.setItems( menuItems );
	}


	private StoredTransport getSelectedAccount() {
		int n = menu.getRecordCount();
		if ( n == 0 ) {
			return null;
		}
		else {
			int index = getContentArea().getFocus();
			if ( n > 1 ) {
				// with several accounts the list starts with extra rows before the accounts
				if ( index == 0 ) {
					return null;
				}
				// Focus 2 maps to record 0, focus 3 to record 1, and so on.
				index -= 2;
			}
			return ( StoredTransport ) menu.getValue( index );
		}
	}


	public void onCommand( int command ) {
		ObjectKey request;
		switch ( command ) {
		case 11:
			// selectedAccount is kept because onResult needs it once the transport request
			// answers.
			selectedAccount = ( ImAccount ) getSelectedAccount().wrapped;
			request = App.messenger.requestTransport( this, ( byte ) 13, selectedAccount.key );
			bottomBar.requestInput( request );
			return;
		case 12:
			StoredTransport chosen = getSelectedAccount();
			if ( chosen != null ) {
				App.messenger.contactList.connectContact( ( ImAccount ) chosen.wrapped );
			}
			else {
				// A null choice means the combined row. If every account is connected they are all
				// disconnected; otherwise the pending ones are connected.
				if ( App.messenger.contactList.isAllConnected() ) {
					App.messenger.contactList.disconnectAll();
				}
				else {
					App.messenger.contactList.connectPending();
				}
			}
			onHide();
			return;
		case 13:
			// The 15 passed with the prompt is the same command code that the deletion case below
			// handles.
			MessengerMidlet.showConfirm( MessageFormat.formatPlaceholder( "Are you sure you want to delete %1?", 1, ( ( ImAccount )getSelectedAccount().wrapped ).getDisplayName(), 0 ), 15 );
			return;
		case 14:
			// The status menu is built once and reused. All its items send command 16, whose case
			// reads the cursor to tell them apart.
			if ( statusMenu == null ) {
				statusMenu = new ChoiceMenu( "Set IM Status:", 1 );
				statusMenu.addItem( "Available", 16 );
				statusMenu.addItem( "Busy", 16 );
				statusMenu.addItem( "Away", 16 );
				statusMenu.addItem( "Appear offline", 16 );
			}
			( ( StackCanvas ) App.canvas ).pushItem( statusMenu );
			return;
		case 15:
			ImAccount account = ( ImAccount ) getSelectedAccount().wrapped;
			String confirm = MessageFormat.formatPlaceholder( "%1 deleted. You can add it again at any time!", 1, account.getDisplayName(), 0 );
			try {
				App.messenger.contactList.removeContact( account );
			}
			catch ( Exception e ){
				MessengerMidlet.showInfo( "There was a problem deleting this account, please try again later." );
				return;
			}
			finally {
				// This runs on success and on failure, even after the catch returns, so in both
				// cases focus goes back to the first row and the screen hides.
				getContentArea().setFocus( 0 );
				onHide();
			}
			ChoiceMenu menu = new ChoiceMenu( confirm, 3 );
			( ( StackCanvas )App.canvas ).pushItem( menu );
			return;
		case 16:
			byte statusValue;
			// Cursor 0 gives state 3, 1 gives 4 and 2 gives 6. Any other cursor, such as Appear
			// offline at 3, gives 5.
			switch ( statusMenu.getCursor() ) {
			case 0:
				statusValue = 3;
				break;
			case 1:
				statusValue = 4;
				break;
			case 2:
				statusValue = 6;
				break;
			default:
				statusValue = 5;
				break;
			}
			StoredTransport chosenAccount = getSelectedAccount();
			if ( chosenAccount != null ) {
				ImAccount e = ( ImAccount ) chosenAccount.wrapped;
				App.messenger.contactList.setState( e, statusValue );
			}
			else {
				ImAccount e;
				// With no single account chosen, every stored transport whose typeCode is 1 gets
				// the state. The first exception ends the loop and shows a single message.
				int accounts = App.messenger.transports.getCount();
				try {
					for ( int i = 0; i < accounts; ++i ) {
						StoredTransport account2 = ( StoredTransport ) App.messenger.transports.getRecordAt( i );
						if ( account2.typeCode == 1 ) {
							e = ( ImAccount ) account2.wrapped;
							App.messenger.contactList.setState( e, statusValue );
						}
					}
				}
				catch ( Exception ex ) {
					MessengerMidlet.showInfo( "Could not set status at this time, please try later" );
				}
			}
			getContentArea().reload();
			return;
		}
		// Commands that did not return above reach this second switch, which handles only 10 by
		// opening the transport list with two byte parameters.
		Vector params;
		switch ( command ) {
		case 10:
			params = new Vector();
			params.addElement( new Byte( ( byte ) 1 ) );
			params.addElement( new Byte( ( byte ) 13 ) );
			Navigator.getInstance().pushWithData( new TransportsScreen( "add account" ), params, 1, App.canvas );
			break;
		}
	}


	public void onError( byte errorType, String errorMessage ) {
		bottomBar.endWait();
		// Clearing selectedAccount drops the account held for the pending edit.
		selectedAccount = null;
		MessengerMidlet.showInfo( "There was a problem, give it another try later." );
	}


	public void onResult( Object result ) {
		// Element 1 of the result vector holds the returned objects. The first is the transport
		// shown in the setup screen, which then gets the account saved by the edit command.
		StreamableObject[] parts = ( StreamableObject[] ) ( ( Vector ) result ).elementAt( 1 );
		ImTransport e = ( ImTransport ) parts[0];
		ImSetupScreen s = ( ImSetupScreen ) ScreenFactory.createScreen( 22 );
		Navigator.getInstance().pushWithData( s, e, 1, App.canvas );
		s.loadAccount( selectedAccount );
		bottomBar.endWait();
		( ( Canvas ) App.canvas ).repaint();
	}


	protected void onDispose( int argument ) {
		menuItems.removeAllElements();
		menuItems = null;
		menu = null;
		statusMenu = null;
	}
}
