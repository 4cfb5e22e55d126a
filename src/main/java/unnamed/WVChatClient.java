/*
 * Maintains a chat session with a server over two HTTP channels: a data channel, where outgoing
 * requests are sent in batches as one POST and each gets one reply, and a control channel, which
 * is polled for messages the server pushes. Login sends its request directly; on code 200 it
 * records the channel URLs, marks the client logged in and starts a dispatcher thread. That thread
 * starts a SendWorker, which drains the outgoing queue, and a PollWorker, which feeds polled
 * messages into incomingQueue in transaction-id order. The dispatcher then hands each queued
 * message to the listener. The shared running flag ends all three loops, and the inner workers
 * reach the outer object's state through the static accessors near the end of the class.
 */
package unnamed;

import com.mirarel.chat.common.wv.WVMessageException;
import com.mirarel.chat.common.wv.XPathWVMessage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs as the dispatcher thread: run() consumes incomingQueue, which only the poll worker fills.
 */
public final class WVChatClient implements Runnable {
    /**
     * Receives every callback from all three threads and is used without null checks, so it must
     * be assigned before login.
     */
    public Controller listener;

    /**
     * Starts as the server passed to the constructor and is replaced by the login response's data
     * channel URL when one is present; each sendBatch opens a fresh connection to it.
     */
    private String dataChannelUrl;

    /**
     * Set only from a successful login response, so it is null until then. The poll worker appends
     * "&mode=poll..." to it, and sendAcks POSTs to it unchanged.
     */
    private String channelUrl;

    /**
     * Sent as the client id on login and quoted in the version-not-supported error.
     */
    private final String clientTag;

    /**
     * Produces the four-character ids that sendMessage attaches to outgoing messages.
     */
    private final RandomStrings idGenerator;

    /**
     * Filled only by the poll worker, in transaction order, and drained only by run(); its monitor
     * is also what the two threads use for wait and notify.
     */
    private final Vector incomingQueue;

    /**
     * Set when run() begins; cleared by stop(), by the send worker after two minutes of failures
     * and by the poll worker on a fatal error. Every loop in the class checks it.
     */
    private boolean running;

    /**
     * Set by a login that returns 200; cleared by the send worker when a logout of an account
     * containing "wv:" succeeds. The poll worker ends once it reads false.
     */
    private boolean loggedIn;

    /**
     * Back-off schedule for idle polling, in seconds here, indexed by the poll worker's
     * retryIndex; entries grow from 5 to 900 and the last one is reused once reached.
     */
    private static final int[] pollIntervals = { 5,

    10, 15, 30, 45, 60, 75, 90, 115, 120, 150, 180, 210, 240, 270,
            300,
            450,
            600,
            750,
            900,
    };

    // Seconds to milliseconds
    static {
        // Runs once, when the class loads, so the table is always read in milliseconds, e.g. 5
        // becomes 5000 and 900 becomes 900000.
        for (int i = 0; i < pollIntervals.length; i++) {
            pollIntervals[i] = pollIntervals[i] * 1000;
        }
    }

    /**
     * Owns the outgoing queue; every request except the hashed login goes through it.
     */
    private final SendWorker dataSender;

    /**
     * This and the two stream fields are reassigned by each sendBatch and closed by disconnect().
     */
    private HttpConnection dataConnection;

    private InputStream dataInput;

    private OutputStream dataOutput;

    /**
     * Polls the control channel; it is only started by run(), after a successful hashed login.
     */
    private final PollWorker cirPoller;

    /**
     * Only builds state; no connection is opened and no thread is started until login succeeds.
     */
    public WVChatClient(final String id, final String server) {
        clientTag = "JC" + id;
        idGenerator = new RandomStrings();
        incomingQueue = new Vector(5);
        dataChannelUrl = server;
        dataSender = new SendWorker(this);
        cirPoller = new PollWorker(this);
    }

