/*
 * Edits the user's profile and account settings as one scrolling form, with a bottom bar popup
 * menu built alongside it. onTopOfStack refreshes the form, stores any newly captured photo and
 * asks for a scaled thumbnail. The reply arrives in onResult, or in onError, which retries.
 * Command 10 opens the photo screen with pendingPhoto as shared data, and command 14 swaps this
 * screen for the find-friends screen. onCommand 11 and onError read profile without a null check,
 * so they rely on onBuild having loaded it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Profile editor. onBuild loads the profile and account from App.messenger, and command 11 writes them
 * back.
 */
public class ProfileEditScreen extends Screen implements ResultListener {
	/**
	 * Bottom bar popup entries, built at the end of onBuild and installed on each onTopOfStack;
	 * the first entry is photoMenu itself.
	 */
	private Vector items;
	
    /**
     * Two-slot array passed to the photo screen by command 10; only slot 0 is read here, as the
     * photo's bytes.
     */
    private Object[] pendingPhoto;
    /** The photo bytes last stored from pendingPhoto, so that each photo is stored once. */
    private Object storedPhoto;
    private Profile profile;
    private AccountSettings account;
    
    private int photoHeight;
    private int photoWidth;
    /**
     * Count of failed thumbnail requests; onError stops retrying once it reaches 10. onTopOfStack
     * never resets it, so it counts across visits.
     */
    private int photoAttempts;
	
	private ProfileItem photoView;
    private ChoiceItem photoButton;
	
	private TapTextBox statusField;
    private TapTextBox locationField;
    private TapTextBox birthField;
    private TapTextBox genderField;
    private TapTextBox hometownField;
    private TapTextBox relationshipField;
    private TapTextBox orientationField;
    private TapTextBox seekingField;
    private TapTextBox aboutMeField;
    private TapTextBox interestsField;
    private TapTextBox visibilityField;
    private TapTextBox filmsField;
    private TapTextBox musicField;
    private TapTextBox tvField;
    private TapTextBox booksField;
    private TapTextBox quotesField;
    private CheckBoxItem searchCheckbox;
    
    /**
     * The photo entry of the popup menu, [command id 10, label, flags]; onTopOfStack changes its
     * label in place to "Change photo".
     */
    private Object[] photoMenu;
	
	protected void onDispose(int reason) {
		// items is null when onBuild returned early.
		if (items != null) items.removeAllElements();
		items = null;
		pendingPhoto = null;
		storedPhoto = null;
		profile = null;
		photoView = null;
		photoButton = null;
		statusField = null;
		locationField = null;
		birthField = null;
		genderField = null;
		hometownField = null;
		relationshipField = null;
		orientationField = null;
		seekingField = null;
		aboutMeField = null;
		interestsField = null;
		visibilityField = null;
		filmsField = null;
		musicField = null;
		tvField = null;
		booksField = null;
		quotesField = null;
		searchCheckbox = null;
	}
	
	public int getMode() {
		return 23;
	}
	
	public String getTitle() {
		return "profile";
	}
	
