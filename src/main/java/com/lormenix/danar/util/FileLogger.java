/*
 * Appends one text line per call to a per-day log file in a fixed folder on external storage. Each
 * level method (v, d, i, w, e) has getFileContent build the line "level ::: timestamp ::: tag :::
 * message", then fileWrite opens that day's file in append mode, creating the folder and file if
 * needed, writes the line and closes the file. One shared instance comes from getInstance.
 * Failures are caught and printed, and the level methods discard fileWrite's result, so callers
 * never see a logging error.
 */
package com.lormenix.danar.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.Calendar;

public class FileLogger {
    
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static FileLogger mInstance = null;
    
    // SD CARD
    public static final String  SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    /**
     * The folder for every log file; only the file name inside it changes from day to day.
     */
    private String mLogFilePath = SDPath+"/.Sooil/AnyDANA_A_BLE/Log";
    /**
     * Each level's one-letter marker becomes the first field of a logged line.
     */
    private enum LOG_TYPE {
        VERBOSE("V"),DEBUG("D"),INFO("I"),WARN("W"),ERROR("E");
        String value = null;
        LOG_TYPE(String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
    }
    
    // get Logger
    public static FileLogger getInstance() {
      // Only the first call constructs the logger; every later call returns that same object.
      if(mInstance == null) {
          mInstance = new FileLogger();
      }
        return mInstance;
    }
    
    /**
     * Returns false if any step throws, for example when external storage cannot be written. The
     * file is opened and closed on each call, so nothing stays buffered between lines.
     */
    private boolean fileWrite(String contents) {
        boolean rValue = true;
        try {
            File file = new File(mLogFilePath, getLogTextFileName());
            // Missing folders must be created first, or createNewFile and FileWriter fail on the
            // very first write.
            if (!file.getParentFile().exists())
            {
                file.getParentFile().mkdirs();
            }
            // 존재하지 않을 때
            if (!file.exists()) {
                file.createNewFile();
            }
            // write the bytes in file
            BufferedWriter bfw = new BufferedWriter(new FileWriter(file,true));
            // The finally block closes the writer even if append throws, which also flushes the
            // buffered text to disk.
            try {
                bfw.append(contents);
                bfw.newLine();
            } finally {
                bfw.close();
            }
        }
        catch (Exception e) {
            rValue = false;
            e.printStackTrace();
        }
        return rValue;
    }
    
    /**
     * Builds "(yyyyMMdd) log.dat" from the current date. Calendar.MONTH is zero-based, so index 2
     * plus 1 becomes "03" after padding with "00". If formatting throws, the plain name "log.dat"
     * is kept.
     */
    private String getLogTextFileName() {
        String fileName = "log.dat";
        try {
            DecimalFormat decimalFormat = new DecimalFormat("00");
            DecimalFormat decimalFormatYear = new DecimalFormat("0000");
            
            Calendar calendar = Calendar.getInstance();
            fileName = "("+ decimalFormatYear.format(calendar.get(Calendar.YEAR)) + 
                    decimalFormat.format(calendar.get(Calendar.MONTH) + 1) +
                    decimalFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) +
                    ") log.dat";
        } catch (Exception e) {
            
        }
        return fileName;
    }

    /**
     * Produces "yyyy-MM-dd HH:mm:ss SSS", with a space rather than a dot before the milliseconds.
     * A value of 7 ms is padded to "007". It returns null if formatting throws.
     */
    private String getNowTimeText() {
        String timeString = null;
        try {
            DecimalFormat decimalFormat = new DecimalFormat("00");
            DecimalFormat decimalFormatLess = new DecimalFormat("000");
            DecimalFormat decimalFormatYear = new DecimalFormat("0000");

            Calendar calendar = Calendar.getInstance();

            timeString = decimalFormatYear.format(calendar.get(Calendar.YEAR)) + "-" +
                    decimalFormat.format(calendar.get(Calendar.MONTH)+1) +"-"+ 
                    decimalFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) +" "+
                    decimalFormat.format(calendar.get(Calendar.HOUR_OF_DAY)) +":"+
                    decimalFormat.format(calendar.get(Calendar.MINUTE)) +":"+
                    decimalFormat.format(calendar.get(Calendar.SECOND)) + " " +
                    decimalFormatLess.format(calendar.get(Calendar.MILLISECOND));
        } catch (Exception e) {
        
        }
        return timeString;
    }
    
    /**
     * For DEBUG, tag "BTLog" and message "x", the result is "D ::: <timestamp> ::: BTLog ::: x".
     */
    private String getFileContent(LOG_TYPE logType, String TAG, String message) {
        String fileContent = null;
        
        try {
            fileContent = logType.getValue() + " ::: " + getNowTimeText() + " ::: " + TAG + " ::: " + message;
        } catch (Exception e) {
            
        }
        return fileContent;
    }
    
    /**
     * Each level method writes exactly one line and ignores whether the write succeeded.
     */
    public void v(String TAG, String message) {
        fileWrite(getFileContent(LOG_TYPE.VERBOSE, TAG, message));
    }
    
    public void d(String TAG, String message) {
        fileWrite(getFileContent(LOG_TYPE.DEBUG, TAG, message));
    }
    
    public void i(String TAG, String message) {
        fileWrite(getFileContent(LOG_TYPE.INFO, TAG, message));
    }
    
    public void w(String TAG, String message) {
        fileWrite(getFileContent(LOG_TYPE.WARN, TAG, message));
    }
    
    public void e(String TAG, String message) {
        fileWrite(getFileContent(LOG_TYPE.ERROR, TAG, message));
    }
    
}
