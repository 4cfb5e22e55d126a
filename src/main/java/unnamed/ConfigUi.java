/*
 * Keeps the gateway settings and the account and server-name lists, stores them as one record in a
 * record store, and builds the screens that show and edit them. Each show method builds a fresh
 * screen, registers this object as its listener and makes it current; commandAction then tells
 * screens apart by identity. Settings must be loaded, by loadConfig or the first isConfigured
 * call, before the address and name getters use them, and edits are saved at once through
 * saveConfig.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fenroto.port.Extensions;

public final class ConfigUi 
implements CommandListener {
    
    /**
     * Accounts read by loadConfig and written by saveConfig in the same order; after any load,
     * ensureDefaultAccounts leaves at least three entries.
     */
    public Vector accounts; 
    public Vector templates;  
    
    /**
     * Labels for the server type choice, indexed by serverType; getServerAddress puts a non-zero
     * type's label after a colon.
     */
    private static final String[] choiceLabels = {
        StringTable.getString(34),
        "1110"
    }; 

    private Controller app;

    /**
     * Gateway settings; saveConfig writes them in the order username, password, server, path,
     * serverType.
     */
    private String username;    
    /**
     * Text after the first colon of the last setGatewayId argument; getWvName uses it only while
     * username is empty.
     */
    private String wvId;
    public String password;
    private String server;
    private String path;
    private int serverType;

    private List accountList;
    private Form accountForm;
    private Form settingsForm;        
    private Form authForm;
    private Form buddyForm;
    private Form statusForm;
    private Command selectCommand;
    private Command backCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command laterCommand;
    /**
     * showAuthorize and showStatus both replace these, so commandAction only recognises the pair
     * from whichever ran last.
     */
    private Command allowCommand;  
    private Command declineCommand; 
    private Command newCommand;
    private Command exitCommand;
    
    /**
     * Shared by the account and settings forms; commandAction reads the pair created by the last
     * editAccount or showSettings call.
     */
    private TextField nameField;
    private TextField passwordField;
    private TextField serverField;
    private TextField pathField;
    private ChoiceGroup typeChoice;
    
    private boolean loaded;
    
    private Account editingAccount;
    private String buddyUsername;   // for use with auth buddy window
    private String buddyAlias;
    
    /**
     * editReturn and authReturn are checked only by type; listReturn is passed along on each
     * rebuild of the account list, so it survives trips through the edit and settings forms.
     */
    private Object editReturn;
    private Object listReturn;
    private Object authReturn; 
    
    /**
     * OK and Cancel are created once and shared by every form, so one identity check in
     * commandAction serves them all.
     */
    public ConfigUi(Controller app) {            
        this.app = app;        
        accounts = new Vector();
        templates = new Vector();
        this.wvId = "";
        okCommand = new Command(StringTable.getString(22), Command.OK, 1);
        cancelCommand = new Command(StringTable.getString(23), Command.CANCEL, 2);
    }
    
    /**
     * Lists the controller's accounts plus one extra entry. A non-null warning is shown first in
     * an alert with no timeout, and the list appears once the user dismisses it.
     */
    public final void showAccountList(String warning, Object returnScreen) {
        listReturn = returnScreen;        
        accountList = new List(StringTable.getString(35), List.IMPLICIT);
        for (int i = 0; i < app.accounts.accounts.size(); i++) {
            Account a = (Account) app.accounts.accounts.elementAt(i);
            accountList.append(a.getName(), a.getIcon());
        }
        // The extra entry is always last, so commandAction treats the highest index as this entry
        // and every lower index as an account.
        accountList.append(StringTable.getString(36), app.tickIcon);        
        selectCommand = new Command(StringTable.getString(7), Command.SCREEN, 1);
        backCommand = new Command(StringTable.getString(37), Command.SCREEN, 2);
        newCommand = new Command(StringTable.getString(38), Command.SCREEN, 3);
        accountList.addCommand(selectCommand);
        accountList.addCommand(backCommand);
        accountList.addCommand(newCommand);
        accountList.setCommandListener(this);        
        if (warning != null) {
            Alert a = new Alert(app.appName);
            a.setType(AlertType.WARNING);
            a.setTimeout(Alert.FOREVER);
            a.setString(warning);            
            app.display.setCurrent(a, accountList);
        } else {
            app.display.setCurrent(accountList);
        }
    }
    
    /**
     * Opens a form preloaded with the account's username and password; editReturn later decides
     * where OK and Cancel lead.
     */
    public final void editAccount(Account a, Object returnScreen) {                
        editingAccount = a;
        editReturn = returnScreen;
        accountForm = new Form(a.getName() + " " + StringTable.getString(39));        
        // Protocol 2 accounts get a digits-only field under a different label; every other
        // protocol gets an email-style field.
        nameField = a.protocol == 2 ?             
            new TextField(StringTable.getString(43), "", 128, TextField.NUMERIC) :
            new TextField(StringTable.getString(40), "", 128, TextField.EMAILADDR);
        passwordField = new TextField(StringTable.getString(41), "", 64, TextField.PASSWORD);
        accountForm.append(nameField);
        accountForm.append(passwordField);
        nameField.setString(a.username); 
        passwordField.setString(a.password);                
        accountForm.addCommand(okCommand);
        accountForm.addCommand(cancelCommand);
        accountForm.setCommandListener(this);
        app.display.setCurrent(accountForm);
    }

    /**
     * setSelectedIndex throws for an index outside the two choices, so serverType must be 0 or 1
     * when this runs.
     */
    private void showSettings() {
        settingsForm = new Form(StringTable.getString(45));
        nameField = new TextField(StringTable.getString(40), "", 128, TextField.EMAILADDR);
        passwordField = new TextField(StringTable.getString(41), "", 64, TextField.PASSWORD);
        settingsForm.append(nameField);
        settingsForm.append(passwordField);
        nameField.setString(username); 
        passwordField.setString(password);
        serverField = new TextField(StringTable.getString(46), "", 128, TextField.URL);
        pathField =  new TextField(StringTable.getString(47), "", 64, TextField.URL);
        typeChoice = new ChoiceGroup(StringTable.getString(48), ChoiceGroup.EXCLUSIVE, choiceLabels,null);       
        serverField.setString(server);
        pathField.setString(path);
        typeChoice.setSelectedIndex(serverType, true);
        settingsForm.append(serverField);
        settingsForm.append(pathField);
        settingsForm.append(typeChoice);
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
        app.display.setCurrent(settingsForm);
    }
     
    /**
     * The alias is substituted into the prompt, and both names are kept for setBuddyAllowed when a
     * command arrives.
     */
    public final void showAuthorize(String bUsername, String bAlias, Object returnScreen) {        
        buddyUsername = bUsername;
        buddyAlias = bAlias;
        authReturn = returnScreen;        
        authForm = new Form(StringTable.getString(49));
        authForm.append(StringTable.getFormattedString(61, bAlias));
        laterCommand = new Command(StringTable.getString(50), Command.CANCEL, 1);
        allowCommand = new Command(StringTable.getString(51), Command.SCREEN, 2);
        declineCommand = new Command(StringTable.getString(52), Command.SCREEN, 3);
        authForm.addCommand(laterCommand);
        authForm.addCommand(allowCommand);
        authForm.addCommand(declineCommand);
        authForm.setCommandListener(this);
        app.display.setCurrent(authForm);
    }
        
    /**
     * Each label is an image item with no image whose newline layout puts the value on its own
     * line; status and display name rows appear only when non-null.
     */
    public final void showBuddyInfo(Buddy b) {
        buddyForm = new Form(StringTable.getString(18));
        buddyForm.append(new ImageItem(StringTable.getString(40) + ": ", null, ImageItem.LAYOUT_NEWLINE_AFTER, null));
        buddyForm.append(b.getShortName());
        buddyForm.append(new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_BEFORE, null));
        
        if (b.statusName != null) {
            buddyForm.append(new ImageItem(StringTable.getString(19) + ": ", null, ImageItem.LAYOUT_NEWLINE_AFTER, null));
            buddyForm.append(b.statusName);
            buddyForm.append(new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_BEFORE, null));
        }
        
        if (b.displayName != null) {
            buddyForm.append(new ImageItem(StringTable.getString(44) + ": ", null, ImageItem.LAYOUT_NEWLINE_AFTER, null));
            buddyForm.append(b.displayName);
        }
        
        buddyForm.addCommand(okCommand);
        buddyForm.setCommandListener(this);
        app.display.setCurrent(buddyForm);
    }
      
    public final void showStatus(boolean accountsConfigured) {
        statusForm = new Form(app.appName);                
        if (accountsConfigured) {
            statusForm.append(StringTable.getString(69));                
        } else {
            statusForm.append(StringTable.getFormattedString(70, app.appName));
        }
        // Level 2 puts allowCommand and declineCommand on this form, so the statusForm branch of
        // commandAction also handles them.
        switch (Extensions.getFeatureLevel()) {
        case 2: 
            statusForm.append(StringTable.getString(71));                                
            allowCommand = new Command(StringTable.getString(51), Command.OK, 1);                
            declineCommand = new Command(StringTable.getString(52), Command.CANCEL, 2);                
            statusForm.addCommand(allowCommand);                
            statusForm.addCommand(declineCommand);
            break;            
        default:
            statusForm.append(StringTable.getString(72));            
            // Exit leads to app.quit; OK leads to showCurrentScreen in commandAction.
            if (accountsConfigured) {
                exitCommand = new Command(StringTable.getString(20), Command.EXIT, 1);
                statusForm.addCommand(exitCommand);
            } else {
                statusForm.addCommand(okCommand);
            }
        }        
        statusForm.setCommandListener(this);
        app.display.setCurrent(statusForm);
    }
    
    /**
     * Matches id against getId() or against protocol id, colon and username lowercased, e.g.
     * protocol id P and username Bob give p:bob; id is compared as given, so only a lowercase id
     * can match that form. First match wins, null if none.
     */
    public final Account findAccount(String id) {
        for (int i=0;i<accounts.size();i++) {
            Account a = (Account) accounts.elementAt(i);
            String domUsername = (Account.protocolIds[a.protocol] + ":" + a.username).toLowerCase();
            if (id.equals(a.getId()) || id.equals(domUsername)) {
                return (Account) accounts.elementAt(i);
            }
        }
        return null;
    }
    
    /**
     * Returns the first buddy in any account whose username equals this one exactly, case
     * included, or null.
     */
    public final Buddy findBuddy(String username) {        
        for (int i=0;i<accounts.size();i++) {
            Account a = (Account) accounts.elementAt(i);
            for (int j=0;j<a.buddies.size();j++) {                
                Buddy b = (Buddy) a.buddies.elementAt(j);
                if (b.username.equals(username)) {                    
                    return b;
                }
            }
        }
        return null;
    }
    
    /**
     * With no colon indexOf gives -1, so s is 0 and the whole id is kept; a:b:c gives b:c.
     */
    public final void setGatewayId(String id) {   
        
        int s = id.indexOf(':') + 1;
        this.wvId = id.substring(s, id.length());
    }
    
    /**
     * username must already be set, by loadConfig or setCredentials.
     */
    public final String getWvName() {
        if (username.equals("")) { 
            return "wv:" + wvId; 
        } else {
            return "wv:" + username;
        }
    }
    
    public final void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * Type 0 joins server and path directly; type 1 gives, for server S and path /p, S:1110/p.
     */
    public final String getServerAddress() {
        if (serverType == 0) {
            return server + path;
        } else {
            return server + ":" + choiceLabels[serverType] + path;
        }
    }

    /**
     * True at the first buddy whose conversation has hasNew set; each buddy needs a conversation.
     */
    public final boolean hasPendingAuth() {
        for (int i=0;i<accounts.size();i++) {
            Account a = (Account) accounts.elementAt(i);
            for (int j=0;j<a.buddies.size();j++) {                
                Buddy b = (Buddy) a.buddies.elementAt(j);
                if (b.conversation.hasNew) {
                    return true;
                }
            }
        }
        return false;
        
    }
    
    /**
     * Needs a non-empty server and path and one account with username and password set. Usernames
     * starting with the prefix of the example account do not count, so a fresh setDefaults
     * configuration reports false.
     */
    public final boolean isConfigured() {
        if (!loaded) {
            loadConfig();
        }
        if (server.equals("") || path.equals("")) {
            return false;
        }
        boolean accountConfigured = false;
        for (int i=0;i<accounts.size();i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.username.equals("") || a.username.startsWith("@hotmail") || a.password.equals("")) {
                continue;
            }
            accountConfigured = true;
        }
        if (!accountConfigured) return false;
        return true;
    }
    
    /**
     * Reads the layout saveConfig writes: version short, username, password, server, path,
     * serverType, then counted accounts and server names. Both lists are emptied first so repeated
     * loads do not append.
     */
    public final void loadConfig() {        
        loaded = true;        
        byte data[] = null;
        accounts.removeAllElements();
        templates.removeAllElements();
        try {   
            
            // Extract stored data
            
            RecordStore rs = RecordStore.openRecordStore("Config.3", false);
            // Opening with create false throws when the store is absent, and nextRecord throws
            // when it is empty; both reach the catch and the defaults.
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            data = re.nextRecord();       
            ByteArrayInputStream savedBytes = new ByteArrayInputStream(data);
            DataInputStream savedRecords = new DataInputStream(savedBytes);                
            int version = savedRecords.readShort();                         
            username = savedRecords.readUTF();
            password = savedRecords.readUTF();            
            server = savedRecords.readUTF();
            path = savedRecords.readUTF(); 
            serverType = savedRecords.readInt();
            
            // Load Account Info
            
            int count = savedRecords.readInt();
            for (int i=0;i<count;i++) {
                int type = savedRecords.readInt(); 
                Account newAccount = new Account(type);
                accounts.addElement(newAccount);
                newAccount.username = savedRecords.readUTF();
                newAccount.password = savedRecords.readUTF();                
            }        
            
            // Load Server Names
            
            int serverCount = savedRecords.readInt();            
            for (int i=0;i<serverCount;i++) {
                String name = savedRecords.readUTF();
                templates.addElement(name);
            }
            
            rs.closeRecordStore();
            savedBytes.close();            
            
        } catch (Exception e) {       
            // What was read before the failure goes too, so the defaults are not added to it
            accounts.removeAllElements();
            templates.removeAllElements();
            setDefaults();
            
        } 
        // Tops up a loaded list of fewer than three accounts; on the failure path setDefaults has
        // already done so, so this adds nothing.
        ensureDefaultAccounts();
    }
    
    /**
     * Writes the layout loadConfig reads as one record; any exception is swallowed, so callers
     * cannot tell whether the write happened.
     */
    public final void saveConfig() {
        
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeShort(0);
            ds.writeUTF(username);
            ds.writeUTF(password);
            ds.writeUTF(server);
            ds.writeUTF(path);
            ds.writeInt(serverType);
            
            // Save Accounts
            
            ds.writeInt(accounts.size());
            for (int i=0;i<accounts.size();i++) {
                Account a = (Account) accounts.elementAt(i);
                ds.writeInt(a.protocol);
                ds.writeUTF(a.username);
                ds.writeUTF(a.password);                
            }
            
            // Save Server Names
            
            ds.writeInt(templates.size());
            for (int i=0;i<templates.size();i++) {
                ds.writeUTF((String) templates.elementAt(i));
            }
            
            byte data[] = bs.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("Config.3", true);
            // A new store gets its first record; otherwise the first enumerated record is
            // overwritten, the one loadConfig reads when the store holds one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            rs.closeRecordStore();
            bs.close();
            
        } catch (Exception e) {
        }
        
    }   
    
    /**
     * Picks a branch by the identity of d; a command matching nothing does nothing, except on the
     * auth form, which always navigates back.
     */
    public final void commandAction (Command cmd, Displayable d) {

        // Account Selection List
        
        if (d == accountList) {            
            if (cmd == List.SELECT_COMMAND || cmd == selectCommand) {                
                // For example with three accounts the list has four items: indices 0 to 2 edit the
                // account at that index of this object's accounts, 3 ends the work.
                if (accountList.getSelectedIndex() < accountList.size() - 1) {                    
                    editAccount((Account)accounts.elementAt(accountList.getSelectedIndex()), this);
                } else {                    
                    app.endWork(); 
                }                
                
            } else if (cmd == newCommand) {                
                showSettings();                
                
            } else if (cmd == backCommand) {
                app.endWork();
                
            }            
            
        // Edit Account Form
            
        } else if (d == accountForm) {            
            // Saves the whole configuration before navigating; coming from the contact list it
            // also reconnects the edited account.
            if (cmd == okCommand) {
                editingAccount.username = nameField.getString();
                editingAccount.password = passwordField.getString();                
                saveConfig();
                if (editReturn instanceof ContactListScreen) {
                    app.reconnectAccount(editingAccount);
                    app.showBuddyList();
                } else {
                    showAccountList(null, listReturn);
                }
            } else if (cmd == cancelCommand) {
                if (editReturn instanceof ContactListScreen) {
                    app.showBuddyList();
                } else {
                    showAccountList(null, listReturn);
                }
            }
            
        // Server Settings Form
            
        } else if (d == settingsForm) {                        
            // Saves every server setting from the form, including the chosen type index, then
            // rebuilds the account list.
            if (cmd == okCommand) {           
                username = nameField.getString();
                password = passwordField.getString();
                server = serverField.getString();
                path = pathField.getString();       
                serverType = typeChoice.getSelectedIndex();
                saveConfig();
                showAccountList(null, listReturn);
            } else if (cmd == cancelCommand) {         
                showAccountList(null, listReturn);
            }     
            
            // Auth Buddy Form
            
        } else if (d == authForm) {            
            // On this form allowCommand allows the buddy and declineCommand disallows it. Either
            // way, or with no match, the previous screen is shown again.
            if (cmd == allowCommand) {                
                app.session.setBuddyAllowed(buddyUsername, buddyAlias, true);                
            } else if (cmd == declineCommand) {
                app.session.setBuddyAllowed(buddyUsername, buddyAlias, false);
            }  
            // A ContactListScreen goes through showBuddyList, another Displayable is shown
            // directly, and anything else, null included, falls back to the buddy list.
            if (authReturn instanceof ContactListScreen) {
                app.showBuddyList();
            } else if (authReturn instanceof Displayable) {
                app.display.setCurrent((Displayable) authReturn);                    
            } else {
                app.showBuddyList();
            }
            
        // Buddy Info Form
            
        } else if (d == buddyForm) {
            if (cmd == okCommand) {
                app.showBuddyList();
            }  
            
            // Startup Form
            
        } else if (d == statusForm) {
            // allowCommand and declineCommand exist here only at feature level 2; OK and Exit only
            // at other levels.
            if (cmd == allowCommand) {
                app.retryUpdate();
            } else if (cmd == declineCommand || cmd == okCommand) {
                app.showCurrentScreen(); 
            } else if (cmd == exitCommand) {
                app.quit();
            }                        
        }
    }
    
    /**
     * Type becomes 1 when the platform string starts with one listed prefix or equals the other;
     * server names come from table entries 54 to 60.
     */
    private void setDefaults() {
        username = "";
        password = "";
        path = "/fenroto/data";
        serverType = 0;
        server = "http://gateway.example";
        if (app.platform != null && (app.platform.startsWith("Sony") || app.platform.equals("j2me"))) {
            serverType = 1;
        }
        ensureDefaultAccounts();        
        templates.addElement(StringTable.getString(54));
        templates.addElement(StringTable.getString(55));
        templates.addElement(StringTable.getString(56));
        templates.addElement(StringTable.getString(57));
        templates.addElement(StringTable.getString(58));
        templates.addElement(StringTable.getString(59));
        templates.addElement(StringTable.getString(60));
    }
 
    /**
     * The checks cascade: an empty list gets protocols 0, 1 and 3; one account gets 1 and 3; two
     * get 3; three or more stay. Added protocols ignore those already present.
     */
    private final void ensureDefaultAccounts() {
        if (accounts.size() == 0) {
            // create a Hotmail account example
            Account h = new Account(0);
            h.username = "@hotmail.com";
            accounts.addElement(h);
        }        
        
        if (accounts.size() == 1) {            
            Account j = new Account(1);
            j.username = "";
            accounts.addElement(j);
        }        
        
        if (accounts.size() == 2) {            
            Account s = new Account(3);
            s.username = "";
            accounts.addElement(s);
        }
         
    }   
    

}
