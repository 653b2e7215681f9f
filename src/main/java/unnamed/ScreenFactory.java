/*
 * Creates screens through the cached factory when weak references exist, otherwise through the
 * direct factory.
 */
package unnamed;

public class ScreenFactory {
    public static Screen createScreen(int type) {
        if (DeviceProfile.hasWeakReferences) {
            return CachedScreenFactory.createScreen(type);
        }
        return DirectScreenFactory.createScreen(type);
    }
}
