/*
 * Writes raw bytes to a file in the temporary directory, but only while debug mode is on.
 * Otherwise open fails and every write returns false without writing. Call open, then write, then
 * close. Each returns false on failure after logging the exception.
 */
package com.ralritix.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugOutputFile {
    protected String path = null;
    protected File file = null;
    protected FileOutputStream fileOutputStream = null;
    
    final String getPath(){
        return path;
    }
    
    /*
     *  Open a file in the temporary directory (debug mode only)
     */
    
    public boolean open(String name){
        boolean result = false;
        
        // With debug off or a null name nothing is opened and false is returned.
        if (Debug.getDebug() && (name != null)) {
            file = new File(Utils.getTempDir(), name);   
            path = file.getAbsolutePath();
            
            try {
                // FileOutputStream truncates an existing file of the same name.
                fileOutputStream = new FileOutputStream(file);
                result = true;
            }
            catch (FileNotFoundException exc){
                Debug.log(Debug.FATAL, exc.toString());
            }
        }
        
        return result;
    }

    
    public boolean close() {
        boolean result = false;

        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
                // Clearing the stream makes a second close return true without touching it. path
                // is kept, so getPath still reports the last file.
                fileOutputStream = null;
                file = null;
                result = true;
            } catch (IOException exc) {
                Debug.log(Debug.FATAL, exc.toString());
            }
        } else {
            // nothing open, so nothing to close
            result = true;
        }

        return result;
    }
    
    public boolean write(byte b[]){
        // A null array throws here, because its length is read before any check.
        return write(b, 0, b.length);
    }
    
    public boolean write(byte b[], int offset, int count){
        boolean result = false;

        if (fileOutputStream != null) {
            try {
                fileOutputStream.write(b, offset, count);
                result = true;
            } catch (IOException exc) {
                Debug.log(Debug.FATAL, exc.toString());
            }
        }

        return result;
    }

}
