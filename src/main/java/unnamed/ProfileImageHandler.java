/*
 * Callback that takes the first object in element 1 of a result Vector as a profile image and
 * passes its data to the owner with false; errors are only logged.
 */
package unnamed;

import java.util.Vector;

class ProfileImageHandler
        implements ResultListener {
    private final MessengerService owner;

    private ProfileImageHandler(MessengerService owner) {
        this.owner = owner;
    }

    public void onResult(Object result) {
        Vector results = (Vector) result;
        StreamableObject[] objects =
                (StreamableObject[]) results.elementAt(1);
        ProfileImage imageRecord =
                (ProfileImage) objects[0];
        owner.setProfileImage(imageRecord.data, false);
    }

    public void onError(byte code, String message) {
        Log.log("Error received in com.hotxt.hmp.Service.ProfileImageHandler " + message);
    }

    /**
     * The extra argument is unused; this constructor only delegates.
     */
    ProfileImageHandler(MessengerService owner, CallbackWrapper ignored) {
        this(owner);
    }
}