	protected void onBuild(int caller, Object param) {
        pendingPhoto = new Object[2];
        
        try {
            profile = App.messenger.loadProfile();
            account = App.messenger.loadAccount();
        }
        catch (Exception e2) {
            e2.printStackTrace();
            MessengerMidlet.showInfo("Oops, an error occured!");
            return;
        }
        
        // Status keys 0 and 1 give the header text and image, and the account's country name is
        // the subtext.
        String statusText = profile.status.getString((byte) 0);
        String statusImage = profile.status.getString((byte) 1);
        String subtext = account.countryName;
        getContentArea().addItem(photoView = new ProfileItem(statusText, statusImage, subtext, null));
        // The thumbnail size asked for, here and on each retry in onError.
        photoWidth = photoView.getPhotoWidth();
        photoHeight = photoView.getPhotoHeight();
		String chooserText;
		// The button label and the photoMenu label both depend on whether a thumbnail already
		// exists.
		if (profile.thumbnailOid.isValid()) {
            chooserText = "Change photo";
            photoAttempts = 0;
        }
		else chooserText = "Add photo";
        photoMenu = new Object[] {new Integer(10), chooserText, MenuScreen.DEFAULT_FLAG};
		getContentArea().addItem(photoButton = new ChoiceItem(45, chooserText, 10));
		getContentArea().addItem(new Separator());
		getContentArea().addItem(statusField = new TapTextBox(15, 140, 0, "What are you doing?", null, null, false));
		// Each text field is filled only when its status key holds a value. The keys (4 status, 5
		// location, 6 home town, 7 about me, 8 interests, 9 films, 10 music, 13 TV, 11 books, 12
		// quotes) match those written back by command 11.
		if (profile.status.hasValue((byte) 4)) {statusField.setText(profile.status.getString((byte) 4));}
		getContentArea().addItem(locationField = new TapTextBox(13, 140, 0, "Where are you now?", null, null, false));
		if (profile.status.hasValue((byte) 5)) {locationField.setText(profile.status.getString((byte) 5));}
		getContentArea().addItem(new Divider());
		boolean dateSet = false;
		java.util.Calendar cal = java.util.Calendar.getInstance();
		// The birth date is kept as the day in profile.language, the 1-based month in
		// profile.zodiac and the year in profile.flags. If any of them is zero, the picker starts
		// at 1 Jan 1980 with dateSet false.
		if ((profile.language != 0) && (profile.zodiac != 0) && (profile.flags != 0)) {
            cal.set(java.util.Calendar.DAY_OF_MONTH, (int)profile.language);
            // Calendar months are 0-based: a stored zodiac of 3 becomes MONTH 2, which is March.
            cal.set(java.util.Calendar.MONTH, (int)profile.zodiac - 1);
            cal.set(java.util.Calendar.YEAR, (int)profile.flags);
            dateSet = true;
        }
        else {
            cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
            cal.set(java.util.Calendar.MONTH, 0);
            cal.set(java.util.Calendar.YEAR, 1980);
        }
        getContentArea().addItem(birthField = new TapTextBox("Date of Birth", cal.getTime(), dateSet));
		getContentArea().addItem(genderField = new TapTextBox(new String[] {"Unspecified", "Male", "Female"}, 27, "Select gender"));
		// Popup index 0 is "Unspecified", so only positive stored values are selected.
		if (((int)profile.gender) > 0) {genderField.setPopupResult((int)profile.gender);}
		getContentArea().addItem(hometownField = new TapTextBox(28, 15, 0, "Home town", null, null, false));
		if (profile.status.hasValue((byte) 6)) {hometownField.setText(profile.status.getString((byte) 6));}
		getContentArea().addItem(relationshipField = new TapTextBox(new String[] {"Unspecified", "Single", "In relationship", "Married", "It's complicated"}, 29, "Relationship status"));
		getContentArea().addItem(orientationField = new TapTextBox(new String[] {"Unspecified", "Straight", "Gay", "Bisexual"}, 30, "Sexual orientation"));
		getContentArea().addItem(seekingField = new TapTextBox(new String[] {"Unspecified", "Friendship", "Dating", "Relationship", "Fun"}, 31, "Seeking"));
		TripleRecord traits = profile.traits;
		if (traits != null) {
			// Each trait is applied only when positive, for the same reason as gender.
			if (traits.code > 0) {relationshipField.setPopupResult(traits.code);}
			if (traits.name > 0) {orientationField.setPopupResult(traits.name);}
			if (traits.id > 0) {seekingField.setPopupResult(traits.id);}
		}
		getContentArea().addItem(aboutMeField = new TapTextBox(-1, 300, 0, "How would you describe yourself?  What makes you tick?", "About me", null, true));
		if (profile.status.hasValue((byte) 7)) {aboutMeField.setText(profile.status.getString((byte) 7));}
		getContentArea().addItem(interestsField = new TapTextBox(-1, 300, 0, "What are you in to?  Bare knuckle rides on a bike, or quiet afternoons with a book?", "Interests", null, true));
		if (profile.status.hasValue((byte) 8)) {interestsField.setText(profile.status.getString((byte) 8));}
		TextPanel visLabel = new TextPanel(0, 0, Layout.margin, -1, "Who can see my full profile?");
		visLabel.setFont(AppFont.SMALL_BOLD);
		getContentArea().addItem(visLabel);
		getContentArea().addItem(visibilityField = new TapTextBox(new String[] {"Just me", "Friends", "Everyone"}, -1, "Who can see my full profile?"));
		// Visibility is set without a check; index 0 is "Just me".
		visibilityField.setPopupResult((int)profile.visibility);
		getContentArea().addItem(searchCheckbox = new CheckBoxItem("Include me in user search"));
		searchCheckbox.setChecked(account.searchable);
		getContentArea().addItem(filmsField = new TapTextBox(-1, 300, 0, "Star wars or Lord of the Rings?  Om Shanti Om or Singh is King?", "Favourite films", null, true));
		if (profile.status.hasValue((byte) 9)) {filmsField.setText(profile.status.getString((byte) 9));}
		getContentArea().addItem(musicField = new TapTextBox(-1, 300, 0, "Prince or Poison?  Lata or Asha?  Jay Z or Jamiroquai?", "Favourite music", null, true));
		if (profile.status.hasValue((byte) 10)) {musicField.setText(profile.status.getString((byte) 10));}
		getContentArea().addItem(tvField = new TapTextBox(-1, 300, 0, "What have you been watching recently?  What are the programmes you can't miss?", "Favourite TV", null, true));
		if (profile.status.hasValue((byte) 13)) {tvField.setText(profile.status.getString((byte) 13));}
		getContentArea().addItem(booksField = new TapTextBox(-1, 300, 0, "A gripping whodunnit, a historical epic or a sci-fi?  What do you recommend?", "Favourite books", null, true));
		if (profile.status.hasValue((byte) 11)) {booksField.setText(profile.status.getString((byte) 11));}
		getContentArea().addItem(quotesField = new TapTextBox(-1, 300, 0, "Something inspirational, or just something that makes you laugh?", "Favourite quotes", null, true));
		if (profile.status.hasValue((byte) 12)) {quotesField.setText(profile.status.getString((byte) 12));}
		// Save is also offered as command 11 in the popup menu built below.
		MenuItem saveProfile = new MenuItem(11, "Save", "", 7);
        saveProfile.setEnabled(false);
        getContentArea().addItem(saveProfile);
		// The popup list holds the photo entry (the shared photoMenu), Save, a separator and Find
		// friends.
		items = new Vector();
		items.addElement(photoMenu);
		items.addElement(new Object[] {new Integer(11), "Save", MenuScreen.DEFAULT_FLAG});
		items.addElement(MenuScreen.SEPARATOR);
		items.addElement(new Object[] {new Integer(14), "Find friends", MenuScreen.DEFAULT_FLAG});
	}
	
