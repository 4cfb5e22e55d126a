package fenroto.port;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/*
 * Platform-specific hooks for optional features.
 */

public class Extensions {
    
    /**
     * Only level 2 changes the status screen; every other value, including this 0, gets the
     * default commands.
     */
    public static int getFeatureLevel() {
        /*
         * Feature level of the platform port; level 2 adds extra commands
         * to the status screen.
         */
        return 0;
    }

    /**
     * The sound comes from the platform's INFO alert type, so what is heard depends on the device.
     */
    public static void playInfoSound(Display display) {
         AlertType.INFO.playSound(display);
    }

 
    
    public static void playAlarmSound(Display display) {
         AlertType.ALARM.playSound(display);
    }
    
}
