package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// A map of the user's contacts
public final class ContactListScreen implements CommandListener {
	
	// Keep track of the user's selected buddy or group
	public Buddy selectedEntry;
	public Account selectedGroup;
	
	private Controller app;
	private List mainList;
	private List groupList;
	private List entryMenu;
	private List groupMenu;
	private List accountMenu;
	private Form nameForm;
	private Vector entries;
	private Vector groups;
	
	private Command saveCommand;
	private Command cancelCommand;
	private Command actionCommand;
	private Command removeCommand;
	private Command backCommand;
	
	private TextField nameField;

	public ContactListScreen(Controller controller) {

		app = controller;

		// Nokia devices get a different command type for the action command
		if (app.platform != null && app.platform.startsWith("Nokia"))	{
			actionCommand = new Command(StringTable.getString(4), Command.BACK, 1);
		}
		else {
			actionCommand = new Command(StringTable.getString(4), Command.OK, 1);
		}
		saveCommand = new Command(StringTable.getString(22), Command.OK, 2);
		cancelCommand = new Command(StringTable.getString(23), Command.BACK, 2);
		removeCommand = new Command(StringTable.getString(7), Command.OK, 1);
		backCommand = new Command(StringTable.getString(32), Command.BACK, 2);
		
	}

	// Rebuild the main buddylist
	public synchronized void refresh(boolean force) {

		// One list is kept and rebuilt in place, so the rows on screen and entries and groups
		// always describe the same rows.
		List list = mainList;
		if (list == null) {
			list = new List(StringTable.getString(3), List.IMPLICIT);
			list.addCommand(actionCommand);
			list.setCommandListener(this);
		}
		int selected = list.getSelectedIndex();
		list.deleteAll();
		
		entries = new Vector();
		groups = new Vector();
		
		// A header row is added only when there are buddies; every row appends one slot to both
		// entries and groups so a list index maps to the same position in each.
		if (app.chats.buddies.size() > 0) {
			list.append(StringTable.getString(1), app.groupIcon);
			entries.addElement(null);
			groups.addElement(null);
		}

		for (int i = 0; i < app.chats.buddies.size(); i++) {
			Buddy entry = (Buddy)app.chats.buddies.elementAt(i);
			list.append(" " + entry.toString(), entry.getMessageIcon());
			entries.addElement(entry);
			groups.addElement(null);
		}
		
		for (int i = 0; i < app.accounts.accounts.size(); i++) {
			
			Account account = (Account)app.accounts.accounts.elementAt(i);

			if (account.status == Account.STATE_ONLINE) {
				list.append(account.toString() + " (" + account.buddies.size() + ")", account.getIcon());
				entries.addElement(null);
				groups.addElement(account);
				
				if (account.buddies.size() > 0) {
					for (int j = 0; j < account.buddies.size(); j++) {
						
						Buddy entry = (Buddy)account.buddies.elementAt(j);
	
						// Buddies whose status label sits at index 0 of statusLabels are left out
						// of the group's rows.
						if (Buddy.indexOfValue(Buddy.statusLabels, entry.statusName) != 0) {

							list.append(" " + entry.toString(), entry.getIcon());
							entries.addElement(entry);
							groups.addElement(null);
						}
					}
				}
			}
			else if (account.status != Account.ERROR_MISSING_FIELDS) {
				list.append(account.toString(), account.getIcon());
				entries.addElement(null);
				groups.addElement(account);
				
				// Non-group accounts take two rows, both mapping to the account, so selecting
				// either opens the same group menu.
				list.append(" " + account.status, app.nullIcon);
				entries.addElement(null);
				groups.addElement(account);
			}
		}
		
		// On Nokia platforms a blank trailing row is added, with null slots in both vectors, so it
		// acts as the toolbar entry.
		if (app.platform != null && app.platform.startsWith("Nokia")) {
			list.append(" ", null);
			entries.addElement(null);
			groups.addElement(null);
		}
		
		// Keeps the previous selection, clamped to the new list's last row; a list of zero rows
		// keeps none.
		if (selected >= 0 && list.size() > 0) {		
			list.setSelectedIndex(Math.min(selected, list.size() - 1), true);
		}

		// The list is put on screen only when forced, so a rebuild made while another screen is
		// up does not pull the list over it.
		mainList = list;
		if (force) {
			app.display.setCurrent(list);
		}
	}
	