	public void onTopOfStack() {
		super.onTopOfStack();
		// The reload runs even when onBuild failed, because it comes before the profile check
		// below.
		getContentArea().reload();
		// Nothing was built when the profile failed to load.
		if (profile == null) return;
		// A newly captured photo is saved once as a new JPEG image record and becomes the
		// thumbnail in memory. The profile itself is written only on Save.
		if (pendingPhoto[0] != null) {
			photoMenu[1] = "Change photo";
			photoButton.setText("Change photo");
            // This is an identity comparison: coming back to this screen with the byte array
            // already stored skips the write.
            if (pendingPhoto[0] != storedPhoto) {
                storedPhoto = pendingPhoto[0];
                // Each new photo gets a fresh key, and thumbnailOid points at it at once, so the
                // thumbnail request below asks for the new image.
                ObjectKey imageKey = IdGenerator.nextId();
                profile.thumbnailOid = imageKey;
                ProfileImage record = new ProfileImage(imageKey.appId, imageKey.instId, imageKey.objectId);
                record.data = (byte[])pendingPhoto[0];
                record.mimeType = "image/jpeg";
                record.size = ((byte[])pendingPhoto[0]).length;
                try {
                    // A send failure is only printed; thumbnailOid and storedPhoto already refer
                    // to the new photo.
                    App.messenger.sendPacket(record);
                }
                catch (Exception e2) {
                	e2.printStackTrace();
                }
            }
        }
		if (items != null) Screen.bottomBar.popup.setItems(items);
		if (profile.thumbnailOid.isValid()) {
			// Asks for the thumbnail as PNG, scaled to the photo view; the reply comes back to
			// onResult or onError.
			App.messenger.requestPhotoScaled(this, profile.thumbnailOid, "image/png", (short)photoView.getPhotoWidth(), (short)photoView.getPhotoHeight());
		}
		getContentArea().setFocus(1);
	}
	
