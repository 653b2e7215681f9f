/*
 * Turns touch input into key presses and routes numeric commands through the shared request
 * registry and navigator. A press records the start point, a drag past 15 pixels sends a direction
 * key, and a release that was not a drag sends a soft key or key 8. handleCommand either changes
 * the navigator stack or passes the command to the top screen's onCommand. Errors are logged, the
 * stack is unwound to its mark if one is set, and subclasses display them through showError.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvasScreen extends StackCanvas {
	RequestRegistry commandManager = null;
	StackableScreen commandSet = null;
	Navigator navigator = null;
	
	int pointerX = 0;
	int pointerY = 0;
	/**
	 * Set by pointerDragged and cleared by pointerPressed; while it is true pointerReleased sends
	 * nothing, so a drag never also counts as a tap.
	 */
	boolean dragged = false;

	public BaseCanvasScreen(MIDlet midlet) {
		super(midlet);

		commandManager = RequestRegistry.getInstance();
		navigator = Navigator.getInstance();
	}
	
	
	
	
    protected void pointerPressed( int x, int y ) {
    	dragged = false;

    	pointerX = x;
    	pointerY = y;
    }

    protected void pointerReleased( int x, int y ) {
    	if (!dragged ) {
    		// The bottom 30 pixels form two soft-key zones split at the middle; on a
    		// 240-pixel-wide canvas a release at x 119 sends the left soft key and one at x 120
    		// the right.
    		if (y > this.getHeight() - 30) {
            	if (x < (this.getWidth() / 2)) {

                    // Bottom-left of screen - do left.
            		keyPressed( DeviceProfile.keyLeftSoft );

            	} else {
            		keyPressed( DeviceProfile.keyRightSoft );
            	}
            } else {
	    		keyPressed( 8 );
            }
    		// autoRepaint is inherited; serviceRepaints makes the queued paint finish before this
    		// handler returns.
    		if (autoRepaint) {
    			repaint();
	    		serviceRepaints();
			}
    	}
    }

    protected void pointerDragged( int x, int y ) {
    	int xAmount = 0;
    	int yAmount = 0;

    	boolean right = true;
    	// Distances are measured from the press point, not from the last drag event, so once past
    	// 15 pixels every further drag event sends the key again.
    	if (x > pointerX) {
    		xAmount =  x - pointerX;
    	} else {
    		right = false;
    		xAmount =  pointerX - x;
    	}

    	boolean down = true;
    	if (y > pointerY) {
    		yAmount = y - pointerY;
    	} else {
    		down = false;
    		yAmount = pointerY - y;
    	}

    	// Example: a press at (100,100) dragged to (80,110) gives xAmount 20 and yAmount 10,
    	// moving left, so key 2 is sent.
    	if (xAmount > 15 || yAmount > 15) {

    		// Horizontal moves choose 2 (left) or 5 (right) by horizontal direction; when both
    		// amounts are equal no key is sent, but the gesture is still marked as a drag.
    		if (xAmount > yAmount && !right) {

    			keyPressed( 2 );

    		} else if (xAmount > yAmount  && right) {

    			keyPressed( 5 );

    		} else if (yAmount > xAmount  && down) {

    			keyPressed( 6 );

    		} else if (yAmount > xAmount  && !down) {

    			keyPressed( 1 );
    		}
    		dragged = true;

    	}

    }



    /**
     * Modal entries change the stack by kind, entries with an owner go to the top screen through
     * notifyTop, and entries at position 0 pop by their target; anything else, unknown commands
     * included, reaches the top screen's onCommand.
     */
    public void handleCommand(int com) {

    	Log.log("com: " + com);

    	RegistryEntry csr = commandManager.getRequest(com);
    	Log.log("csr: " + csr);
    	
    	if (csr != null) {
    		Log.log("csr: not null");

    		if (csr.isModal()) {
    			Log.log("screen: not null");

    			// A kind outside 0 to 2 pushes nothing, yet updateTop still runs and the command
    			// never reaches onCommand.
    			switch (csr.kind) {
	    	    	case 0:
	    	    		navigator.pop(5);
			    		navigator.push(csr, this);
						break;
					case 1:
						navigator.push(csr, this);
						break;
	    			case 2:
			    		navigator.flushStack();
			    		navigator.push(csr, this);
			    		break;
	     		}
    			navigator.updateTop(this);
    			return;
    			
    		} else {
    			if (csr.owner != null) {
    				navigator.notifyTop(csr);
        			navigator.updateTop(this);
        			return;
    			} else {
    				Log.log("screen: null");

	    			// Only position 0 navigates; any other value falls through to onCommand.
	    			if (csr.position > -1) {
	    				if (csr.position == 0) {
	    			    	navigator.pop(csr.target);
							navigator.updateTop(this);
							return;
	    				}
	            	}
    			}
    		}
    	}
    	//fall-through - was not a screen command, do default
    	navigator.getTop().getScreen().onCommand(com);

    }

    /**
     * Logs the exception and shows it as an error.
     */
    public final void handleException(Exception exception) {
    	exception.printStackTrace();
    	reportError(exception, null, (byte) 0);
    }

	private void reportError(Exception exception, String message, byte code) {
		if (exception != null) {
			Log.log("Exception: " + exception.getClass().getName() + " / " + (exception.getMessage() == null ? "no message" : exception.getMessage()));
		} else {
			Log.log(message + " / code: " + code);
		}

    	if (Navigator.getInstance().isMarked()) {
	    	Navigator.getInstance().popToMark(this);
    	}

    	// Exceptions are shown as class name and message, with "no message" when getMessage
    	// returns null; otherwise the message is passed on as given, null included.
    	if (exception != null) {
        	showError("Exception: " + exception.getClass().getName() + " / " + (exception.getMessage() == null ? "no message" : exception.getMessage()), code);
    	} else {
    		if (message != null) {
    			showError(message, code);
    		} else {
    			showError(null, code);
    		}
    	}
	}

	/**
	 * Shows an error message with its code.
	 */
	protected abstract void showError(String errorMessage, byte flag);
}
