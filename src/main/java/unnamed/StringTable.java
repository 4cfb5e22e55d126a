/*
 * A static table of display strings looked up by number. The first lookup loads it from a record
 * store and, failing that, from a bundled resource, which is then copied into the record store for
 * later runs. Both sources share the header-checked layout that readTable parses and saveToRms
 * writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class StringTable {
    
    /**
     * Loaded strings; a string's position is the number callers pass to getString.
     */
    private static Vector strings = new Vector();
    private static boolean loaded;
    /**
     * The first two characters, lowercased, of the microedition.locale property, or en when it is
     * unset; only saveToRms uses it.
     */
    private static String locale = detectLocale();
    private static int revision;
    private static long timestamp;
    
    /**
     * While nothing has loaded, each call retries both sources; if both fail the table stays empty
     * and elementAt throws.
     */
    public static String getString(int index) {
        if (!loaded && !loadFromRms()) {
            loadFromFile();
        } 
        return (String) strings.elementAt(index);
    }
    
    public static String getFormattedString(int index, String substitute) {
        String original = getString(index);
        String formatString = "{@sub}";
        String res = original;
        int subLoc;
        while ((subLoc = res.indexOf(formatString)) != -1) {                        
            res = res.substring(0, subLoc) + substitute + res.substring(subLoc + formatString.length());
        }
        return res;
    }
    
    private static String detectLocale() {
        String property = System.getProperty("microedition.locale");
        String tempLocale = property == null ? null : property.substring(0, 2).toLowerCase();        
        if (tempLocale != null) {
            return (tempLocale.substring(0, 2));
        } else {
            return "en";
        }
    }
    
    /**
     * Loads only from the record store, not the resource; returns the timestamp of the last
     * successful read, or 0 if none set it.
     */
    public static long getTimestamp() {
        if (!loaded) {
            loadFromRms();
        }
        return timestamp;
    }
    
    private static boolean loadFromRms() {
        try {   
            RecordStore rs = RecordStore.openRecordStore("Strings.1", false); 
            RecordEnumeration re = rs.enumerateRecords(null,null,false);               
            byte data[] = re.nextRecord();               
            ByteArrayInputStream savedBytes = new ByteArrayInputStream(data);
            DataInputStream savedRecords = new DataInputStream(savedBytes);  
            readTable(savedRecords);        
        } catch (Exception e) {
            loaded = false;
            return false;
        }
        loaded = true;        
        return true;
    }
    
    /**
     * A missing resource yields a null stream, so the first read fails and the method returns
     * false; a successful read is copied to the record store.
     */
    private static boolean loadFromFile() {
      String	  path= "/en.pak";
        
        try {
            
            DataInputStream file = new DataInputStream(Thread.currentThread().getClass().getResourceAsStream(path));
            readTable(file);
            
        } catch (Exception e) {   
            loaded = false;
            return false;
        }        
        loaded = true;
        saveToRms();
        return true;
    }
    
    /**
     * Throws unless the header holds the same magic number and format 2 that saveToRms writes.
     * Timestamp and revision are optional trailers: if the data ends before them the error is
     * ignored and their previous values stay.
     */
    private static void readTable(DataInputStream savedRecords) 
    throws Exception {   
        int magic = savedRecords.readInt();
        int format = savedRecords.readInt();            
        String fileLocale = savedRecords.readUTF();
        if (magic != 1890216891 || format != 2) {
            throw new Exception("Incorrect file format/version");
        } else {
            
            // Load Strings
            
            int stringCount = savedRecords.readInt();
            // Cleared only after the header check passes, so a rejected header leaves the previous
            // table in place.
            strings.removeAllElements(); 
            for (int i=0;i<stringCount;i++) {
                strings.addElement(savedRecords.readUTF());                
            }
            
            try {
                timestamp = savedRecords.readLong();
            } catch (Exception e) {    
              
            }
            
            try {
                revision = savedRecords.readInt();
            } catch (Exception e) {                
                
            }
            
        }                      
    }
    
    /**
     * Failures are ignored; the next start then falls back to the resource again.
     */
    private static void saveToRms() {        
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeInt(1890216891);
            ds.writeInt(2);   
            ds.writeUTF(locale);
            
            // Save strings
            
            ds.writeInt(strings.size());
            for (int i=0;i<strings.size();i++) {
                ds.writeUTF((String) strings.elementAt(i));
            }            
            ds.writeLong(timestamp);
            ds.writeInt(revision);
            byte data[] = bs.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("Strings.1", true);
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
    
    
}
