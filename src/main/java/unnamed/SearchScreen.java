/*
 * Builds a search form of text fields, choice popups and check boxes, and turns it into an
 * ItemRecord when the Search command is chosen. onBuild builds the form and the command list,
 * onTopOfStack installs that list, and onCommand validates the input before pushing screen 37 with
 * the record. rebuild runs buildForm again, which clears the content area and creates new
 * controls, so earlier input is lost; onDispose releases every control.
 */
package unnamed;

import java.util.Vector;

public class SearchScreen extends Screen {
    private TapTextBox nameField;
    private TapTextBox townField;
    private TapTextBox sexChoice;
    private TapTextBox ageChoice;
    private TapTextBox relationshipChoice;
    private TapTextBox orientationChoice;
    private TapTextBox seekingChoice;
    private CheckBoxItem photosOnlyCheck;
    private CheckBoxItem displayPhotosCheck;
    private CheckBoxItem countryOnlyCheck;
    private Vector commands;

    @Override
    public int getMode() {return 1;}

    @Override
    public String getTitle() {
        return "search";
    }

    @Override
    protected void onDispose(int reason) {
        nameField = null;
        townField = null;
        sexChoice = null;
        ageChoice = null;
        relationshipChoice = null;
        orientationChoice = null;
        seekingChoice = null;
        photosOnlyCheck = null;
        displayPhotosCheck = null;
        countryOnlyCheck = null;
        commands = null;
    }

    @Override
    protected void onBuild(int mode, Object data) {
        buildForm();
        commands = new Vector();
        commands.addElement(new Object[]{new Integer(11), "Search", MenuScreen.DEFAULT_FLAG});
        commands.addElement(MenuScreen.SEPARATOR);
    }

    private void buildForm() {
        // Clearing first lets this method run again from rebuild without duplicating rows.
        contentArea.clear();
        contentArea.addItem(new TextPanel(0, 0, Layout.margin, -1, "Find your friends on Chatwave"));
        nameField = new TapTextBox(-1, 15, 0, "", "Search by name:", null, false);
        contentArea.addItem(nameField);
        contentArea.addItem(new TextPanel(0, 0, Layout.margin, -1, "Search the Chatwave community:"));
        townField = new TapTextBox(25, 15, 0, "Town/City", null, null, false);
        contentArea.addItem(townField);
        sexChoice = new TapTextBox(new String[]{"All", "Male", "Female"}, 27, "Sex");
        contentArea.addItem(sexChoice);
        ageChoice = new TapTextBox(new String[]{"All", "18-25", "26-30", "31-35", "36-40", "Over 40"}, 26, "Age");
        contentArea.addItem(ageChoice);
        relationshipChoice = new TapTextBox(new String[]{"All", "Single", "In relationship", "Married", "It's complicated"}, 29, "Relationship status");
        contentArea.addItem(relationshipChoice);
        orientationChoice = new TapTextBox(new String[]{"All", "Straight", "Gay", "Bisexual"}, 30, "Sexual orientation");
        contentArea.addItem(orientationChoice);
        seekingChoice = new TapTextBox(new String[]{"All", "Friendship", "Dating", "Relationship", "Fun"}, 31, "Seeking");
        contentArea.addItem(seekingChoice);
        contentArea.addItem(new Divider());
        photosOnlyCheck = new CheckBoxItem("Users with photos only");
        photosOnlyCheck.setChecked(false);
        contentArea.addItem(photosOnlyCheck);
        contentArea.addItem(new Divider());
        displayPhotosCheck = new CheckBoxItem("Display photos in results");
        displayPhotosCheck.setChecked(true);
        contentArea.addItem(displayPhotosCheck);
        contentArea.addItem(new Divider());
        countryOnlyCheck = new CheckBoxItem("Search my country only");
        countryOnlyCheck.setChecked(false);
        contentArea.addItem(countryOnlyCheck);
        contentArea.addItem(new Divider());
        // Index 1 is the name field, since the intro text panel sits at index 0.
        contentArea.setFocus(1);
        contentArea.syncOffset();
    }

    @Override
    public void onTopOfStack() {
        super.onTopOfStack();
        // commands is null before onBuild and after onDispose, so the popup is only set when a
        // list exists.
        if (commands != null) {
            bottomBar.popup.setItems(commands);
        }
    }

    public void onCommand(int cmd) {
        switch (cmd) {
            case 11: {
                // Both texts are trimmed, so a name of " a " counts as one letter.
                String nameStr = nameField.getText().trim();
                String townStr = townField.getText().trim();

                // Handle search validation
                if (nameStr.length() == 1) {
                    MessengerMidlet.showInfo("Oops!  You must have at least two letters to search by name.");
                } else if (nameStr.length() == 0 && townStr.length() == 0 &&
                        !ageChoice.isPopupUsed() && !sexChoice.isPopupUsed() &&
                        !orientationChoice.isPopupUsed() && !relationshipChoice.isPopupUsed() &&
                        !seekingChoice.isPopupUsed()) {
                    MessengerMidlet.showInfo("Oops!  You must fill in at least one field to find friends on Chatwave.");
                } else {
                    ItemRecord record = new ItemRecord();

                    // Maps the age popup index to a range stored in level and priority: index 2
                    // gives 26 and 30, index 5 gives 41 and 0x7f (127), and index 0 leaves both at
                    // 0.
                    switch (ageChoice.getPopupResult()) {
                        case 0:
                            record.level = 0;
                            record.priority = 0;
                            break;

                        case 1:
                            record.level = 18;
                            record.priority = 25;
                            break;

                        case 2:
                            record.level = 26;
                            record.priority = 30;
                            break;

                        case 3:
                            record.level = 31;
                            record.priority = 35;
                            break;

                        case 4:
                            record.level = 36;
                            record.priority = 40;
                            break;

                        case 5:
                            record.level = 41;
                            record.priority = 0x7f;
                            break;
                    }

                    // The photos-only box sets enabled and the display-photos box sets visible.
                    record.enabled = photosOnlyCheck.isChecked();

                    // With country only, the account's country code, name and IDD fill the geo
                    // point; otherwise all three are empty strings.
                    if (countryOnlyCheck.isChecked()) {
                        record.geoLocation = new GeoPoint(App.messenger.loadAccount().countryCode,
                                App.messenger.loadAccount().countryName, App.messenger.loadAccount().countryIDD);
                    } else {
                        record.geoLocation = new GeoPoint("", "", "");
                    }

                    record.visible = displayPhotosCheck.isChecked();
                    // The sex, relationship, orientation and seeking choices are sent as their
                    // popup indexes, so the All entry is sent as 0.
                    record.kind = (byte) sexChoice.getPopupResult();
                    // Town goes into description and name into title.
                    record.description = townStr;
                    record.title = nameStr;

                    record.attachment = new TripleRecord((byte) relationshipChoice.getPopupResult(),
                            (byte) orientationChoice.getPopupResult(), (byte) seekingChoice.getPopupResult());

                    // Only a valid form reaches this push; invalid input shows a message and stays
                    // on the form.
                    Navigator.getInstance().pushWithData(ScreenFactory.createScreen(37),
                            record, 1, App.canvas);
                }
                break;
            }
        }
    }

    /**
     * Unlike onBuild, this leaves the command list as it is.
     */
    public void rebuild() {
        buildForm();
    }

}
