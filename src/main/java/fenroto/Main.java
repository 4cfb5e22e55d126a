/*
 * Entry point that, on the first start, creates one Controller, shows its status screen and runs
 * it on a new thread; later starts only resume its view, and destruction asks it to quit.
 */
package fenroto;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Controller;

public class Main extends MIDlet {
    
    public Controller chatApp;

    public Main() {
		
	}

    public void startApp()  
	throws MIDletStateChangeException {
        if (chatApp == null) {
            chatApp = new Controller(this);
            chatApp.showStatusScreen();
            new Thread(chatApp).start();
        } else {
			chatApp.resumeView();
		}
    }


    public void pauseApp()  {
    
    }

    public void destroyApp(boolean unconditional)  
    throws MIDletStateChangeException {
        chatApp.quit();
    }


}
