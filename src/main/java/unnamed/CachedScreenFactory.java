/*
 * Turns a numeric screen id into a Screen instance. Each id is tied to one fixed class name,
 * loaded with Class.forName the first time that id is asked for and kept in its own static field.
 * Later calls for the same id reuse the stored Class and skip the lookup. ScreenCache.createScreen
 * then builds the instance from that Class. Unknown ids throw IllegalArgumentException, and a
 * missing class surfaces as NoClassDefFoundError.
 */
package unnamed;

/**
 * CachedScreenFactory creates screens by their numeric reference, loading and
 * caching the screen classes by name.
 */
public class CachedScreenFactory extends ScreenFactory {
    /**
     * Each field caches one loaded Class and stays null until its id is first requested. The
     * fields are plain statics with no synchronization, so two threads may both load the same
     * class before either stores it.
     */
    static Class class0;
    static Class class1;
    static Class class2;
    static Class class3;
    static Class class4;
    static Class class5;
    static Class class6;
    static Class class7;
    static Class class8;
    static Class class9;
    static Class class10;
    static Class class11;
    static Class class12;
    static Class class13;
    static Class class14;
    static Class class15;
    static Class class16;
    static Class class17;
    static Class class18;
    static Class class19;
    static Class class20;
    static Class class21;
    static Class class22;
    static Class class23;
    static Class class24;
    static Class class25;
    static Class class26;
    static Class class27;
    static Class class28;
    static Class class29;
    static Class class30;
    static Class class31;
    static Class class32;
    static Class class33;
    static Class class34;
    static Class class35;
    static Class class36;
    static Class class37;
    static Class class38;
    static Class class39;
    static Class class40;
    static Class class41;

