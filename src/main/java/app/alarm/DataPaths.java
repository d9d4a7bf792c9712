/*
 * Holds the directory where the alarm and global data files are read and written.
 */
package app.alarm;

public class DataPaths {
    public static String dataDir;
}