    /**
     * run() itself also returns at once if running is already set.
     */
    private void startThreads() {
        if (!running) {
            final Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Takes one of two paths. For users without the "wv:" prefix, the plain password is queued and
     * the outcome arrives later through the send worker, which calls onAccountError for codes
     * other than 200 and 202. Otherwise the password is MD5-hashed and sent synchronously on the
     * caller's thread.
     */
    public final void login(final String user, final String pass) throws AppException, IOException {
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.LOGIN;
        msg.set(XPathWVMessage.CLIENT_ID, clientTag);
        msg.set(XPathWVMessage.LOGIN_USER, user);
        // System.getProperty gives null when the device does not define the property.
        final String locale = System.getProperty("microedition.locale");
        msg.set(XPathWVMessage.LOCALE, locale);
        if (!user.startsWith("wv:")) {
            msg.set(XPathWVMessage.LOGIN_PASSWORD, pass);
            dataSender.enqueue(msg);
            return;
        }
        // The password's UTF-8 bytes are hashed and the digest is written as hex, with
        // DIGEST_SCHEME telling the server which hash was used.
        final MD5Digest digest = new MD5Digest();
        final byte[] passbytes = pass.getBytes("UTF-8");
        digest.updateRange(passbytes, 0, passbytes.length);
        final byte[] digested = new byte[MD5Digest.getBlockLength()];
        digest.finishDigest(digested, 0);
        // toHex writes two lowercase hex digits per byte, so the length is twice the array length.
        final String passwordHash = toHex(digested);
        msg.set(XPathWVMessage.DIGEST_SCHEME, "MD5");
        msg.set(XPathWVMessage.LOGIN_PASSWORD, passwordHash);

        XPathWVMessage resp;
        int code;
        String text;
        try {
            // Blocks until the single reply has been read, or throws if the connection or HTTP
            // status fails.
            resp = sendRequest(msg);
            // If the reply has no result code, the cast yields null and intValue() throws
            // NullPointerException, which the catch below rethrows as a RuntimeException.
            code = ((Integer) resp.get(XPathWVMessage.LOGIN_RESULT_CODE)).intValue();
            text = (String) resp.get(XPathWVMessage.LOGIN_RESULT_DESCRIPTION);

            switch (code) {
            case 200:
                // Both URLs are optional; when one is absent, the earlier value is kept.
                final String chnl = (String) resp.get(XPathWVMessage.DATA_CHANNEL_URL);
                final String url = (String) resp.get(XPathWVMessage.CONTROL_CHANNEL_URL);
                if (chnl != null) {
                    dataChannelUrl = chnl;
                }

                if (url != null) {
                    channelUrl = url;
                }
                // Set before startThreads so the poll worker sees the session as logged in from
                // its first check.
                loggedIn = true;
                startThreads();
                if (text != null) {
                    // On success, the server's description text is passed to the listener's
                    // setUrl.
                    listener.setUrl(text);
                }
                break;

            case 401:
                //Not authorized
                throw new AppException("Authourisation failed");

            case 505:
                //Version not supported
                throw new ChatError("Version " + clientTag + " is no longer supported.", text);

            default:
                // For example, code 404 gives "Unexpected response from server: 404Not Found".
                throw new AppException("Unexpected response from server: " + code + statusText(code));
            }
        } catch (final Exception e) {
            // IOException, AppException and RuntimeException are rethrown unchanged; any other
            // exception type is only printed, and login then returns without throwing.
            e.printStackTrace();
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof AppException) {
                throw (AppException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Closes whatever the latest sendBatch left open; each failure is ignored so that the
     * remaining closes still run.
     */
    public final void disconnect() {
        if (dataOutput != null) {
            try {
                dataOutput.close();
            } catch (final Exception e) {
            }
        }
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (final Exception e) {
            }
        }
        if (dataConnection != null) {
            try {
                dataConnection.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    // -- Transaction methods --------------------------------------------

    public final void logout(final String user) throws IOException {
        // Queued; on a 200 reply the send worker calls onLoggedOut and clears loggedIn, but only
        // for accounts containing "wv:".
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.LOGOUT;
        msg.set(XPathWVMessage.LOGOUT_USER, user);
        dataSender.enqueue(msg);
    }

    /**
     * Fills entry 0 of the presence list; once sent, a 200 reply is echoed back to the listener as
     * presence.
     */
    public final void addBuddy(final String account, final String buddy, final boolean blocked) throws IOException, IllegalArgumentException {
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.PRESENCE;
        msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_USER), account);
        msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BUDDY), buddy);
        msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BLOCKED), new Boolean(blocked));
        dataSender.enqueue(msg);
    }

    /**
     * An AUTHORIZE reply gets no special handling in the send worker beyond the generic
     * result-code read.
     */
    public final void setBuddyAllowed(final String user, final String buddy, final boolean allowed) {
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.AUTHORIZE;
        msg.set(XPathWVMessage.AUTHORIZE_USER, user);
        msg.set(XPathWVMessage.AUTHORIZE_BUDDY, buddy);
        msg.set(XPathWVMessage.AUTHORIZE_ALLOWED, new Boolean(allowed));
        dataSender.enqueue(msg);
    }

    /**
     * Publishes the user's own presence, with the same id as user and buddy, and includes alias
     * and value only when they are non-null. A value other than "ONLINE" makes sendBatch set
     * lastSendTime, which makes the poll worker poll early.
     */
    public final void updateBuddy(final String userId, final BuddyInfo buddySet) throws IOException, IllegalArgumentException {
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.PRESENCE;
        msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_USER), userId);
        msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BUDDY), userId);
        if (buddySet.alias != null) {
            msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_ALIAS), buddySet.alias);
        }
        if (buddySet.value != null) {
            msg.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE), buddySet.value);
        }
        dataSender.enqueue(msg);
    }

    /**
     * Only String content is accepted. The returned id lets the caller match a later
     * onNotification(id), which the send worker issues when this message is rejected with a code
     * other than 200 and 202.
     */
    public final String sendMessage(final String conversationId, final String dest, final Object content) throws IOException, IllegalArgumentException {
        if (content instanceof String) {
            final String messageId;
            messageId = idGenerator.randomString(4);
            final XPathWVMessage msg = new XPathWVMessage();
            msg.type = XPathWVMessage.NEW_MESSAGE;
            msg.set(XPathWVMessage.MESSAGE_ID, messageId);
            msg.set(XPathWVMessage.MESSAGE_FROM, conversationId);
            msg.set(XPathWVMessage.MESSAGE_TO, dest);
            msg.set(XPathWVMessage.MESSAGE_CONTENT, content);
            dataSender.enqueue(msg);
            return messageId;
        }
        throw new IllegalArgumentException("Can't send that type of object yet");
    }

    // -- Thread ----------------------------------------------
    public final void stop() {
        // Clearing the flag ends each loop at its next check; disconnect closes any data
        // connection that is still open.
        running = false;
        disconnect();
    }

    public final void run() {
        // A second call returns at once, so the workers are started no more than once per running
        // period.
        if (running) {
            return;
        }
        running = true;
        // The workers run while running is set, so they start only once it is
        (new Thread(dataSender)).start();
        (new Thread(cirPoller)).start();

        while (running) {
            // The size is checked outside the lock, and the 5-second wait timeout lets the loop
            // notice a cleared running flag even when no notify arrives.
            while (incomingQueue.size() == 0 && running) {
                synchronized (incomingQueue) {
                    try {
                        incomingQueue.wait(5000);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Empties the whole queue before running is checked again.
            while (incomingQueue.size() != 0) {
                processNextMessage();
            }
        }
        // Reached after running is cleared, so stop() here only closes the data connection.
        this.stop();
    }

    // -- Data Channel ----------------------------------------

    private XPathWVMessage sendRequest(final XPathWVMessage msg) throws Exception {
        // Wraps a single request as a one-element batch and returns its only reply.
        final XPathWVMessage[] batch = new XPathWVMessage[1];
        batch[0] = msg;
        return sendBatch(batch)[0];
    }

    /**
     * Writes every request into one POST body and reads exactly one reply per request, in order,
     * so replies[i] answers batch[i]. Any failure is held until the streams and connection are
     * closed, then rethrown.
     */
    private XPathWVMessage[] sendBatch(final XPathWVMessage[] batch) throws Exception {
        final XPathWVMessage[] replies = new XPathWVMessage[batch.length];
        Exception e = null;

        // Cleared so that the finally block closes only streams opened by this call; closing a
        // null field throws NullPointerException, which is swallowed there.
        dataInput = null;
        dataOutput = null;

        try {
            // The third argument asks the connection to raise timeout exceptions.
            dataConnection = (HttpConnection) Connector.open(dataChannelUrl, Connector.READ_WRITE, true);
            dataConnection.setRequestMethod(HttpConnection.POST);
            dataOutput = dataConnection.openOutputStream();

            for (int i = 0; i < batch.length; i++) {
                batch[i].write(dataOutput);
            }

            // getResponseCode sends the request body and reads the status line; any status other
            // than 200 becomes an IOException.
            if (dataConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Error communicating with server, HTTP response: " + dataConnection.getResponseCode() + " " + dataConnection.getResponseMessage());
            } else {
                dataInput = dataConnection.openInputStream();
                for (int i = 0; i < replies.length; i++) {
                    replies[i] = XPathWVMessage.read(dataInput);
                }
            }
        } catch (final Exception ex) {
            e = ex;
        } finally {
            try {
                dataOutput.close();
            } catch (final Exception ex) {
            }
            try {
                dataInput.close();
            } catch (final Exception ex) {
            }
            try {
                dataConnection.close();
            } catch (final Exception ex) {
            }
        }
        // Rethrown only after cleanup, so a failed batch leaves no stream open.
        if (e != null) {
            throw e;
        }

        // Remember when a non-online presence was sent, so the control channel polls soon
        for (int i = 0; i < batch.length; i++) {
            // Only presence entry 0 of each request is checked; e.g. a value of "AWAY" sets the
            // time, while "ONLINE" or no presence value does not. The loop stops at the first
            // match.
            final String presence = (String) (batch[i].get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE)));
            if (presence != null && !presence.equals("ONLINE")) {
                lastSendTime = System.currentTimeMillis();
                break;
            }
        }

        return replies;
    }

    /**
     * Called only by run() while the queue is non-empty. It peeks at the first element, dispatches
     * by type and removes the element afterwards; if a listener call throws, the exception leaves
     * run() and the element stays queued.
     */
    private void processNextMessage() {
        final XPathWVMessage msg = (XPathWVMessage) incomingQueue.firstElement();
        final String type = msg.type;
        // A message without a type is dropped without any callback.
        if (type == null) {
            incomingQueue.removeElementAt(0);
            return;
        }
        if (type.equals(XPathWVMessage.NEW_MESSAGE)) {
            final String from = (String) msg.get(XPathWVMessage.MESSAGE_FROM);
            final String to = (String) msg.get(XPathWVMessage.MESSAGE_TO);
            final String messageId = (String) msg.get(XPathWVMessage.MESSAGE_ID);
            final String content = (String) msg.get(XPathWVMessage.MESSAGE_CONTENT);
            listener.onMessage(to, from, messageId, content);
        } else if (type.equals(XPathWVMessage.PRESENCE)) {
            String account;
            // Walks entries 0, 1, 2 and so on until one has no user; e.g. entries at indices 0 and
            // 1 give two onPresence calls.
            for (int i = 0; (account = (String) msg.get(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_USER))) != null; i++) {
                final String buddy = (String) msg.get(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_BUDDY));
                final BuddyInfo info = new BuddyInfo();
                info.alias = (String) msg.get(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_ALIAS));
                info.value = (String) msg.get(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_VALUE));
                // Left null when the entry has no blocked flag.
                info.blocked = (Boolean) msg.get(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_BLOCKED));
                listener.onPresence(account, buddy, info);
            }
        } else if (type.equals(XPathWVMessage.LOGIN_RESPONSE)) {
            // A login response pushed over the control channel is reported as an account error.
            final String account = (String) msg.get(XPathWVMessage.LOGIN_RESPONSE_USER);
            final String reason = (String) msg.get(XPathWVMessage.LOGIN_RESULT_DESCRIPTION);
            listener.onAccountError(account, reason);
        } else if (type.equals(XPathWVMessage.LOGOUT)) {
            listener.onLoggedOut((String) msg.get(XPathWVMessage.LOGOUT_USER));
        } else if (type.equals(XPathWVMessage.AUTHORIZE)) {
            final String buddy = (String) msg.get(XPathWVMessage.AUTHORIZE_BUDDY);
            final String account = (String) msg.get(XPathWVMessage.AUTHORIZE_USER);
            listener.onIncoming(account, buddy);
        } else if (type.equals(XPathWVMessage.LOGIN)) {
            // A pushed LOGIN passes its account and password to the listener.
            final String account = (String) msg.get(XPathWVMessage.LOGIN_USER);
            final String password = (String) msg.get(XPathWVMessage.LOGIN_PASSWORD);
            listener.onAccountInfo(account, password);
        }
        incomingQueue.removeElementAt(0);
    }

    /**
     * Collects queued requests for one second, then sends them as one batch and turns each reply
     * into listener callbacks.
     */
    private final class SendWorker implements Runnable {
        /**
         * Guarded by its own monitor for appends and copies; sent elements are removed from the
         * front once their replies are read.
         */
        private final Vector outgoing;

        /**
         * Starts true and is set back to true after every successful batch; the first failure
         * after that clears it and starts the failure timer.
         */
        private boolean connected;

        /**
         * Time of the first failure in the current streak of failures.
         */
        private long firstFailure;

        private final WVChatClient owner;

        SendWorker(final WVChatClient c) {
            owner = c;
            outgoing = new Vector(5);
        }

        /**
         * notify wakes the worker if it is waiting for work.
         */
        public final void enqueue(final XPathWVMessage message) {
            synchronized (outgoing) {
                outgoing.addElement(message);
                outgoing.notify();
            }
        }

        public final void run() {
            // Starting true means the very first failure also starts the timer.
            connected = true;

            while (isRunning(owner)) {
                // Waits in one-second steps and ends the worker as soon as running is cleared.
                while (outgoing.size() == 0) {
                    if (!isRunning(owner)) {
                        return;
                    }
                    try {
                        synchronized (outgoing) {
                            outgoing.wait(1000);
                        }
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Requests queued during this pause join the same POST.
                    Thread.sleep(1000); //Give further messages a second to join the batch
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                // A failure past the time limit stops the client, and this loop with it
                while (outgoing.size() != 0 && isRunning(owner)) {
                    // A snapshot taken under the lock; requests queued during the send stay behind
                    // the sent ones and go in the next batch.
                    XPathWVMessage[] batch;
                    synchronized (outgoing) {
                        batch = new XPathWVMessage[outgoing.size()];
                        outgoing.copyInto(batch);
                    }
                    XPathWVMessage[] replies;
                    try {
                        // On failure, continue retries the same snapshot plus any new requests,
                        // since nothing has been removed; onSendFailure has already paused 5
                        // seconds.
                        replies = sendBatchFor(owner, batch);
                        connected = true;
                    } catch (final Exception e) {
                        e.printStackTrace();
                        onSendFailure();
                        continue;
                    }
                    // Each reply removes element 0, which is batch[i], because enqueue only
                    // appends.
                    for (int i = 0; i < replies.length; i++) {
                        outgoing.removeElementAt(0);
                        // Login replies carry their code under the login result path; all other
                        // replies use the generic result code.
                        final String code = replies[i].type.equals(XPathWVMessage.LOGIN_RESPONSE) ? XPathWVMessage.LOGIN_RESULT_CODE : XPathWVMessage.RESULT_CODE;
                        final int resp = ((Integer) replies[i].get(code)).intValue();
                        // Apart from 200, code 202 also counts as success for logins and messages;
                        // non-200 replies to other request types are ignored.
                        if (resp != 200) {
                            if (XPathWVMessage.LOGIN.equals(batch[i].type) && resp != 202) {
                                final String acct = (String) batch[i].get(XPathWVMessage.LOGIN_USER);
                                final String reason = (String) replies[i].get(XPathWVMessage.LOGIN_RESULT_DESCRIPTION);
                                getListener(owner).onAccountError(acct, reason);
                            } else if (XPathWVMessage.NEW_MESSAGE.equals(batch[i].type) && resp != 202) {
                                final String id = (String) batch[i].get(XPathWVMessage.MESSAGE_ID);
                                getListener(owner).onNotification(id);
                            }
                        } else if (batch[i].type.equals(XPathWVMessage.LOGOUT)) {
                            final String acct = (String) batch[i].get(XPathWVMessage.LOGOUT_USER);
                            // Only accounts containing "wv:" are reported as logged out and clear
                            // loggedIn.
                            if (acct.indexOf("wv:") != -1) {
                                getListener(owner).onLoggedOut(acct);
                                setLoggedIn(owner, false);
                            }
                        } else if (batch[i].type.equals(XPathWVMessage.PRESENCE)) {
                            final String acct = (String) batch[i].get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_USER));
                            final String value = (String) batch[i].get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE));
                            final String alias = (String) batch[i].get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_ALIAS));
                            final BuddyInfo buddyPres = new BuddyInfo();
                            buddyPres.value = value;
                            buddyPres.alias = alias;

                            getListener(owner).onPresence(acct, acct, buddyPres);
                        }
                    }
                }
            }
        }

        /**
         * Example: the first failure happens at time t; each later retry waits 5 seconds, and the
         * first failure more than 120000 ms after t clears running and reports the error. The
         * timer resets only after a batch succeeds.
         */
        private void onSendFailure() {
            if (connected) {
                connected = false;
                firstFailure = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - firstFailure > 120000) {
                setRunning(owner, false);
                getListener(owner).onError("Lost connection with the server (Data Channel)");
                return;
            }
            try {
                Thread.sleep(5000);
            } catch (final InterruptedException e) {
            }
        }
    }

    // -- Control Channel -------------------------------------

    private final class PollWorker implements Runnable {
        /**
         * Held in fields so that closePoll can close them from run() and from handlePollError.
         */
        private HttpConnection pollConnection;

        private InputStream pollStream;

        /**
         * Sent as dc_timeout in seconds. It starts at 5, becomes Integer.MAX_VALUE once a message
         * arrives before the timeout has passed, and returns to 5 after an error.
         */
        private int pollTimeout;

        /**
         * Index into the poll interval table; 0 means the shortest wait.
         */
        private int retryIndex;

        /**
         * Set when each poll connection is opened and compared against send and message times.
         */
        private long lastPollTime;

        /**
         * Time the latest message was read from a poll.
         */
        private long lastMessageTime;

        /**
         * True when the next error should start a new error timer; it is set on start and by every
         * message read, and cleared by the first error of a streak.
         */
        private boolean firstPoll;

        /**
         * Start of the current error streak, used for the 120-second limit.
         */
        private long errorStart;

        /**
         * Last id acknowledged with 200, so the same acknowledgement is not sent twice.
         */
        private long lastAckId;

        /**
         * Messages are delivered strictly in transaction-id order, starting at 1.
         */
        private long nextExpectedId;

        /**
         * Largest out-of-order id seen so far; those messages are not stored.
         */
        private long highestSeenId;

        private final WVChatClient owner;

        PollWorker(final WVChatClient c) {
            owner = c;
            nextExpectedId = 1;
            pollTimeout = 5;
        }

        public final void run() {
            // Each run starts the back-off schedule from its shortest interval.
            retryIndex = 0;
            firstPoll = true;

            while (isRunning(owner)) {
                // Checks every 500 ms; an interrupt stops the whole client.
                while (!shouldPoll()) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                        setRunning(owner, false);
                        return;
                    }
                }
                // shouldPoll returns true once the client is logged out, so this check is what
                // ends the worker.
                if (!isLoggedIn(owner)) {
                    break;
                }

                int code = 0;
                try {
                    // Read-only connection; the query string carries the poll mode and the current
                    // timeout.
                    pollConnection = (HttpConnection) Connector.open(getChannelUrl(owner) + "&mode=poll&dc_timeout=" + pollTimeout, Connector.READ, true);
                    lastPollTime = System.currentTimeMillis();
                    code = pollConnection.getResponseCode();
                    pollStream = pollConnection.openInputStream();
                    if (code != HttpConnection.HTTP_OK) {
                        throw new IOException("HTTP response " + pollConnection.getResponseCode() + " " + pollConnection.getResponseMessage());
                    }

                    // Reads messages until the server ends the response with EOF, which closes
                    // this poll.
                    while (true) {
                        try {
                            final XPathWVMessage wvMsg = XPathWVMessage.read(pollStream);
                            firstPoll = true;
                            lastMessageTime = System.currentTimeMillis();
                            final long id = Long.parseLong(wvMsg.get(XPathWVMessage.TRANSACTION_ID).toString());
                            // Example with nextExpectedId 3: id 2 is dropped; id 5, seen for the
                            // first time, only raises highestSeenId; a later 5, or a 4 after 5,
                            // triggers sendAcks; id 3 is queued and nextExpectedId becomes 4.
                            if (id < nextExpectedId) {
                                //Discard silently
                                continue;
                            } else if (id > nextExpectedId) {
                                if (id > highestSeenId) {
                                    highestSeenId = id;
                                } else {
                                    // Acknowledges the last in-order id with 200 and rejects
                                    // highestSeenId with 420.
                                    sendAcks();
                                }
                            } else {
                                nextExpectedId++;
                                getIncomingQueue(owner).addElement(wvMsg);
                                if (System.currentTimeMillis() - lastPollTime < pollTimeout * 1000) {
                                    //A message arrived before the timeout ran out: poll with the longest timeout from now on.
                                    pollTimeout = Integer.MAX_VALUE;
                                }
                                // Wakes the dispatcher, which waits on this same queue.
                                synchronized (getIncomingQueue(owner)) {
                                    getIncomingQueue(owner).notify();
                                }
                            }
                        } catch (final EOFException e) {
                            closePoll();
                            break;
                        } catch (final WVMessageException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (final IOException e) {
                    e.printStackTrace();
                    // code is still 0 when the connection failed before a status was read.
                    handlePollError(code);
                }

            }
            // Closes any poll left open when the loop ends.
            closePoll();
        }

        // Acknowledges the last in-order message and rejects the highest out-of-order one
        private void sendAcks() throws IOException {
            // POSTs to the control channel URL without reading a response. Example: with
            // nextExpectedId 4 and lastAckId 2, it sends 200 for id 3 and records 3, then sends
            // 420 for highestSeenId.
            IOException e = null;
            HttpConnection dataConnection = null;
            OutputStream dataOutput = null;
            try {
                dataConnection = (HttpConnection) Connector.open(getChannelUrl(owner), Connector.READ_WRITE, true);
                dataConnection.setRequestMethod(HttpConnection.POST);

                dataOutput = dataConnection.openOutputStream();
                if (lastAckId != nextExpectedId - 1) {
                    createAckFor(owner, 200, nextExpectedId - 1).write(dataOutput);
                    lastAckId = nextExpectedId - 1;
                }

                createAckFor(owner, 420, highestSeenId).write(dataOutput);

                dataOutput.flush();

            } catch (final IOException ex) {
                e = ex;
            } finally {
                try {
                    dataOutput.close();
                } catch (final Exception ex) {
                }
                try {
                    dataConnection.close();
                } catch (final Exception ex) {
                }
            }
            if (e != null) {
                throw e;
            }
        }

        /**
         * Called every 500 ms. Returning true while logged out lets run() reach its logged-in
         * check and stop.
         */
        private boolean shouldPoll() {
            if (!isLoggedIn(owner)) {
                return true;
            }

            //Do poll if something was sent since the last poll
            if (getLastSendTime(owner) > lastPollTime) {
                // A request sent after the last poll restarts the schedule and polls at once.
                retryIndex = 0;
                return true;
            }

            //If a packet came in, reset the polling schedule.
            if (lastMessageTime > lastPollTime) {
                retryIndex = 0;
            }

            // Example after a reset: it polls once more than 5000 ms have passed, then waits 10000
            // ms, then 15000 ms, and so on.
            if (System.currentTimeMillis() - lastPollTime > getPollIntervals()[retryIndex]) {
                // The table has 20 entries; reaching index 20 steps back to 19, so the 900000 ms
                // interval repeats from then on.
                if (++retryIndex == getPollIntervals().length) {
                    retryIndex--;
                }
                return true;
            }
            return false;
        }

        /**
         * Every exception from close is swallowed, including NullPointerException when a field is
         * null, and both fields are cleared afterwards.
         */
        private void closePoll() {
            try {
                pollStream.close();
            } catch (final Exception e2) {
            }

            try {
                pollConnection.close();
            } catch (final Exception e2) {
            }

            pollStream = null;
            pollConnection = null;
        }

        private void handlePollError(final int code) {
            closePoll();
            // Go back to a short timeout and an early step of the polling schedule
            pollTimeout = 5;
            // Index 1 means the next poll comes 10000 ms after the failed one.
            retryIndex = 1;

            // Only the first error after a message, or after start, sets the timer, so a run of
            // errors is measured from its start.
            if (firstPoll) {
                errorStart = System.currentTimeMillis();
                firstPoll = false;
            }

            //Try again for a while before giving up
            if (code == 600 || System.currentTimeMillis() - errorStart > 120000) {
                setRunning(owner, false);
                getListener(owner).onError("Lost connection with the server (Control Channel)");
            }
        }
    }

    // -- Helper methods --------------------------------------
    private static XPathWVMessage createAck(final int resp, final long ackid) {
        // The transaction id is sent as a decimal string, the result code as an Integer.
        final XPathWVMessage msg = new XPathWVMessage();
        msg.type = XPathWVMessage.ACK;
        msg.set(XPathWVMessage.RESULT_CODE, new Integer(resp));
        msg.set(XPathWVMessage.TRANSACTION_ID, Long.toString(ackid));
        return msg;
    }

    private static String statusText(final int code) {
        // Used only to add a description to login's unexpected-code error; codes not listed give
        // "(Unknown)".
        switch (code) {
        case 100:
            return "Continue";
        case 101:
            return "Queued";
        case 102:
            return "Started";
        case 200:
            return "Succesful";
        case 201:
            return "Partially Successful";
        case 202:
            return "Accepted";
        case 400:
            return "Bad Request";
        case 401:
            return "Unauthorized";
        case 402:
            return "Bad Parameter";
        case 403:
            return "Forbidden";
        case 404:
            return "Not Found";
        case 405:
            return "Service Not Supported";
        case 408:
            return "Request Timeout";
        case 409:
            return "Invalid password";
        case 410:
            return "Unable to deliver";
        case 415:
            return "Unsupported Media Type";
        case 420:
            return "Invalid Transaction ID";
        case 422:
            return "UserID and ClientID do not match";
        case 423:
            return "Invalid Invitation ID";
        case 424:
            return "Invalid Search ID";
        case 425:
            return "Invalid Search Index";
        case 426:
            return "Invalid Message ID";
        case 431:
            return "Unauthorized Group Membership";
        case 432:
            return "Response too large";
        case 500:
            return "Internal server or network error";
        case 501:
            return "Not imlemented";
        case 503:
            return "Service Unavailable";
        case 504:
            return "Timeout";
        case 505:
            return "Version Not Supported";
        case 506:
            return "Service Not Agreed";
        case 507:
            return "Message queue is full";
        case 512:
            return "Unresponded Presence Request";
        case 516:
            return "Domain Not Supported";
        case 522:
            return "Unresponded Group Request";
        case 531:
            return "Unknown user";
        case 532:
            return "Recipient Blocked the Sender";
        case 533:
            return "Message Recipient Not Logged in";
        case 534:
            return "Message Recipient Unauthorized";
        case 535:
            return "Search timed out";
        case 536:
            return "Too many hits";
        case 537:
            return "Too broad search criteria";
        case 538:
            return "Message has been rejected";
        case 540:
            return "Header encoding not supported";
        case 541:
            return "Message has been forwared";
        case 542:
            return "Message has expired";
        case 543:
            return "No matching digest scheme supported";
        case 600:
            return "Session Expired";
        case 601:
            return "Forced Logout";
        case 603:
            return "Already Logged in";
        case 604:
            return "Invalid session (not logged in)";
        case 605:
            return "New value not accepted";
        default:
            return "(Unknown)";
        }
    }

    private static String toHex(final byte[] data) {
        // Example: byte -1 becomes 255 and is written as "ff"; byte 10 becomes "a" and gets a
        // leading zero, giving "0a".
        final StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int intval = data[i];
            if (intval < 0) {
                intval += 256;
            }
            String s = Integer.toHexString(intval);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * These static accessors let the inner workers, which hold an owner reference, read and change
     * the client's private state.
     */
    public static boolean isRunning(final WVChatClient client) {

        return client.running;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setRunning(final WVChatClient client, final boolean running) {
        return client.running = running;
    }

    public static boolean isLoggedIn(final WVChatClient client) {
        return client.loggedIn;
    }

    public static String getChannelUrl(final WVChatClient client) {
        return client.channelUrl;
    }

    public static Vector getIncomingQueue(final WVChatClient client) {
        return client.incomingQueue;
    }

    /**
     * Builds an acknowledgement for the poll worker; the client argument does not affect the
     * result.
     */
    public static XPathWVMessage createAckFor(final WVChatClient client, final int resp, final long ackid) {
        return client.createAck(resp, ackid);
    }

    public static long getLastSendTime(final WVChatClient client) {
        return client.lastSendTime;
    }

    public static int[] getPollIntervals() {
        return pollIntervals;
    }

    public static Controller getListener(final WVChatClient client) {
        return client.listener;
    }

    /**
     * Runs on the send worker's thread, so the shared data connection fields reflect that thread's
     * latest batch.
     */
    public static XPathWVMessage[] sendBatchFor(final WVChatClient client, final XPathWVMessage[] batch) throws Exception {
        return client.sendBatch(batch);
    }

    public static boolean setLoggedIn(final WVChatClient client, final boolean loggedIn) {
        return client.loggedIn = loggedIn;
    }

    /**
     * Stays 0 until a presence update with a value other than "ONLINE" is sent; the poll worker
     * compares it with lastPollTime.
     */
    private long lastSendTime;
}
