package unnamed;

/**
 * Base class for screens kept on the screen stack.
 */
public abstract class StackableScreen {


  /**
   * Processes keyboard input w/o data.
   */
  public abstract void onKey(int code);

  /**
   * Processes keyboard input with data.
   */
  public abstract void onKeyData(int code, Object data);

  /**
   * Returns the softkey menu.
   */
  public abstract LockableList getMenu();
  
  
  /**
   * Hook for command events.
   */
  public abstract void onCommand(int cmdType);

  /**
   * Called when this screen is on top of the stack.
   */
  public void onTopOfStack() {
    // The default hook only logs, and subclasses may override it.
    Log.log(new StringBuffer().append(getClass().getName()).append(" on top of stack").toString());
  }
  
  /**
   * Called when this screen is no longer top of stack.
   */
  public void onStackPop() {
    // The default hook only logs. The screen may still be on the stack below a new top.
    Log.log(new StringBuffer().append(getClass().getName()).append(" no longer top of stack").toString());
  }
  
  /**
   * Called when Stackable is hidden.
   */
  public void onHide() {
  }

}
