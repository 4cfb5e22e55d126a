package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// A chat window
public final class ConversationCanvas extends Canvas implements CommandListener, Runnable {
	
	// Holds information about all potential message recipients
	public Vector buddies;
	
	// The current recipient
	public Buddy currentBuddy;
	
	// Colors of blinking pause marker
	private static final int[] indicatorColors = {0x55bbf0, 0xee2200};
	
	// Font for the header
	private static final Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	private Controller app;
	private TextBox inputBox;
	private List templateList;
	
	private Command openCommand;
	private Command closeCommand;	
	private Command insertCommand;
	private Command clearCommand;
	private Command sendCommand;
	private Command cancelCommand;
	private Command addTemplateCommand;
	private Command removeTemplateCommand;
	private Command backCommand;
	
	private int scrollOffset;
	private long lastRefreshTime;
	private boolean blinkOn;
	private boolean visible;

	public ConversationCanvas(Controller controller) {
		
		app = controller;
		
		// Create the containers for our chat logs
		buddies = new Vector();
		
		// Open the text entry
		openCommand = new Command(StringTable.getString(24), Command.SCREEN, 1);
		closeCommand = new Command(StringTable.getString(3), Command.BACK, 2);
		
		addCommand(openCommand);		
		addCommand(closeCommand);		
		setCommandListener(this);
	}
	
	// Scroll to the latest message and display the chat window
	public void showChat(Buddy buddy) {
		
		// Load the correct chat log
		currentBuddy = buddy;
		
		if (currentBuddy.conversation.dirty) {
			currentBuddy.conversation.loadLast();
		}
		currentBuddy.conversation.markRead();
		
		// Compute the display correctly so the log sutomatically scrolls to bottom
		scrollOffset = currentBuddy.conversation.layoutForWidth(getWidth());

		// Display the chat window
		app.display.setCurrent(this);
	}
	
	// Update (or add) a buddy to the buddylist
	public void updateBuddy(Buddy buddy) {
		
		// Update the display
		if (isShown()) {
			
			// Recalculate the position of each word
			scrollOffset = currentBuddy.conversation.layoutForWidth(getWidth());
			repaint();
		}
		
		// Update the list of buddies if this is a new recipient
		boolean found = false;
		// If several entries share the username, the last match wins because the loop does not
		// stop early.
		int index = 0;
		
		for (int i = 0; i < buddies.size(); i++) {
			
			Buddy entry = (Buddy)buddies.elementAt(i);
			
			if (entry.username.equals(buddy.username)) {
				found = true;
				index = i;
			}
		}
		
		// Store the chat updates for playback
		if (!buddy.conversation.dirty) {
			if (found) {
				buddies.setElementAt(buddy, index);
			}
			else {
				buddies.addElement(buddy);
			}
		}
	}

	// Compose a message for the current recipient
	private void showComposer(Buddy recipient) {
				
		// Create a text field
		currentBuddy = recipient;
		inputBox = new TextBox(StringTable.getString(25), "", 256, TextField.ANY);
		
		// Sony devices get an OK-type send command
		if (app.platform != null && app.platform.startsWith("Sony")) {
			sendCommand = new Command(StringTable.getString(27), Command.OK, 1);
		}
		else {
			sendCommand = new Command(StringTable.getString(27), Command.SCREEN, 1);
		}
		cancelCommand = new Command(StringTable.getString(23), Command.BACK, 2);
		insertCommand = new Command(StringTable.getString(28), Command.SCREEN, 3);
		clearCommand = new Command(StringTable.getString(29), Command.SCREEN, 4);
		
		inputBox.addCommand(sendCommand);
		inputBox.addCommand(cancelCommand);
		inputBox.addCommand(insertCommand);
		inputBox.addCommand(clearCommand);
		inputBox.setCommandListener(this);
		app.display.setCurrent(inputBox);
	}
	
	// Select a message template
	private void showTemplates() {
		
		templateList = new List(StringTable.getString(30), List.IMPLICIT);
		
		for (int i = 0; i < app.accounts.templates.size(); i++) {
			templateList.append((String)app.accounts.templates.elementAt(i), null);
		}
		
		addTemplateCommand = new Command(StringTable.getString(31), Command.SCREEN, 1);
		backCommand = new Command(StringTable.getString(32), Command.BACK, 2);
		removeTemplateCommand = new Command(StringTable.getString(33), Command.SCREEN, 3);
		
		templateList.addCommand(addTemplateCommand);
		templateList.addCommand(backCommand);
		templateList.addCommand(removeTemplateCommand);
		templateList.setCommandListener(this);
		app.display.setCurrent(templateList);
	}
	
	// Paint the screen and automatically scroll to latest chat
	public void paint(Graphics g) {
		
		// Clear the screen
		g.setColor(0xffffff);		
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Make sure there are messages before drawing UI
		if (currentBuddy == null || currentBuddy.conversation == null) {
			return;
		}
		
		// Draw the header and chat log
		int headerHeight = Math.max(headerFont.getHeight(), currentBuddy.getIcon().getHeight() + 2);
		drawHeader(g, 0, 0, getWidth(), headerHeight);
		// The 16-pixel strip sits at the right edge of the header row, not beside the messages.
		drawScrollBar(g, getWidth() - 16, 0, 16, headerHeight);
		drawMessages(g, 0, headerHeight, getWidth(), getHeight() - headerHeight);
	}
	
