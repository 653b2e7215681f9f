/*
 * Shows one contact group as a paged list: three fixed rows (an add-contacts command, a divider
 * and a heading) come first, then the group's contacts, fetched a range at a time through
 * PageCache. loadRange sends App.messenger a contact sync request for the group, then passes what
 * it returns and screenId to the bottom bar's requestInputAt. onResult strips the group's own
 * record from the reply before PageCache stores it. onDataReady then reloads or scrolls
 * contactStore according to direction and ends the wait. size and getValue both account for the
 * three fixed rows.
 */
package unnamed;

import java.util.Vector;

public class ContactGroupScreen extends PageCache
{
	private ContactEntry group;
	private int addCommandId;
	private int contactCommandId;
	private int screenId;
	private ScrollingObjectPlane contactStore;
	
	public ContactGroupScreen(ScrollingObjectPlane store, ContactEntry theGroup, int add, int contact, int id)
	{
		contactStore = store;
		group = theGroup;
		addCommandId = add;
		contactCommandId = contact;
		screenId = id;
	}
	
	public int size()
	{
		// Adds the three fixed rows to the cached entry count, so size() == 3 means the group has
		// no loaded contacts.
		return super.size() + 3;
	}
	
	public void showError(String error)
	{
		Screen.bottomBar.endWait();
		// One screen is popped and the new top refreshed before the error menu is pushed onto the
		// canvas.
		Navigator.getInstance().pop(1);
		Navigator.getInstance().updateTop(App.canvas);
		((StackCanvas)App.canvas).pushItem(new unnamed.ChoiceMenu(error, 2));
	}
	
	public void onDataReady()
	{
		// direction is inherited from PageCache: 0 reloads, 1 and 2 move the store one way or the
		// other, and any other value only ends the wait.
		switch (direction) 
		{
			case 0 : 
			{
				contactStore.reload();
				break;
			}
			case 1 : 
			{
				contactStore.move(true);
				break;
			}
			case 2 : 
			{
				contactStore.move(false);
				break;
			}
		}
		Screen.bottomBar.endWait();
	}

	public void loadRange(int startIndex, int endIndex)
	{
		Screen.bottomBar.requestInputAt(App.messenger.requestContactSync(this, group, startIndex, endIndex), screenId);
	}
	
	protected void placeEntry(Object data, int index)
	{
		super.placeEntry(data, index);
	}
	
	public Object getValue(int index)
	{
		// Row 3 maps to cached entry 0, row 4 to entry 1, and so on.
		return super.getValue(index - 3);
	}
	
	public Item2 getItem(int index)
	{
		if (index == 0)
		{
			MenuItem contactAddItem = new MenuItem(addCommandId, "add contacts", "", 11);
			contactAddItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 0x20);
			return contactAddItem;
		}
		if (index == 1) return new Divider();
		if (index == 2)
		{
			String heading = "Remove contacts:";
			if (size() == 3)
			{
				heading = "There are no contacts in this contact group. To add some select 'add contacts'.";
			}
			TextPanel text = new TextPanel(0, 0, Layout.margin, -1, heading);
			text.setInteractive(false);
			return text;
		}
		ContactRecord contact = (ContactRecord)getValue(index);
		if (contact != null)
		{
			ObjectKey userId;
			try
			{
				// Looks the contact up in App.messenger.contacts by the hash of its id; any
				// exception, including a failed cast, leaves userId null.
				userId = ((ContactEntry)App.messenger.contacts.getRecordInRange((byte)7, contact.contactId.computeHash(), contact.contactId.computeHash(), 0)).key;
			}
			catch (Exception e2)
			{
				userId = null;
			}
			MenuItem contactItem = new MenuItem(contactCommandId, contact.displayName, "", 4);
			// Icon 14 when App.messenger reports the user present, 15 otherwise.
			contactItem.setSecondaryIconId(App.messenger.isPresent(userId) ? 14 : 15);
			contactItem.setEnabled(false);
			contactItem.setLevel((2 | 4 | 8 | 16) | MenuScreen.DEFAULT_FLAG.intValue());
			return contactItem;
		}
		return null;
	}
	
	public void onResult(Object o)
	{
		// drop the group's own entry (the first element) from the results
		StreamableObject[] entries = (StreamableObject[])((Vector)o).elementAt(1);
		// Worked example: entries [G, A, G, B], with G the group's record. The outer copy finds G
		// at data[1], so data is rebuilt with length 2. At j=0 it copies A; at j=1 it sees G at
		// entries[2], sets encountered and copies entries[3]=B, giving [A, B]. Without a match,
		// data is entries minus its first element. Only one repeat of the group's id is skipped.
		StreamableObject[] data = new StreamableObject[entries.length - 1];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = entries[i + 1];
			if (((ContactRecord)data[i]).contactId.matches(((ContactRecord)entries[0]).contactId))
			{
				data = new StreamableObject[entries.length - 2];
				boolean encountered = false;
				for (int j = 0; j < data.length; j++)
				{
					if (((ContactRecord)entries[j + 1]).contactId.matches(((ContactRecord)entries[0]).contactId)) encountered = true;
					data[j] = entries[j + 1 + (encountered ? 0x000001 : 0x000000)];
				}
				break;
			}
		}
		((Vector)o).setElementAt(new Integer(data.length), 0);
		((Vector)o).setElementAt(data, 1);
		// Element 0 was rewritten to the trimmed length, so the count PageCache receives matches
		// the array in element 1.
		super.onResult(o);
	}
}