	// Update (or add) a buddy to the buddylist
	public void updateEntry(String domain, String name, BuddyInfo buddyInfo) {
		
		Account account = app.accounts.findAccount(domain);
		boolean found = false;
		Buddy buddy = null;
		
		// Matching is by exact username within the account found for the domain.
		for (int i = 0; i < account.buddies.size(); i++) {
			buddy = (Buddy)account.buddies.elementAt(i);
			if (buddy.username.equals(name)) {
				found = true;
				break;
			};
		}
		
		if (!found) {
			// New buddies go to the front of the account's list, so they show first under their
			// group.
			buddy = new Buddy(account, name);
			account.buddies.insertElementAt(buddy, 0);
		}
		
		// Save any information that came with the update		
		buddy.statusName = Buddy.statusLabel(buddyInfo.value);
		buddy.blocked = buddyInfo.blocked != null && buddyInfo.blocked.booleanValue();
		
		// Only overwrite the display name when one was sent
		if (buddyInfo.alias != null) {
			buddy.displayName = buddyInfo.alias;
		}
	}

	// Select a new status for the selected account
	private void showGroupPicker() {
	
		groupList = new List(StringTable.getString(21), List.IMPLICIT, Buddy.statusLabels, Buddy.statusIcons);
		groupList.addCommand(removeCommand);
		groupList.addCommand(backCommand);
		groupList.setCommandListener(this);
		app.display.setCurrent(groupList);
	}
	
	public boolean isVisible() {
		return mainList.isShown();
	}
	
	// Display the context menu for the selected recipient
	private void showEntryMenu(Buddy entry) {
		
		entryMenu = new List(StringTable.getString(5), List.IMPLICIT);
		
		entryMenu.append(StringTable.getString(8), null);
		entryMenu.append(StringTable.getString(18), null);

		if (!entry.conversation.dirty) {
			entryMenu.append(StringTable.getString(9), null);
		}
		entryMenu.append(StringTable.getString(10), null);
		entryMenu.append(StringTable.getString(11), null);
		entryMenu.append(StringTable.getFormattedString(15, app.appName), null);
		entryMenu.append(StringTable.getString(20), null);
		
		if (app.platform != null && !app.platform.startsWith("Sony")) {
			entryMenu.addCommand(removeCommand);
		}
		entryMenu.addCommand(backCommand);
		entryMenu.setCommandListener(this);
		app.display.setCurrent(entryMenu);
	}
	
	// Display the context menu for the selected group
	private void showGroupMenu(Account account) {
		
		groupMenu = new List(StringTable.getString(6), List.IMPLICIT);
		groupMenu.append(StringTable.getString(12) + " " + account.getName(), null);
		
		if (account.status == Account.STATE_ONLINE) {
			groupMenu.append(StringTable.getFormattedString(15, account.getName()), null);
			groupMenu.append(StringTable.getString(21), null);
			groupMenu.append(StringTable.getString(13), null);
		}
		else if (account.status == Account.STATE_TIMED_OUT || account.status == Account.STATE_ERROR ||
				account.status == Account.STATE_OFFLINE || account.status == Account.STATE_DISCONNECTED) {
			groupMenu.append(StringTable.getString(17), null);
		}
		groupMenu.append(StringTable.getFormattedString(15, app.appName), null);
		groupMenu.append(StringTable.getFormattedString(20, app.appName), null);
		
		if (app.platform != null && !app.platform.startsWith("Sony")) {
			groupMenu.addCommand(removeCommand);
		}
		groupMenu.addCommand(backCommand);
		groupMenu.setCommandListener(this);
		app.display.setCurrent(groupMenu);
	}
	
	// Display the context menu for the toolbar itself
	private void showAccountMenu() {
		
		accountMenu = new List(app.appName, List.IMPLICIT);		
		accountMenu.append(StringTable.getFormattedString(15, app.appName), null);
		accountMenu.append(StringTable.getString(20), null);
		
		if (app.platform != null && !app.platform.startsWith("Sony")) {
			accountMenu.addCommand(removeCommand);
		}
		accountMenu.addCommand(backCommand);
		accountMenu.setCommandListener(this);
		app.display.setCurrent(accountMenu);
	}
		
	// Enter a new display name
	private void showNameForm() {
		
		nameForm = new Form(StringTable.getString(13));
		nameField = new TextField(StringTable.getString(40), "", 64, TextField.EMAILADDR);
		nameForm.append(nameField);
		nameForm.addCommand(saveCommand);
		nameForm.addCommand(cancelCommand);
		nameForm.setCommandListener(this);
		app.display.setCurrent(nameForm);
	}