	// Draw the in-chat header
	private void drawHeader(Graphics g, int x, int y, int width, int height) {
		
		// Set up the layout
		g.setClip(x, y, width, height);
		g.setColor(0xe1f5fb);			
		g.fillRect(x, y, width, height);

		// Draw the user avatar
		g.drawImage(currentBuddy.getIcon(), 1, height / 2, Graphics.LEFT | Graphics.VCENTER);

		// Write the username
		g.setFont(headerFont);
		g.setColor(0xaa3333);
		g.drawString(currentBuddy.toString(), currentBuddy.getIcon().getWidth() + 3, (height - headerFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}
	
	// Draw the scroll bar
	private void drawScrollBar(Graphics graphics, int x, int y, int width, int height) {
		
		graphics.setClip(x, y, width, height);
		graphics.setColor(0xe1f5fb);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(blinkOn ? indicatorColors[1] : indicatorColors[0]);
		
		// Draw the pause indicator
		int indicatorWidth = 5;
		int indicatorHeight = 10;
		// The indicator is two ramps of five lines each, with a two-pixel gap; starting at width/2
		// - 6 keeps it roughly centred (x + 2 for width 16).
		int barX = x + (width / 2) - indicatorWidth - 1;
		int barY = (height / 2);
		
		// Each step widens the line by one pixel each side: heights 0, 2, 4, 6, 8, then the
		// mirrored ramp shrinks back.
		for (int i = 0; i < indicatorHeight; i+=2) {
			graphics.drawLine(barX, barY - (i / 2), barX, barY + (i / 2));
			barX++;
		}
		
		barX+= 2;
		
		for (int i = indicatorHeight - 1; i >= 0; i-=2) {
			graphics.drawLine(barX, barY - (i / 2), barX, barY + (i / 2));
			barX++;
		}
	}

	// Show all messages for this recipient
	private void drawMessages(Graphics g, int x, int y, int width, int height) {
				
		// Lay out the log for the screen width and get its total height
		int messageHeight = currentBuddy.conversation.layoutForWidth(getWidth());
		
		// Lock the scroll position between the bottom of the screen and the beginning of the text
		scrollOffset = scrollOffset <= 0 ? 0 : messageHeight < height ? 0 : scrollOffset > messageHeight - height ? messageHeight - height : scrollOffset;
		
		// Contain the chat log so it fits correctly in the display
		g.setClip(x, y, width, height);	
		
		// The log is drawn shifted up by scrollOffset so the visible slice starts at y.
		currentBuddy.conversation.paint(g, getWidth(), y - scrollOffset);
	}

	public void keyPressed(int key) {
		
		// Typing on a number key opens the message composer
		if ((key >= '0' && key <= '9') || key == '*' || key == '#') {
			showComposer(currentBuddy);
			return;
		}

		// Directionpad support
		switch (getGameAction(key)) {
			case Canvas.UP:
				// Up scrolls one small-font line and down scrolls two; drawMessages clamps any
				// overshoot on the next paint.
				scrollOffset-= ChatHistory.smallFont.getHeight();
				repaint();
				break;
			case Canvas.LEFT:
				app.previousBuddy();
				break;
			case Canvas.RIGHT:
				app.nextBuddy();
				break;
			case Canvas.DOWN:
				scrollOffset+= ChatHistory.smallFont.getHeight() * 2;
				repaint();
				break;
		}
	}

	public void commandAction(Command action, Displayable screen) {
		
		if (screen == this) {
		
			if (action == openCommand || action == List.SELECT_COMMAND) {

				showComposer(currentBuddy);
			}
			else if (action == closeCommand || action == backCommand) {

				// Return to the main buddylist
				currentBuddy.conversation.markRead();
				app.showBuddyList();
			}
		}
		else if (screen == inputBox) {
		
			if (action == sendCommand || action == List.SELECT_COMMAND) {
			
				app.showChat(currentBuddy);
				app.sendMessage(currentBuddy, inputBox.getString());										
				currentBuddy.conversation.markRead();
			}
			else if (action == cancelCommand || action == backCommand) {
			
				app.showChat(currentBuddy);
			}
			else if (action == insertCommand) {
				
				showTemplates();
			}
			else if (action == clearCommand) {

				// Add to list of templates				
				if (!inputBox.getString().equals("")) {
					app.accounts.templates.addElement(inputBox.getString());
					app.accounts.saveConfig();		
				}
			}
		}
		else if (screen == templateList) {
			
			if (action == addTemplateCommand || action == List.SELECT_COMMAND) {

				// Guards against an empty template list, where getSelectedIndex gives -1.
				if (templateList.size() > 0) {
					inputBox.setString(inputBox.getString() + templateList.getString(templateList.getSelectedIndex()));

					app.display.setCurrent(inputBox);
				}
			}
			else if (action == backCommand) {
				app.display.setCurrent(inputBox);
			}
			else if (action == removeTemplateCommand) {

				if (templateList.size() > 0) {
					app.accounts.templates.removeElementAt(templateList.getSelectedIndex());
					app.accounts.saveConfig();

					// The list is rebuilt so its rows stay aligned with templates after the
					// removal.
					showTemplates();
				}
			}
		}
	}
	
	// Toggle the pause indicator every 750 ms while the canvas is shown
	public void run() {
		
		if (visible) {
			
			if (System.currentTimeMillis() - lastRefreshTime > 750) {
				
				lastRefreshTime = System.currentTimeMillis();
				// The marker only turns on when an auth is pending; otherwise it stays off, so it
				// blinks only during that state.
				blinkOn = !blinkOn && app.accounts.hasPendingAuth();
				repaint();
			}

			// Re-queues itself on the UI thread while visible; hideNotify clears the flag, which
			// ends the loop after the next pass.
			app.display.callSerially(this);
		}
	}
	
	public void showNotify() {

		visible = true;
		// Starts the blink loop each time the canvas is shown.
		run();
	}
	
	public void hideNotify() {

		visible = false;
	}
}
