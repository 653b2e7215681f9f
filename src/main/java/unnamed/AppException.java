/*
 * Checked exception with only the implicit no-argument constructor and no added state.
 */
package unnamed;

public class AppException extends Exception {

}
