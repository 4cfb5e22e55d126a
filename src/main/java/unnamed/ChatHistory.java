/*
 * Keeps the last fifteen chat messages of one conversation, lays them out with word wrap and
 * smilie images on a MIDP screen, and stores the newest one in a record store. addMessage shifts
 * every slot array left so the last index holds the newest entry, tokenizes the text, re-measures
 * the layout and saves it. paint both draws and, given a null Graphics, measures, leaving the
 * bottom of the content in cursorY. layoutForWidth caches that height per width, and loadLast
 * restores the stored message through addMessage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ChatHistory
{
    /**
     * paint and colorFor compare senders to this by reference; its messages get an extra trailing
     * string.
     */
    public static final Buddy systemSender = new Buddy(null, "UndelBud");
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Parallel by index to smilieImagePaths and smilieImages; findSmilie only tests tokens of 2 or
     * 3 characters, so every code must keep that length.
     */
    private static final String[] smilieCodes = { ":)", ":p", ":s", ";)", ":(" };
    /**
     * An entry stays null when its image fails to load; findSmilie then returns null and the code
     * is drawn as plain text.
     */
    private static final Image[] smilieImages;
    private Buddy localUser;
    private Buddy[] senders;
    /**
     * One entry per message, holding the tokens from tokenize, each ending with the separator that
     * closed it.
     */
    private char[][][] messageBodies;
    private String[] messageIds;
    private int[] flags;
    public boolean hasNew;
    public boolean dirty;
    /**
     * Pen position written by paint; after a pass cursorY is the bottom edge of the laid-out
     * content.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Starts at 0 until layoutForWidth sets it; addMessage measures with whatever width is stored
     * here.
     */
    private int layoutWidth;
    private int contentHeight;
    private static final String[] smilieImagePaths;
    
    static {
        // Order must match smilieCodes, since the same index links a code to its image.
        smilieImagePaths = new String[] { "/smilies/smile.png", "/smilies/tongue.png", "/smilies/confused.png", "/smilies/wink.png", "/smilies/sad.png" };
        smilieImages = new Image[ChatHistory.smilieImagePaths.length];
        for (int i = 0; i < ChatHistory.smilieImagePaths.length; ++i) {
            try {
                ChatHistory.smilieImages[i] = Image.createImage(ChatHistory.smilieImagePaths[i]);
            }
            catch (Exception e) {
            }
        }
    }
    
    public ChatHistory(final Buddy parent) {
        this.localUser = parent;
        this.hasNew = false;
        this.dirty = true;
        this.initArrays();
    }
    
    /**
     * All four arrays must keep the same length, because addMessage shifts them together and paint
     * reads them by a shared index.
     */
    private void initArrays() {
        this.senders = new Buddy[15];
        this.messageBodies = new char[15][][];
        this.messageIds = new String[15];
        this.flags = new int[15];
    }
    
    /**
     * Drops the oldest message but never the newest; returns false when there was none to drop.
     */
    public final boolean deleteOldest() {
        // Slots fill from the end, so the lowest non-null index is the oldest; the cleared slot is
        // then skipped by paint.
        for (int i = 0; i < this.messageBodies.length - 1; ++i) {
            if (this.messageBodies[i] != null) {
                this.senders[i] = null;
                this.messageBodies[i] = null;
                this.messageIds[i] = null;
                return true;
            }
        }
        return false;
    }
    
    public final synchronized void addMessage(final Buddy sender, final String message, final String messageId) {
        // Shifting left discards slot 0 and frees the last slot, so a full history loses its
        // oldest message on each add; flags moves too to stay aligned, but its last entry is not
        // reset.
        System.arraycopy(this.senders, 1, this.senders, 0, this.senders.length - 1);
        System.arraycopy(this.messageBodies, 1, this.messageBodies, 0, this.messageBodies.length - 1);
        System.arraycopy(this.messageIds, 1, this.messageIds, 0, this.messageIds.length - 1);
        System.arraycopy(this.flags, 1, this.flags, 0, this.flags.length - 1);
        this.senders[this.senders.length - 1] = sender;
        this.messageBodies[this.messageBodies.length - 1] = tokenize(message);
        this.messageIds[this.messageIds.length - 1] = messageId;
        this.dirty = false;
        this.hasNew = true;
        // a null Graphics only measures the layout
        this.paint(null, this.layoutWidth, 0);
        // Cached so layoutForWidth can return the height without another pass.
        this.contentHeight = this.cursorY;
        // Overwrites the stored copy with this message, including when loadLast is the caller.
        this.saveLast();
    }
    
    /**
     * Re-measures only when the width changes; otherwise returns the cached height that addMessage
     * keeps current.
     */
    public final synchronized int layoutForWidth(final int width) {
        if (this.layoutWidth != width) {
            this.layoutWidth = width;
            this.paint(null, this.layoutWidth, 0);
            this.contentHeight = this.cursorY;
        }
        return this.contentHeight;
    }
    
    /**
     * id must be non-null; the first matching slot wins, and the text includes the separators and
     * the spaces tokenize put around smilie codes.
     */
    public final String getTextById(final String id) {
        for (int i = 0; i < this.messageIds.length; ++i) {
            if (id.equals(this.messageIds[i])) {
                return joinChars(this.messageBodies[i]);
            }
        }
        return null;
    }
    
    /**
     * Tokens are joined unchanged because each already carries its separator.
     */
    private static final String joinChars(final char[][] messageBody) {
        final StringBuffer message = new StringBuffer();
        for (int j = 0; j < messageBody.length; ++j) {
            message.append(messageBody[j]);
        }
        return message.toString();
    }
    
    public final void markRead() {
        this.hasNew = false;
    }
    
    /**
     * chartop holds the tallest item on the current line; when an item would pass width, cursorY
     * advances by it and cursorX returns to 1. For example, with width 100, cursorX 90 and a
     * 20-pixel word, the word moves to a new line. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final synchronized void paint(final Graphics g, final int width, final int top) {
        if (g != null) {
            g.setFont(ChatHistory.smallFont);
        }
        this.cursorX = 1;
        this.cursorY = top + 4;
        int chartop = 0;
        for (int i = 0; i < this.messageBodies.length; ++i) {
            if (this.messageBodies[i] != null) {
                final int color = this.colorFor(i);
                if (g != null) {
                    g.setColor(color);
                }
                if (this.senders[i] == this.localUser) {
                    if (g != null) {
                        g.drawString("> ", this.cursorX, this.cursorY, 20);
                    }
                    // Advances by the width of " >", which has the same characters as the drawn ">
                    // ".
                    this.cursorX += ChatHistory.smallFont.stringWidth(" >");
                }
                final char[][] tokens = this.messageBodies[i];
                for (int j = 0; j < tokens.length; ++j) {
                    char[] chars = tokens[j];
                    Object obj;
                    // A null result covers both non-smilies and smilies whose image failed to
                    // load; both go to the text branch.
                    if (findSmilie(chars) != null) {
                        obj = findSmilie(chars);
                        chars = null;
                    }
                    else {
                        obj = chars;
                        chars = null;
                    }
                    if (obj instanceof Image) {
                        final Image image = (Image)obj;
                        if (this.cursorX + image.getWidth() > width) {
                            this.cursorY += chartop;
                            this.cursorX = 1;
                            chartop = 0;
                        }
                        if (g != null) {
                            g.drawImage(image, this.cursorX, this.cursorY, 20);
                        }
                        this.cursorX += image.getWidth() + ChatHistory.smallFont.stringWidth(" ");
                        if (image.getHeight() > chartop) {
                            // A taller image sets the line height to its height plus one pixel of
                            // spacing.
                            chartop = image.getHeight() + 1;
                        }
                    }
                    else {
                        char[] messageBody = (char[])obj;
                        obj = null;
                        // skip a lone space at the start of a line
                        if (this.cursorX > 1 || messageBody.length != 1 || messageBody[0] != ' ') {
                            if (this.cursorX + ChatHistory.smallFont.charsWidth(messageBody, 0, messageBody.length) > width) {
                                this.cursorY += chartop;
                                this.cursorX = 1;
                                chartop = 0;
                            }
                            if (g != null) {
                                g.drawChars(messageBody, 0, messageBody.length, this.cursorX, this.cursorY, 20);
                            }
                            this.cursorX += ChatHistory.smallFont.charsWidth(messageBody, 0, messageBody.length);
                            if (ChatHistory.smallFont.getHeight() > chartop) {
                                chartop = ChatHistory.smallFont.getHeight();
                            }
                            messageBody = null;
                        }
                    }
                }
                // Messages from systemSender get string 26 appended, wrapped by the same rule as
                // the tokens.
                if (this.senders[i] == ChatHistory.systemSender) {
                    if (this.cursorX + ChatHistory.smallFont.stringWidth(StringTable.getString(26)) > width) {
                        this.cursorX = 1;
                        this.cursorY += chartop;
                        chartop = 0;
                    }
                    if (g != null) {
                        g.drawString(StringTable.getString(26), this.cursorX, this.cursorY, 20);
                    }
                    this.cursorX += ChatHistory.smallFont.stringWidth(StringTable.getString(26));
                }
                // Every message starts on a fresh line with a 4-pixel gap after it, matching the
                // 4-pixel offset at the top.
                this.cursorX = 1;
                this.cursorY += 4 + chartop;
                chartop = 0;
            }
        }
    }
    
    private static final Image findSmilie(final Object token) {
        // trim drops the token's trailing separator and lowercasing lets ":P" match ":p"; for
        // example ":P " becomes ":p".
        final String compToken = new String((char[])token).trim().toLowerCase();
        if (compToken.length() < 2 || compToken.length() > 3) {
            return null;
        }
        for (int i = 0; i < ChatHistory.smilieImagePaths.length; ++i) {
            if (ChatHistory.smilieCodes[i].length() == compToken.length()) {
                if (ChatHistory.smilieCodes[i].equals(compToken)) {
                    Image retVal = null;
                    try {
                        retVal = ChatHistory.smilieImages[i];
                    }
                    catch (Exception e) {
                    }
                    return retVal;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns RGB values for setColor, testing in this order. The "." check is a reference
     * comparison, which matches the literal passed by loadLast because equal string literals are
     * interned, but not an equal string built at run time.
     */
    private final int colorFor(final int i) {
        if (this.senders[i] == null) {
            return 28597;
        }
        if (this.senders[i] == this.localUser) {
            return 11154227;
        }
        if (this.senders[i] == ChatHistory.systemSender) {
            return 4473924;
        }
        // "." marks a message restored from the record store
        if (this.messageIds[i] == ".") {
            return 6710886;
        }
        return 0;
    }
    
    /**
     * Writes the newest sender's username and text as two UTF strings into a store named after the
     * local user's username; any failure is silently ignored.
     */
    private void saveLast() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream imDataOutputStream = new DataOutputStream(baos);
            // Nothing is saved when the newest slot has no sender, or when its username is null.
            if (this.senders[this.senders.length - 1] == null) {
                return;
            }
            final String sender = this.senders[this.senders.length - 1].username;
            final String message = joinChars(this.messageBodies[this.messageBodies.length - 1]);
            if (sender != null && message != null) {
                imDataOutputStream.writeUTF(sender);
                imDataOutputStream.writeUTF(message);
                final byte[] messageArr = baos.toByteArray();
                final RecordStore history = RecordStore.openRecordStore(this.localUser.username, true);
                // The first save adds a record; later saves overwrite the first enumerated record,
                // so this method keeps one entry.
                if (history.getNumRecords() == 0) {
                    history.addRecord(messageArr, 0, messageArr.length);
                }
                else {
                    final int id = history.enumerateRecords(null, null, false).nextRecordId();
                    history.setRecord(id, messageArr, 0, messageArr.length);
                }
                history.closeRecordStore();
                baos.close();
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Opening without create throws when no history exists; the exception is caught and nothing is
     * added. An empty stored sender name restores as a null sender, any other name as the local
     * user, with id ".".
     */
    public final void loadLast() {
        Exception ex = null;
        try {
            final RecordStore history = RecordStore.openRecordStore(this.localUser.username, false);
            final byte[] messageArr = history.enumerateRecords(null, null, false).nextRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(messageArr);
            final DataInputStream imDataInputStream = new DataInputStream(bais);
            final String sender = imDataInputStream.readUTF();
            final String message = imDataInputStream.readUTF();
            final ChatHistory chatHistory = this;
            Buddy sender2;
            if (sender.equals("")) {
                sender2 = null;
            }
            else {
                sender2 = this.localUser;
            }
            chatHistory.addMessage(sender2, message, ".");
            history.closeRecordStore();
            bais.close();
        }
        catch (Exception e) {
            ex = e;
        }
    }
    
    /**
     * Splits a message into tokens, first padding smilie codes with spaces. For example "hi:)x"
     * becomes "hi :) x", giving tokens "hi ", ":) " and "x".
     */
    private static final char[][] tokenize(String message) {
        int lasti;
        // surround every smilie code with spaces so it becomes its own token
        for (int i = 0; i < ChatHistory.smilieCodes.length; ++i) {
            for (int lasti2 = lasti = message.indexOf(ChatHistory.smilieCodes[i]); lasti >= 0; lasti = lasti2) {
                StringBuffer newMessage = new StringBuffer(message);
                // The space after the code goes in first so lasti2 still points at the code's
                // start for the second insert.
                newMessage.insert(lasti + ChatHistory.smilieCodes[i].length(), ' ');
                newMessage.insert(lasti2, ' ');
                message = newMessage.toString();
                newMessage = null;
                // The search resumes past the code plus its two inserted spaces, so the same
                // occurrence is not padded again.
                lasti2 = message.indexOf(ChatHistory.smilieCodes[i], lasti + ChatHistory.smilieCodes[i].length() + 2);
            }
        }
        final Vector tmpTokens = new Vector();
        StringBuffer sb = new StringBuffer();
        final char[] chars = message.toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            final char c = chars[j];
            // The separator stays at the end of its token, so "a, b" gives "a,", " " and "b".
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == ',') {
                sb.append(c);
                tmpTokens.addElement(sb.toString().toCharArray());
                sb = null;
                sb = new StringBuffer();
            }
            else {
                sb.append(c);
            }
        }
        // Trailing text without a separator becomes the last token; an empty message yields no
        // tokens, and paint then adds only the 4-pixel gap.
        if (sb.length() > 0) {
            tmpTokens.addElement(sb.toString().toCharArray());
        }
        sb = null;
        final char[][] tokens = new char[tmpTokens.size()][];
        tmpTokens.copyInto(tokens);
        return tokens;
    }
}