	public void onCommand(int commandId) {
		switch (commandId) {
			case 10 : {
                // Photo capture needs both device capabilities; otherwise an error is shown and
                // nothing is pushed.
                if (!DeviceProfile.hasSnapshot || !DeviceProfile.hasWeakReferences) {
                    MessengerMidlet.showError("This feature is not supported on your handset. Sorry!");
                    break;
                }
                ((StackCanvas)App.canvas).setColor(0);
				// pendingPhoto goes to screen 5 as its data; when this screen is back on top,
				// onTopOfStack reads slot 0 of that same array.
				Navigator.getInstance().pushWithData(ScreenFactory.createScreen(5), pendingPhoto, 1, App.canvas);
				break;
			}
			case 11 : {
                String statusText = statusField.getText();
                // Null or empty fields are skipped, so clearing a field leaves the earlier stored
                // value in place.
                if ((statusText != null) && (!"".equals(statusText))) profile.status.setProperty((byte) 4, statusText);
                String location = locationField.getText();
                if ((location != null) && (!"".equals(location))) profile.status.setProperty((byte) 5, location);
                java.util.Date birth = birthField.getDate();
                if (birth != null) {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(birth);
                    // Example: 5 March 1990 gives language 5, zodiac 3 (MONTH 2 plus 1) and flags
                    // 1990, the layout onBuild reads back.
                    profile.language = (byte)cal.get(java.util.Calendar.DAY_OF_MONTH);
                    profile.zodiac = (byte)(cal.get(java.util.Calendar.MONTH) + 1);
                    profile.flags= (short)cal.get(java.util.Calendar.YEAR);
                }
				// Popup indices are stored directly as the profile's values.
				profile.gender = (byte)genderField.getPopupResult();
				String hometown = hometownField.getText();
				if ((hometown != null) && (!"".equals(hometown))) {profile.status.setProperty((byte) 6, hometown);}
				// The values are passed in the order relationship, orientation, seeking.
				profile.traits = new TripleRecord((byte)relationshipField.getPopupResult(), (byte)orientationField.getPopupResult(), (byte)seekingField.getPopupResult());
				profile.visibility = (byte)visibilityField.getPopupResult();
				String aboutMe = aboutMeField.getText();
				if ((aboutMe != null) && (!"".equals(aboutMe))) {profile.status.setProperty((byte) 7, aboutMe);}
				String interests = interestsField.getText();
				if ((interests != null) && (!"".equals(interests))) {profile.status.setProperty((byte) 8, interests);}
				String films = filmsField.getText();
				if ((films != null) && (!"".equals(films))) {profile.status.setProperty((byte) 9, films);}
				String music = musicField.getText();
				if ((music != null) && (!"".equals(music))) {profile.status.setProperty((byte) 10, music);}
				String tv = tvField.getText();
				if ((tv != null) && (!"".equals(tv))) {profile.status.setProperty((byte) 13, tv);}
				String books = booksField.getText();
				if ((books != null) && (!"".equals(books))) {profile.status.setProperty((byte) 11, books);}
				String quotes = quotesField.getText();
				if ((quotes != null) && (!"".equals(quotes))) {profile.status.setProperty((byte) 12, quotes);}
				// The account is written only when the checkbox changed, and before the profile; a
				// failure here leaves the case early, so the profile is not written either.
				if (searchCheckbox.isChecked() != account.searchable) {
					account.searchable = searchCheckbox.isChecked();
					try {
						App.messenger.saveAccount(account, true);
					}
					catch (IOException e3) {
						e3.printStackTrace();
						// Set back, so that the next Save writes the account again.
						account.searchable = !account.searchable;
						MessengerMidlet.showInfo("Oops, an error occured!");
						break;
					}
				}
                try {
                    App.messenger.saveProfile(profile, true);
                }
                catch (Exception e4) {
                	e4.printStackTrace();
                	MessengerMidlet.showInfo("Oops, an error occured!");
                	break;
                }
				// Shown only when both writes went through.
				MessengerMidlet.showError("Profile saved!");
				break;
			}
			case 14 : {
				// This screen is popped, then screen 36 is pushed in its place.
				Navigator.getInstance().pop(1);
				Navigator.getInstance().pushScreen(ScreenFactory.createScreen(36), 1, App.canvas);
				break;
			}
		}
	}
	
    public void onError(byte errorType, String errorMessage) {
        Log.log("EditProfile.error(" + errorType + ", " + errorMessage + ")");
        // Retries with the size saved in onBuild. photoAttempts is incremented before the test, so
        // starting from 0 the first nine errors each retry and the tenth stops.
        if (profile.thumbnailOid.isValid() && ++photoAttempts < 10) {
            App.messenger.requestPhotoScaled(this, profile.thumbnailOid, "image/png", (short)photoWidth, (short)photoHeight);
        }
    }
	
    public void onResult(Object result) {
        try {
            // Element 1 of the reply is an array whose first record is the image. A failed cast,
            // an empty array or undecodable data is printed and the current photo stays.
            ProfileImage image = (ProfileImage)((StreamableObject[])((Vector)result).elementAt(1))[0];
            photoView.setPhoto(Image.createImage(image.data, 0, image.data.length));
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
