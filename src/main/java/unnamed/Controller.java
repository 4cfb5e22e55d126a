/*
 * Drives the application: run, on its own thread, loads the account settings and then polls every
 * 250 ms, switching screens and starting a login according to a state value that screen actions
 * and session callbacks also change. Setting ONLINE through markOnline makes the loop call
 * startLogin, which creates a WVChatClient with this object as listener, logs in and connects
 * every account; success leads the loop to the buddy list and the BUSY state. The session then
 * calls the callback methods below, which update accounts, buddies and chats and refresh the
 * contact list. quit ends the loop, after which a pending logout is awaited before the MIDlet is
 * destroyed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import fenroto.port.Extensions;

public final class Controller implements Runnable
{
    // State
    private static final int START = 0;
    private static final int ACCOUNT_INFO = 1;
    private static final int ONLINE = 2;
    private static final int CONNECT = 3;
    private static final int CONNECT_FAIL = 4;
    private static final int CONNECT_SUCCESS = 5;
    private static final int BUSY = 6;
    private static final int OFFLINE = 7;
    private static final int QUIT = 8;

    public String appName;
    public String appVersion;
    public String platform;
    public MIDlet midlet;
    public Display display;

    public Extensions extensions;

    public ConfigUi accounts;
    public ConversationCanvas chats;

    public WVChatClient session;

    public ContactListScreen contactList;

    public Image groupIcon;
    public Image nullIcon;
    public Image tickIcon;
    /**
     * Shared by the run loop and by calls from screens and session callbacks; it selects what each
     * loop pass does.
     */
    private int state;
    /**
     * Set after a successful login and cleared by onLoggedOut; run waits on it before exiting.
     */
    private boolean loggingIn;
    /**
     * While true the loop switches no screens; set by login and loginAccounts, cleared by endWork.
     */
    private boolean working;
    private boolean pendingUpdate;

    /**
     * Status screen of the current login attempt; dropped once the buddy list is shown so the next
     * attempt builds a new one.
     */
    private StatusScreen statusScreen;
    private String errorText;
    private String url;

    public Controller(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        // Tried in order; the first class that loads and instantiates is used, and if none does
        // extensions stays null.
        final String[] classNames = new String[] {
                "fenroto.port.Midp2Extensions",
                "fenroto.port.NokiaExtensions",
                "fenroto.port.Extensions"
        };

        for (int i = 0; i < classNames.length; i++)
        {
            try
            {
                extensions = (Extensions)Class.forName(classNames[i]).newInstance();
                break;
            }
            catch (Exception e)
            {
                // A class that cannot be made is skipped and the next one is tried.
            }
        }

        appName = midlet.getAppProperty("MIDlet-Name");
        appVersion = midlet.getAppProperty("MIDlet-Version");
        platform = System.getProperty("microedition.platform");

        StringTable.getTimestamp();

        accounts = new ConfigUi(this);
        contactList = new ContactListScreen(this);
        chats = new ConversationCanvas(this);

        try
        {
            nullIcon = Image.createImage("/null.png");
            groupIcon = Image.createImage("/group.png");
            tickIcon = Image.createImage("/tick.png");
        }
        catch (Exception e)
        {
        }
    }

    public final void resumeView()
    {
        // Before an account screen has been left (START or ACCOUNT_INFO) the status screen is
        // shown again; in any later state the buddy list is.
        if (state == START || state == ACCOUNT_INFO)
        {
            showStatusScreen();
        }
        else
        {
            showBuddyList();
        }
    }

    public final void run()
    {
        accounts.loadConfig();

        // With no saved configuration the account list opens first and working stays set, so the
        // loop below changes no screen until endWork is called.
        if (!accounts.isConfigured())
        {
            loginAccounts();
        }

        long nowMs = System.currentTimeMillis();
        while (state != QUIT)
        {
            // working and pendingUpdate hold the loop back while another screen owns the display,
            // so it never switches away from that screen.
            if (!working && !pendingUpdate)
            {
                if (state == START)
                {
                    showStatusScreen();
                }
                else if (state == ONLINE)
                {
                    startLogin();
                }
                // An alert stays up until it is dismissed; the buddy list comes after it
                else if (state == CONNECT_SUCCESS && !(display.getCurrent() instanceof Alert))
                {
                    showBuddyList();
                    statusScreen = null;
                }
            }

            // Time out any connections that have been connecting too long
            if (System.currentTimeMillis() - nowMs > 2000)
            {
                nowMs = System.currentTimeMillis();
                // Checked at most about every 2 s; an account still connecting 90 s after its
                // lastTime is marked timed out, e.g. lastTime 0 and now 91000 ms.
                for (int i = 0; i < accounts.accounts.size(); i++)
                {
                    Account account = (Account)accounts.accounts.elementAt(i);
                    if (account.status == Account.STATE_CONNECTING && System.currentTimeMillis() - account.lastTime > 90000L)
                    {
                        account.status = Account.STATE_TIMED_OUT;
                        contactList.refresh(false);
                    }
                }
            }

            try
            {
                Thread.sleep(250);
            }
            catch (Exception e)
            {
            }
        }

        // Attempt logout before exit if we've marked online
        if (loggingIn)
        {
            showLogoutScreen();

            // Wait up to 10 seconds for the logout
            nowMs = System.currentTimeMillis();
            // loggingIn is cleared by onLoggedOut; polling every 200 ms gives up after 10 s even
            // if no logout arrives.
            while (loggingIn && System.currentTimeMillis() - nowMs < 10000)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                }
            }
        }

        midlet.notifyDestroyed();
    }

    public final void quit()
    {
        state = QUIT;
    }

    public final void showStatusScreen()
    {
        display.setCurrent(new StatusScreen(this, StatusScreen.TYPE_CONNECT));
        // ACCOUNT_INFO keeps the loop's START branch from recreating this screen on every 250 ms
        // pass.
        state = ACCOUNT_INFO;
    }

    public final void login(Object showAfter)
    {
        // Holds the loop back until endWork; START then lets it show the status screen.
        working = true;
        state = START;
        accounts.showAccountList(null, showAfter);
    }

    public final void endWork()
    {
        working = false;
    }

    private void loginAccounts()
    {
        working = true;
        state = START;

        String excuse = StringTable.getFormattedString(62, appName);
        accounts.showAccountList(excuse, this);
    }

    public final void markOnline()
    {
        // The loop calls startLogin on its next pass once nothing holds it back.
        state = ONLINE;
    }

    private void startLogin()
    {
        // Set first so later loop passes don't start a second login; a failure leaves
        // CONNECT_FAIL, which the loop ignores until markOnline is called again.
        state = CONNECT;

        if (!accounts.isConfigured())
        {
            loginAccounts();
            return;
        }

        errorText = null;

        if (statusScreen == null)
        {
            statusScreen = new StatusScreen(this, StatusScreen.TYPE_DISCONNECT);
        }
        statusScreen.accountState = Account.STATE_CONNECTING;
        // An alert on screen (the lost connection) stays until it is dismissed; this screen follows
        if (display.getCurrent() instanceof Alert)
        {
            // The two-argument setCurrent keeps the alert up and shows the status screen once it
            // is dismissed.
            display.setCurrent((Alert)display.getCurrent(), statusScreen);
        }
        else
        {
            display.setCurrent(statusScreen);
        }

        // Sleep 100 ms to give the GUI thread a chance to display
        // the status screen
        try
        {
            Thread.sleep(100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A new client per attempt; its callbacks reach this object through listener.
        session = new WVChatClient(appVersion, accounts.getServerAddress());
        session.listener = this;

        try
        {
            session.login(accounts.getWvName(), accounts.password);

            // Reached only if login didn't throw; loggingIn makes run and disconnect perform a
            // logout later.
            state = CONNECT_SUCCESS;
            loggingIn = true;

            for (int i = 0; i < accounts.accounts.size(); i++)
            {
                Account account = (Account)accounts.accounts.elementAt(i);

                // Each account's buddies are cleared before it connects.
                account.buddies.removeAllElements();

                account.connect(session);
            }
        }
        catch (Exception e)
        {
            state = CONNECT_FAIL;

            if (e instanceof IllegalStateException)
            {
                // disconnect leaves the state at START, so the loop returns to the status screen.
                disconnect();
                return;
            }

            if (e instanceof AppException)
            {
                // A ChatError's detail is kept as url, and the mandatory update request then holds
                // the loop back.
                if (e instanceof ChatError)
                {
                    errorText = StringTable.getString(69) + " \n\n" + e;
                    statusScreen.accountState = Account.STATE_ERROR;
                    url = ((ChatError)e).detail;
                    requestUpdate(true);
                    return;
                }
                errorText = StringTable.getString(64) + " \n\n" + e;
                statusScreen.accountState = Account.STATE_ERROR;
            }
            else if (e instanceof SecurityException)
            {
                errorText = StringTable.getString(65) + " \n\n" + e;
                statusScreen.accountState = Account.STATE_ERROR;
            }
            else if (e instanceof IOException)
            {
                // A plain closed connection is shown as disconnected with errorText still null, so
                // showError falls back to its generic text.
                if ("Connection closed".equals(e.getMessage()))
                {
                    statusScreen.accountState = Account.STATE_DISCONNECTED;
                }
                else
                {
                    errorText = StringTable.getString(66) + " \n\n" + e;
                    statusScreen.accountState = Account.STATE_ERROR;
                }
            }
            else
            {
                errorText = StringTable.getString(67) + " \n\n" + e;
                statusScreen.accountState = Account.STATE_ERROR;
            }
        }
    }

    public final void disconnect()
    {
        if (statusScreen != null)
        {
            statusScreen.accountState = Account.STATE_DISCONNECTED;
        }

        session.disconnect();

        if (loggingIn)
        {
            showLogoutScreen();
        }

        // Set last, so it overrides the OFFLINE set by showLogoutScreen and the loop shows the
        // status screen again.
        state = START;
    }

    public final void showLogoutScreen()
    {
        // OFFLINE makes onIncoming drop authorization requests during logout.
        state = OFFLINE;

        StatusScreen slowLogout = new StatusScreen(this, StatusScreen.TYPE_CONNECTFAIL);
        slowLogout.accountState = Account.STATE_LOGGING_OUT;
        display.setCurrent(slowLogout);

        // Maybe we'll actually get a chance to see the screen?
        Thread.yield();

        try
        {
            // Failures are ignored; loggingIn is only cleared when onLoggedOut arrives.
            session.disconnect();
            session.logout(accounts.getWvName());
        }
        catch (Exception e)
        {
        }
    }

    public final void reconnectAccount(Account account)
    {
        // Accounts already online are left as they are.
        if (account.status != Account.STATE_ONLINE)
        {
            account.connect(session);
        }
    }

    public final void showBuddyList()
    {
        // BUSY marks the session as running for showCurrentScreen and onError.
        state = BUSY;
        contactList.refresh(true);
    }

    public final void showChat(Buddy buddy)
    {
        chats.showChat(buddy);
    }

    public final void closeChat(Buddy buddy)
    {
        // The buddy argument is ignored and the contact list's selection is removed. A new
        // ChatHistory drops its history.
        Buddy whichBuddy = contactList.selectedEntry;
        if (!chats.buddies.contains(contactList.selectedEntry))
        {
            return;
        }

        whichBuddy.conversation = new ChatHistory(whichBuddy);
        chats.buddies.removeElement(whichBuddy);
        contactList.refresh(false);
    }

    public final void nextBuddy()
    {
        if (chats.buddies.size() > 0)
        {
            // If the selection is not an open chat indexOf gives -1, so the first chat is chosen;
            // past the last chat it wraps to 0.
            int i = chats.buddies.indexOf(contactList.selectedEntry);
            i++;
            if (i >= chats.buddies.size())
            {
                i = 0;
            }

            contactList.selectedEntry = (Buddy)chats.buddies.elementAt(i);

            chats.showChat(contactList.selectedEntry);
            chats.updateBuddy(contactList.selectedEntry);
        }
    }

    public final void previousBuddy()
    {
        if (chats.buddies.size() > 0)
        {
            // From index 0, or from -1 when the selection is not open, this goes below zero and
            // wraps to the last chat, e.g. index 2 with 3 chats.
            int i = chats.buddies.indexOf(contactList.selectedEntry);
            i--;
            if (i < 0)
            {
                i = chats.buddies.size() - 1;
            }

            contactList.selectedEntry = (Buddy)chats.buddies.elementAt(i);

            chats.showChat(contactList.selectedEntry);
            chats.updateBuddy(contactList.selectedEntry);
        }
    }

    public final void setBlocked(Buddy buddy, boolean isBlocked)
    {
        try
        {
            // The flag is sent for the buddy; buddy.blocked is not changed here, and errors are
            // only printed.
            session.addBuddy(buddy.account.getId(), buddy.username, isBlocked);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void changeStatus(Account account, String statusLabel)
    {
        if (account == null)
        {
            return;
        }

        BuddyInfo status = new BuddyInfo();
        // The label is turned back into a protocol key; an unknown label gives index 0,
        // IM_OFFLINE.
        status.value = Buddy.statusKey(statusLabel);

        try
        {
            session.updateBuddy(account.getId(), status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void sendMessage(Buddy buddy, String chatMessage)
    {
        // An empty message sends nothing, but memory is still checked below.
        if (!chatMessage.equals(""))
        {
            try
            {
                String accountId = null;
                // A buddy with no account sends from the gateway's own name.
                if (buddy.account == null)
                {
                    accountId = accounts.getWvName();
                }
                else
                {
                    accountId = buddy.account.getId();
                }

                String localId = session.sendMessage(accountId, buddy.username, chatMessage);
                buddy.conversation.addMessage(null, chatMessage, localId);

                chats.updateBuddy(buddy);
                contactList.refresh(false);
            }
            catch (Exception e)
            {
                // On any failure the text is kept in the history under the system sender with an
                // empty id, so it stays visible.
                storeMessage(buddy, chatMessage);
            }
        }

        freeMemoryIfLow();
    }

    private void storeMessage(Buddy buddy, String chatMessage)
    {
        buddy.conversation.addMessage(ChatHistory.systemSender, chatMessage, "");

        chats.updateBuddy(buddy);
        contactList.refresh(false);
    }

    private void requestUpdate(boolean isMandatoryUpdate)
    {
        // While set, the loop switches no screens; showCurrentScreen clears it.
        pendingUpdate = true;
        accounts.showStatus(isMandatoryUpdate);
    }

    public final void retryUpdate()
    {
        try
        {
            Thread.yield();

            // Updating only ends the loop. The URL is not opened here.
            quit();
        }
        catch (Exception e)
        {
            showAlert(StringTable.getString(68));
            pendingUpdate = false;
        }
    }

    public final void showCurrentScreen()
    {
        // Releases the loop held back by requestUpdate.
        pendingUpdate = false;

        if (state == BUSY)
        {
            showBuddyList();
        }
        else
        {
            // Reuses the status screen of the current attempt if there is one.
            if (statusScreen == null)
            {
                statusScreen = new StatusScreen(this, StatusScreen.TYPE_DISCONNECT);
            }

            display.setCurrent(statusScreen);
        }
    }

    public final void showError()
    {
        // A failure with no stored text, such as a closed connection, gets a generic message in
        // parentheses.
        if (errorText == null)
        {
            showAlert("(" + StringTable.getString(2) + ")");
        }
        else
        {
            showAlert(errorText);
        }
    }

    public final void refreshBuddy(Buddy buddy)
    {
        accounts.showBuddyInfo(buddy);
    }

    //
    // PRIVATE UTILITIES
    //
    private void freeMemoryIfLow()
    {
        // Collects first, then while free memory stays under 3000 bytes removes the oldest message
        // from each open chat per pass and collects again.
        System.gc();

        // Stops once no history has an older message left to drop
        boolean dropped = true;
        while (dropped && Runtime.getRuntime().freeMemory() < 3000)
        {
            dropped = false;
            for (int i = 0; i < chats.buddies.size(); i++)
            {
                Buddy buddy = (Buddy)chats.buddies.elementAt(i);
                dropped |= buddy.conversation.deleteOldest();
            }

            System.gc();
        }
    }

    //
    // SESSION CALLBACKS
    //
    public final void onPresence(String owner, String username, BuddyInfo presence)
    {
        // Presence of the gateway account itself: remember its id
        if (username.startsWith("wv:") && username.equals(owner))
        {
            accounts.setGatewayId(owner);
            return;
        }
        // Special case: don't create entry for the account roster item -
        // but still update status
        else if (username.equals(owner))
        {
            // statusDetail gets the label for the presence value, and the account is counted as
            // online.
            Account account = accounts.findAccount(owner);
            account.statusDetail = Buddy.statusLabel(presence.value);

            account.status = Account.STATE_ONLINE;
        }
        else if (username.startsWith("wv:"))
        {
            // Other wv: items are not listed.
            return;
        }
        else
        {
            contactList.updateEntry(owner, username, presence);

            Buddy buddy = accounts.findBuddy(username);
            chats.updateBuddy(buddy);
        }

        contactList.refresh(false);
    }

    public final void onMessage(String accountId, String sender, String msgId, Object msg)
    {
        boolean messageStored = false;

        // First try the conversation of a buddy known to the account...
        Account account = accounts.findAccount(accountId);
        if (account != null)
        {
            Buddy senderBuddy = account.findBuddy(sender);
            if (senderBuddy != null)
            {
                senderBuddy.conversation.addMessage(senderBuddy, (String)msg, msgId);
                chats.updateBuddy(senderBuddy);
                contactList.refresh(false);

                messageStored = true;
            }
        }

        if (!messageStored)
        {
            // Falls back to an open chat with the same user name, or to a new buddy that is added
            // to no account's list.
            Buddy senderBuddy = null;
            for (int i = 0; i < chats.buddies.size(); i++)
            {
                Buddy buddy = (Buddy)chats.buddies.elementAt(i);

                if (buddy.username.equals(sender))
                {
                    senderBuddy = buddy;
                    break;
                }
            }

            if (senderBuddy == null)
            {
                senderBuddy = new Buddy(account, sender);
            }

            // Set a generic display name
            senderBuddy.displayName = sender.substring(sender.indexOf(':') + 1, sender.length());
            senderBuddy.conversation.addMessage(senderBuddy, (String)msg, msgId);
            chats.updateBuddy(senderBuddy);
            contactList.refresh(false);
        }

        // Only an open chat showing this sender counts as read; in every other case the alarm
        // sound plays.
        if (display.getCurrent() == chats && chats.currentBuddy.username.equals(sender))
        {
            Extensions.playInfoSound(display);
            chats.currentBuddy.conversation.markRead();
        }
        else
        {
            Extensions.playAlarmSound(display);
        }
    }

    public final void onNotification(String msgId)
    {
        Buddy buddy = null;
        String text = null;

        // The first open chat whose history holds msgId wins; its text is added again under the
        // system sender.
        for (int i = 0; i < chats.buddies.size(); i++)
        {
            buddy = (Buddy)chats.buddies.elementAt(i);

            text = buddy.conversation.getTextById(msgId);
            if (text != null)
            {
                break;
            }
        }

        // An id found in no open chat is ignored.
        if (text != null)
        {
            buddy.conversation.addMessage(ChatHistory.systemSender, text, msgId);

            chats.updateBuddy(buddy);
            contactList.refresh(false);
        }
    }

    public final void onAccountError(String username, String reason)
    {
        Account account = accounts.findAccount(username);
        account.status = Account.STATE_ERROR;

        contactList.refresh(false);
    }

    public final void onIncoming(String accountId, String buddyUsername)
    {
        // Requests arriving while quitting or logging out are dropped.
        if (state == QUIT || state == OFFLINE)
        {
            return;
        }

        // The authorization screen returns to the current screen. It returns to the contact list
        // instead when that is visible or an alert is up, so the alert is not lost as the return
        // target.
        if (!contactList.isVisible() && !(display.getCurrent() instanceof Alert))
        {
            accounts.showAuthorize(accountId, buddyUsername, display.getCurrent());
        }
        else
        {
            accounts.showAuthorize(accountId, buddyUsername, contactList);
        }
    }

    public final void onLoggedOut(String accountId)
    {
        Account account = accounts.findAccount(accountId);
        if (account != null)
        {
            account.status = Account.STATE_OFFLINE;
            account.buddies.removeAllElements();

            contactList.refresh(false);
        }

        // It's ok to quit now
        if (accountId == null || accountId.equals(accounts.getWvName()))
        {
            // A null id or the gateway's own name ends the session; clearing loggingIn releases
            // the wait at the end of run, and START returns the loop to the status screen.
            session.stop();

            loggingIn = false;
            state = START;
        }
    }

    public final void onError(String text)
    {
        // Errors are shown only while the buddy list is up; markOnline then makes the loop log in
        // again.
        if (state != BUSY)
        {
            return;
        }

        showAlert(StringTable.getFormattedString(63, appName) + ": " + text);
        markOnline();
    }

    public final void onAccountInfo(String wvName, String wvPass)
    {
        // The credentials are saved straight away.
        accounts.setCredentials(wvName, wvPass);
        accounts.saveConfig();
    }

    public final void setUrl(String newUrl)
    {
        url = newUrl;
        // Unlike a ChatError, this asks for an update that is not mandatory.
        requestUpdate(false);
    }

    private void showAlert(String text)
    {
        Alert alert = new Alert(appName);
        alert.setTimeout(Alert.FOREVER);
        alert.setString(text);

        // FOREVER keeps the alert until dismissed; if an alert is already showing the new one is
        // not shown, so the first alert stays.
        if (!(display.getCurrent() instanceof Alert))
        {
            display.setCurrent(alert);
        }
    }
}
