/*
 * Builds a new screen for an integer reference through one switch, so every call returns a fresh
 * instance and nothing is cached. Numbers 23, 38 and 42 have no case and, like any other unlisted
 * number, throw IllegalArgumentException with the index in its message. createScreen is static, so
 * it hides rather than overrides a static createScreen in ScreenFactory, and a call written as
 * ScreenFactory.createScreen is bound at compile time and never reaches this switch. Adding a
 * screen means choosing an unused number and adding its case here.
 */
package unnamed;

public class DirectScreenFactory extends ScreenFactory {
    public static Screen createScreen(int index) {
        switch (index) {
            case 0 :
                return new AddBuddyScreen();
            case 1 :
                return new AddContactsScreen();
            case 2 :
                return new AllContactsScreen();
            case 3 :
                return new AccountEditScreen();
            case 4 :
                return new BuddiesScreen();
            case 5 :
                return new PhotoCaptureScreen();
            case 6 :
                return new ChatScreen();
            case 7 :
                return new ContactCardScreen();
            case 8 :
                return new ContactsHubScreen();
            case 9 :
                return new ContactGroupsScreen();
            case 10 :
                return new InboxScreen();
            case 11 :
                return new ContactEditScreen();
            case 12 :
                return new ProfileEditScreen();
            case 13 :
                return new FoldersScreen();
            case 14 :
                return new FriendsScreen();
            case 15 :
                return new GroupManageScreen();
            case 16 :
                return new GroupMembersScreen();
            case 17 :
                return new HelpScreen();
            case 18 :
                return new HomeScreen();
            case 19 :
                return new AccountsScreen();
            case 20 :
                return new AccountMenu();
            case 21 :
                return new ContactImportScreen();
            case 22 :
                return new ImSetupScreen();
            case 24 :
                return new InitialConnectionScreen();
            case 25 :
                return new ServicesScreen();
            case 26 :
                return new LoginScreen();
            case 27 :
                return new MessageCompose();
            case 28 :
                return new MessageDetailsScreen();
            case 29 :
                return new MessageListScreen();
            case 30 :
                return new MessageScreen();
            case 31 :
                return new MyDetailsScreen();
            case 32 :
                return new GroupNameScreen();
            case 33 :
                return new OnlineContactsScreen();
            case 34 :
                return new RecipientPickerScreen();
            case 35 :
                return new AddressPickerScreen();
            case 36 :
                return new SearchScreen();
            case 37 :
                return new SearchResultsScreen();
            case 39 :
                return new SettingsScreen();
            case 40 :
                return new HomeMenu();
            case 41 :
                return new SignupScreen();
            case 43 :
                return new ImageViewScreen();
            case 44 :
                return new ProfileScreen();
            // The index is included in the message so that a bad reference can be traced to its
            // caller.
            default :
                throw new IllegalArgumentException("Invalid screen reference!  (" + index + ")");
        }
    }
}
