/*
 * Holds two object keys, a selection flag and its owning MessengerService.
 */
package unnamed;

class ContactPair {
    ContactPair(MessengerService owner) {
        this.owner = owner;
    }
    public ObjectKey first;
    public ObjectKey second;
    public boolean selected;
    private final MessengerService owner;
}