    /**
     * Screen ids 23, 38 and 42 have no case and throw like any other unknown id. From id 24 on,
     * the cache field number is one lower than the id, so id 33 loads OnlineContactsScreen into class32.
     */
    public static Screen createScreen(int id) {
        // Every case assigns classRef and the default throws, so classRef is always set when the
        // switch ends.
        Class classRef;
        switch (id) {
        case 0:
            // For example, the first call with id 0 finds class0 null and loads the class. The
            // chained assignment both fills the field and sets the local, so a second call returns
            // at the null check without loading again.
            classRef = class0;
            if (classRef == null) classRef = class0 = loadClass("unnamed.AddBuddyScreen");
            break;
        case 1:
            classRef = class1;
            if (classRef == null) classRef = class1 = loadClass("unnamed.AddContactsScreen");
            break;
        case 2:
            classRef = class2;
            if (classRef == null) classRef = class2 = loadClass("unnamed.AllContactsScreen");
            break;
        case 3:
            classRef = class3;
            if (classRef == null) classRef = class3 = loadClass("unnamed.AccountEditScreen");
            break;
        case 4:
            classRef = class4;
            if (classRef == null) classRef = class4 = loadClass("unnamed.BuddiesScreen");
            break;
        case 5:
            classRef = class5;
            if (classRef == null) classRef = class5 = loadClass("unnamed.PhotoCaptureScreen");
            break;
        case 6:
            classRef = class6;
            if (classRef == null) classRef = class6 = loadClass("unnamed.ChatScreen");
            break;
        case 7:
            classRef = class7;
            if (classRef == null) classRef = class7 = loadClass("unnamed.ContactCardScreen");
            break;
        case 8:
            classRef = class8;
            if (classRef == null) classRef = class8 = loadClass("unnamed.ContactsHubScreen");
            break;
        case 9:
            classRef = class9;
            if (classRef == null) classRef = class9 = loadClass("unnamed.ContactGroupsScreen");
            break;
        case 10:
            classRef = class10;
            if (classRef == null) classRef = class10 = loadClass("unnamed.InboxScreen");
            break;
        case 11:
            classRef = class11;
            if (classRef == null) classRef = class11 = loadClass("unnamed.ContactEditScreen");
            break;
        case 12:
            classRef = class12;
            if (classRef == null) classRef = class12 = loadClass("unnamed.ProfileEditScreen");
            break;
        case 13:
            classRef = class13;
            if (classRef == null) classRef = class13 = loadClass("unnamed.FoldersScreen");
            break;
        case 14:
            classRef = class14;
            if (classRef == null) classRef = class14 = loadClass("unnamed.FriendsScreen");
            break;
        case 15:
            classRef = class15;
            if (classRef == null) classRef = class15 = loadClass("unnamed.GroupManageScreen");
            break;
        case 16:
            classRef = class16;
            if (classRef == null) classRef = class16 = loadClass("unnamed.GroupMembersScreen");
            break;
        case 17:
            classRef = class17;
            if (classRef == null) classRef = class17 = loadClass("unnamed.HelpScreen");
            break;
        case 18:
            classRef = class18;
            if (classRef == null) classRef = class18 = loadClass("unnamed.HomeScreen");
            break;
        case 19:
            classRef = class19;
            if (classRef == null) classRef = class19 = loadClass("unnamed.AccountsScreen");
            break;
        case 20:
            classRef = class20;
            if (classRef == null) classRef = class20 = loadClass("unnamed.AccountMenu");
            break;
        case 21:
            classRef = class21;
            if (classRef == null) classRef = class21 = loadClass("unnamed.ContactImportScreen");
            break;
        case 22:
            classRef = class22;
            if (classRef == null) classRef = class22 = loadClass("unnamed.ImSetupScreen");
            break;
        case 24:
            classRef = class23;
            if (classRef == null) classRef = class23 = loadClass("unnamed.InitialConnectionScreen");
            break;
        case 25:
            classRef = class24;
            if (classRef == null) classRef = class24 = loadClass("unnamed.ServicesScreen");
            break;
        case 26:
            classRef = class25;
            if (classRef == null) classRef = class25 = loadClass("unnamed.LoginScreen");
            break;
        case 27:
            classRef = class26;
            if (classRef == null) classRef = class26 = loadClass("unnamed.MessageCompose");
            break;
        case 28:
            classRef = class27;
            if (classRef == null) classRef = class27 = loadClass("unnamed.MessageDetailsScreen");
            break;
        case 29:
            classRef = class28;
            if (classRef == null) classRef = class28 = loadClass("unnamed.MessageListScreen");
            break;
        case 30:
            classRef = class29;
            if (classRef == null) classRef = class29 = loadClass("unnamed.MessageScreen");
            break;
        case 31:
            classRef = class30;
            if (classRef == null) classRef = class30 = loadClass("unnamed.MyDetailsScreen");
            break;
        case 32:
            classRef = class31;
            if (classRef == null) classRef = class31 = loadClass("unnamed.GroupNameScreen");
            break;
        case 33:
            classRef = class32;
            if (classRef == null) classRef = class32 = loadClass("unnamed.OnlineContactsScreen");
            break;
        case 34:
            classRef = class33;
            if (classRef == null) classRef = class33 = loadClass("unnamed.RecipientPickerScreen");
            break;
        case 35:
            classRef = class34;
            if (classRef == null) classRef = class34 = loadClass("unnamed.AddressPickerScreen");
            break;
        case 36:
            classRef = class35;
            if (classRef == null) classRef = class35 = loadClass("unnamed.SearchScreen");
            break;
        case 37:
            classRef = class36;
            if (classRef == null) classRef = class36 = loadClass("unnamed.SearchResultsScreen");
            break;
        // Because id 38 has no case, the gap here is two: id 39 uses class37 and id 41 uses
        // class39.
        case 39:
            classRef = class37;
            if (classRef == null) classRef = class37 = loadClass("unnamed.SettingsScreen");
            break;
        case 40:
            classRef = class38;
            if (classRef == null) classRef = class38 = loadClass("unnamed.HomeMenu");
            break;
        case 41:
            classRef = class39;
            if (classRef == null) classRef = class39 = loadClass("unnamed.SignupScreen");
            break;
        // Because id 42 has no case, the gap grows to three: id 43 uses class40 and id 44 uses
        // class41.
        case 43:
            classRef = class40;
            if (classRef == null) classRef = class40 = loadClass("unnamed.ImageViewScreen");
            break;
        case 44:
            classRef = class41;
            if (classRef == null) classRef = class41 = loadClass("unnamed.ProfileScreen");
            break;
        default:
            // Negative ids and any id above 44 also end here.
            throw new IllegalArgumentException("Invalid screen reference!  (" + id + ")");
        }

        // ScreenCache creates the screen from the cached Class.
        return (Screen) ScreenCache.createScreen(classRef);
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message. Being an
     * Error, it passes through callers' catch (Exception) blocks.
     */
    static Class loadClass (String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
