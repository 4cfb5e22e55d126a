/*
 * Draws a status canvas in one of four modes fixed at construction; the mode decides which
 * commands are attached and which routine paint calls after the shared background. showNotify
 * queues run on the display's serial queue, and run re-queues itself while the screen is shown in
 * a non-connect mode, repainting at most every 500 ms. Each repaint advances the shared animation
 * state, scrollOffset for the progress indicator and frameIndex for the text colour. The public
 * accountState field supplies the message text, and commandAction turns each command into a
 * controller call, with Continue and Exit also depending on the mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// canvas showing the splash, progress and connection status screens
public final class StatusScreen extends Canvas
  implements Runnable, CommandListener {

  // types of status screens
  public static final int TYPE_CONNECT = 0;
  public static final int TYPE_DISCONNECT = 1;
  public static final int TYPE_CONNECTFAIL = 2;
  public static final int TYPE_SPLASH = 3;


  private Controller controller;       // controller object
  private int mode;                    // mode (connect, disconnect, etc)
  private Command startCommand;        // user selected 'Start'
  private Command helpCommand;         // user selected 'Help'
  private Command optionsCommand;      // user selected 'Options'
  private Command continueCommand;     // user selected 'Continue'
  private Command exitCommand;         // user selected 'Exit'
  private long lastRepaintTime;        // time of last repaint
  /**
   * Shared by drawIconAndText and drawProgressBar; both step it through a four-colour array and
   * wrap it to 0, so it stays in 0..3.
   */
  private int frameIndex;              // index to current text colour
  /**
   * Horizontal offset of the indicator from the bar's left edge; may go negative after wrapping.
   */
  private int scrollOffset;            // offset of the progress indicator
 public String accountState;          // message to display
  /**
   *  Creates a connect/disconnect screen
   *
   *@param  controller  controller object
   *@param  mode        mode of the screen (connect/disconnect/fail/splash)
   */
  public StatusScreen(Controller controller, int mode) {
    this.controller = controller;
    this.mode = mode;

    // create menus
    if(mode == TYPE_CONNECT) {
      // connect
      startCommand = new Command(StringTable.getString(14), Command.SCREEN, 1);
      optionsCommand = new Command(StringTable.getString(35), Command.SCREEN, 2);
      exitCommand = new Command(StringTable.getString(20), Command.SCREEN, 3);

      this.addCommand(startCommand);
      this.addCommand(optionsCommand);
      this.addCommand(exitCommand);
    } else if(mode == TYPE_DISCONNECT || mode == TYPE_CONNECTFAIL) {
      // disconnected/connection failed
      continueCommand = new Command(StringTable.getString(23), Command.CANCEL, 1);
      this.helpCommand = new Command(StringTable.getString(53), Command.SCREEN, 2);

      this.addCommand(continueCommand);
      this.addCommand(helpCommand);
    }

    // The listener is set in every mode, so commandAction sees only the commands added above.
    this.setCommandListener(this);
  }


  /**
   *  Displays the connect/connectfail/disconnect screen
   *
   *@param  g  graphics object
   */
  public void paint(Graphics g) {
    int w = this.getWidth();
    int h = this.getHeight();

    if(mode == TYPE_CONNECT) {
      drawBackground(g,w,h);
      drawSplash(g,w,h);
    } else if(mode == TYPE_CONNECTFAIL || mode == TYPE_DISCONNECT) {
      drawBackground(g,w,h);
      drawProgressBar(g,w,h);
    } else if(mode == TYPE_SPLASH) {
      drawBackground(g,w,h);
      drawIconAndText(g,w,h);
    }
  }

  // draws a line icon and the message in a cycling colour
  private void drawIconAndText(Graphics g,int w,int h) {

    int x,y;
    x = w/2;
    y = h/2  - 4;

 // Each row is x1, y1, x2, y2 in units of size pixels, relative to the centre point just computed,
 // so 4 pixels per unit.
 int[][] segments = {
      {-1, 0, 0, 1}, {1, 0, 0, 1},
      {0, 1, 0, -2},
      {-2, -1, 2, -1}, {2, -1, 2, 2}, {2, 2, -2, 2}, {-2, 2, -2, -1},
    };
    int size = 4;
    g.setColor(0x001C88BF);
    for (int i = 0; i < segments.length; i++)
      g.drawLine(segments[i][0]*size + x, segments[i][1]*size + y,
    segments[i][2]*size + x, segments[i][3]*size + y);
      x = w/2;
      // The message starts 12 pixels below the vertical centre, under the icon.
      y = h/2  + 8  +  4;
    int[] colors  = {0x007EB9D7, 0x0057A5CD, 0x003092C4, 0x001C88BF};

       g.setColor(colors[frameIndex]);

     g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
     if(accountState != null) {
      g.drawString(accountState,x,y,Graphics.HCENTER|Graphics.TOP);
     }
     // Advances the colour once per paint, so with 500 ms repaints each colour shows for about
     // half a second.
     if(++frameIndex >= colors.length) {
        frameIndex = 0;
     }

  }

  /**
   *  Draws the progress bar/message
   *
   *@param  g  graphics object
   */
  private void drawProgressBar(Graphics g,int w,int h) {
    // progressbar here.
    int[] colors  = {0x007EB9D7, 0x0057A5CD, 0x003092C4, 0x001C88BF};
    int progressBarHeight = 10;
    // For w = 240, the bar is 80 wide, the indicator 40, and the bar starts at x = 80.
    int progressBarWidth =w/3;
    int progressIndicatorWidth = progressBarWidth/2;
    int progressBarX =  w/2 - progressBarWidth/2;
    int progressBarY =   h/2- progressBarHeight/2-5;
    // The clip is one pixel wider and taller than the bar because drawRect covers width + 1 by
    // height + 1 pixels; the indicator is cut off at the bar's edges as it slides.
    g.setClip(progressBarX,progressBarY,progressBarWidth+1,11);
      g.setColor(colors[0]);
      g.fillRect(progressBarX+ scrollOffset,progressBarY,progressIndicatorWidth,progressBarHeight);
     g.setColor(colors[3]);
      g.drawRect(progressBarX,progressBarY,progressBarWidth,progressBarHeight);
     scrollOffset+=3;
     // Once the indicator has moved fully past the right edge, it restarts at minus its own width,
     // so it slides in again from the left.
     if(scrollOffset> progressBarWidth)
       scrollOffset = -progressIndicatorWidth;
     g.setColor(colors[frameIndex]);
  int x = w/2;
     int y = progressBarY+progressBarHeight+5;
     // The clip is reset before drawing the message, which lies below the bar.
     g.setClip(0,0,w,h);

     g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
     if(accountState != null) {
      g.drawString(accountState,x,y,Graphics.HCENTER|Graphics.TOP);
     }
     if(++frameIndex >= colors.length) {
        frameIndex = 0;
     }
  }


  private void drawSplash(Graphics g,int w,int h) {
    Image splash = null;
    int y = 5;
    try {
      // createImage is static, so the call is made on the class even though splash is still null.
      splash  = splash.createImage("/logo.png");
    } catch(Exception  e) {
       // the logo stays null if it cannot be loaded
    }
    if(h > 160) {
      // On taller screens the logo is centred on the upper third: with h = 320 and a 60-pixel
      // logo, y = 106 - 30 = 76.
      y = (1*h)/3 - splash.getHeight()/2;
    }
    g.drawImage(splash,w/2,y,Graphics.HCENTER|Graphics.TOP);
    g.setColor(0x505070);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));

    // The empty entry leaves a blank line between the version and the two strings below it.
    String[] author = {controller.appVersion,"",StringTable.getString(73),StringTable.getString(74)};

    // Lines are placed upward from the bottom edge, with one extra line of margin on screens
    // taller than 160 pixels.
    int lastTextY = (h-2);
    if(h > 160)
      lastTextY-= g.getFont().getHeight();

    for(int i=author.length-1;i>=0;i--) {
      lastTextY-= g.getFont().getHeight();
      // A line is drawn only if it lies fully below the logo, so on short screens the top lines
      // are dropped first.
      if(lastTextY >(y + splash.getHeight()) && author[i] != null)
        g.drawString(author[i], w/2,lastTextY, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   *  Draws the background of the status screen
   *
   *@param  g  graphics object
   */
  private static void drawBackground(Graphics g,int w,int h) {
    g.setClip(0,0,w,h);
    // The drawing height is raised to at least 6/5 of the width, so the swirls keep their
    // proportions; with w = 240 the minimum is 288, and the clip hides anything past the real
    // canvas.
    if(h < (6*w)/5) {
      h = (6*w)/5;
    }
    g.setColor(0xe1f5fb);
    g.fillRect(0,0,w,h);
    // The swirls are skipped only when both the height and the 6/5-width minimum are below 128.
    if(h >= 128) {
    // now draw swirls
    g.setColor(0xffffff);
    g.fillArc(-(3*w)/10,h/2,(3*w)/5,h,0,360);
    g.fillArc(w-(3*w)/10,h/2,(3*w)/5,h,0,360);
    g.fillArc(w/2-(4*w)/10,h/2 + (3*h)/16,(4*w)/5,h,0,360);

    g.setColor(0xe1f5fb);
    // Background-coloured circles a third of the width across are cut into the white shapes.
    int diameter = (1*w)/3;
    g.fillArc(-(6*diameter)/10,h/2 + diameter/4,diameter,diameter,0,360);
    g.fillArc(w-(4*diameter)/10,h/2 + diameter/4,diameter,diameter,0,360);
    g.fillArc((w-diameter)/2,h/2 + (3*h)/16 + diameter/4,diameter,diameter,0,360);
    }

  }


  /**
   *  Runs a progressbar update thread. Stops when status screen is hidden
   */
  public void showNotify() {
    // Starts the repaint loop each time the canvas becomes visible, since run stops re-queuing
    // once it is hidden.
    controller.display.callSerially(this);
  }

  /**
   *  Progressbar update thread
   */
  public void run() {
    // Connect mode has no animation, so the loop ends here for it, as it does whenever the screen
    // is not shown.
    if(!isShown() || (mode != TYPE_DISCONNECT && mode != TYPE_CONNECTFAIL && mode != TYPE_SPLASH)) {
      return;
    }

    if((System.currentTimeMillis() - lastRepaintTime) > 500) {
      lastRepaintTime = System.currentTimeMillis();
      this.repaint();
    }

    // Re-queues itself at once, so the 500 ms check above sets the actual repaint rate.
    controller.display.callSerially(this);
  }


  public void commandAction(Command command, Displayable displayable) {
    if(command == startCommand) {
      controller.markOnline();
    } else if(command == helpCommand) {
      controller.showError();
    } else if(command == optionsCommand) {
      controller.login(this);
    } else if(command == continueCommand) {
      if(mode == TYPE_DISCONNECT) {
        controller.disconnect();
      } else if(mode == TYPE_CONNECTFAIL) {
        // A failed connection is reported as a logout of the current account name rather than a
        // disconnect.
        controller.onLoggedOut(controller.accounts.getWvName());
      }
    } else if(command == exitCommand) {
      if(mode == TYPE_CONNECTFAIL) {
        controller.midlet.notifyDestroyed();
      } else {
        controller.quit();
      }
    }
  }
}