	public void commandAction(Command c, Displayable d) {
		
		if (d == mainList) {
			// Both vectors are indexed by the same row; a buddy row has a null group, a group row
			// a null entry, and the header or Nokia filler row has both null, as has an empty list.
			int index = mainList.getSelectedIndex();
			selectedGroup = index < 0 ? null : (Account)groups.elementAt(index);
			selectedEntry = index < 0 ? null : (Buddy)entries.elementAt(index);

			// Item is a buddy
			if (selectedEntry != null) {
			
				if (c == List.SELECT_COMMAND) {
					app.showChat(selectedEntry);
				}
				else if (c == actionCommand) {
					showEntryMenu(selectedEntry);
				}
			}
			// Item is a group
			else if (selectedGroup != null) {
				
				if (c == actionCommand) {
					showGroupMenu(selectedGroup);
				}
			}
			// Item is the toolbar
			else {
			
				if (c == actionCommand) {
					showAccountMenu();
				}
			}
		}
		else if (d == groupList) {
		
			if (c == removeCommand || c == List.SELECT_COMMAND) {
				// The picker list is built from statusLabels, so the selected index maps straight
				// back to a label.
				app.changeStatus(selectedGroup, Buddy.statusLabels[groupList.getSelectedIndex()]);
			}
			
			// Return to the main buddylist
			app.showBuddyList();
		}
		else if (d == entryMenu || d == groupMenu || d == accountMenu) {
			
			if (c == backCommand) {
			
				// Exit context menu
				app.showBuddyList();
			}
			else if (c == removeCommand || c == List.SELECT_COMMAND) {
			
				// Get the text for the selected menu item
				String option = ((List)d).getString(((List)d).getSelectedIndex());
				
				// Context menu for a buddy
				if (option.equals(StringTable.getString(8))) {
					
					app.showChat(selectedEntry);
				}
				else if (option.equals(StringTable.getString(18))) {
					
					app.refreshBuddy(selectedEntry);
				}
				else if (option.equals(StringTable.getString(9))) {
					
					// Delete the buddy's entry that the menu was opened for from the buddylist; a
					// rebuild since then may have moved the list's rows
					if (selectedEntry != null) {
						app.closeChat(selectedEntry);
					}
					app.showBuddyList();
				}
				else if (option.equals(StringTable.getString(10))) {
					
					// Send a "block" command
					app.setBlocked(selectedEntry, true);
					
					// Record updated status
					selectedEntry.blocked = true;

					// Return to the main buddylist					
					app.showBuddyList();
				}
				else if (option.equals(StringTable.getString(11))) {
					
					// Send an "unblock" command
					app.setBlocked(selectedEntry, false);
					
					// Record updated status
					selectedEntry.blocked = false;
					
					// Return to the main buddylist					
					app.showBuddyList();
				}
				else if (option.equals(StringTable.getString(13))) {
					
					showNameForm();
				}
				else if (option.equals(StringTable.getString(21))) {
					
					showGroupPicker();
				}
				else if (option.equals(StringTable.getString(17))) {
					
					app.reconnectAccount(selectedGroup);
					app.showBuddyList();
				}
				else if (option.equals(StringTable.getString(20))) {
					
					app.quit();
				}
				else if (selectedGroup != null && option.equals(StringTable.getFormattedString(15, selectedGroup.getName()))) {
					
					selectedGroup.fetchList(app.session);
					app.showBuddyList();
				}
				else if (option.equals(StringTable.getFormattedString(15, app.appName))) {

					// Show the options screen
					app.showLogoutScreen();
				}
				else if (option.startsWith(StringTable.getString(12))) {
					
					app.accounts.editAccount(selectedGroup, this);
				}
			}
		}
		// Set the user's display name
		else if (d == nameForm) {
			
			if (c == saveCommand) {

				// A buddy row has no group, so its own account's id is used; otherwise the
				// selected group's id.
				if (selectedGroup == null && selectedEntry != null) {
					app.session.setBuddyAllowed(selectedEntry.account.getId(), nameField.getString(), true);
				}
				else {
					app.session.setBuddyAllowed(selectedGroup.getId(), nameField.getString(), true);
				}
				
				// Go back to main buddy list
				app.showBuddyList();
			}
			else if (c == cancelCommand) {
				
				// Go back to main buddy list without doing anything
				app.showBuddyList();
			}
		}
	}
}
