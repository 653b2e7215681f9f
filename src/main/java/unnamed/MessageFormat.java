/*
 * Holds the app's user-facing text as static fields that screens such as the home menu read.
 * Titles and commands are final constants, while labels and hints stay reassignable so the static
 * initializer can swap in shorter wording on small screens. formatPlaceholder fills one numbered
 * placeholder in a template.
 */
package unnamed;

public class MessageFormat {

    // ===== Common title strings
    public final static Object contacts = "Contacts";
    public final static Object inbox = "Inbox";
    public final static Object search = "Search";
    public final static Object profile = "Profile";
    public final static Object myServices = "My Services";
    public final static Object settings = "Settings";
    public final static Object im = "IM";

    // ===== Canvas commands - these are actual labels
    public static String showMenu = "Show menu";
    public static String hideMenu = "Hide menu";

    // ===== Phone and e-mail hints
    public static String phoneHint = "(e.g. +44 for UK numbers)";
    public static String emailHint = "e.g. email@example.com";

    // ===== Login screen
    public static String login = "Login";
    public static String usernameRequired = "You need to enter a username!";
    public static String usernameTooShort = "Your username is too short. Think of a longer one!";
    public static String passwordRequired = "You need to enter a password.";
    public static String passwordSameAsUsername = "Don't use your username as your password. That's just silly!";
    public static String passwordTooShort = "Your password is too short. Think of a longer one!";
    public static String codeTooShort = "That code is too short!";
    public static String passwordMismatch = "Your passwords do not match.";

    // ===== HomeMenu screen
    public static String connected = "Connected";
    public static String connectedMessage = "Hooray, you're now connected to Talkpoint!";
    public static String loginHelp = "If you're a new user, click 'sign up' and join Talkpoint. If you already have a Talkpoint account, just login with your Talkpoint username and password.";
    public static String mainPrompt = "What do you want to do?";
    public static String signUp = "Sign up";
    public static String loginLabel = "Login";

    // ===== Commands
    public final static Object manage = "Manage";
    public final static Object newMessage = "New message";
    public final static Object rename = "Rename";
    public final static Object delete = "Delete";
    public final static Object addContactGroup = "Add contact group";






    /**
     * Replaces the first "%index" in the template with value's text, or with length when value is
     * null; e.g. "Use %1 letters" with index 1, a null value and length 6 gives "Use 6 letters".
     * The template must contain the placeholder, since a missing one makes indexOf return -1 and
     * substring throw.
     */
    public static String formatPlaceholder(String template, int index, Object value, int length) {
        String placeholder = "%" + index;
        int position = template.indexOf(placeholder);
        if (value == null) {
            return template.substring(0, position) + length + template.substring(position + placeholder.length());
        } else {
            return template.substring(0, position) + value.toString() + template.substring(position + placeholder.length());
        }
    }



    static {

        // Runs once when the class is first loaded, so the screen height known at that moment
        // decides which wording every later read sees; heights below 176 get the shorter labels
        // and hints.
        if (DeviceProfile.screenHeight < 176) {
            MessageFormat.showMenu = "Menu";
            MessageFormat.hideMenu = "Hide";
            MessageFormat.phoneHint = "(e.g. +44 for UK)";
            MessageFormat.emailHint = "e.g. you@email.com";
        }

    }

}
