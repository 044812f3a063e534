package com.rentenix.hcom;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Maps a DOS-style C: and D: drive view onto two Android folders, keeping a separate relative path
 * per drive.
 */
@SuppressWarnings("ALL")
public class FilesService {
    private static final String TAG = "HComDaemon";
    /**
     * Relative roots always begin and end with a separator, so base folder plus root is always a
     * full folder path.
     */
    private String C_RELATIVE_ROOT = File.separator;       // '/' on UN*X system
    private String D_RELATIVE_ROOT = File.separator;       // '/' on UN*X system
    private Boolean onCDrive = true;                       // we always start on C!
    private final Context appContext;
    private String CBASE_FOLDER = null;
    private String DBASE_FOLDER = null;
    private Boolean useExternalStorage;

    public FilesService(HComThread.SharedDirectorySettings sharedDir){
        this.appContext = sharedDir.androidContext;
        useExternalStorage = sharedDir.externalStorage;
        // If external storage is wanted but not mounted, D falls back to the app's own external
        // files folder. When that is not available either, DBASE_FOLDER stays null, as C does below.
        if (useExternalStorage && !isExternalStorageWritable()) {
            Log.e(TAG, "Cannot read or write to external storage - lets use downloads as D drive");
            useExternalStorage = false;
            // we still cant write so this is really a place where we drop files we are sent
            File externalFilesDir = this.appContext.getApplicationContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                DBASE_FOLDER = externalFilesDir.getAbsolutePath();
            }
        } else {
            // Reached both when external storage is writable and when it was never asked for.
            DBASE_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        ContextWrapper contextWrapper = new ContextWrapper(this.appContext.getApplicationContext());
        File dir = contextWrapper.getFilesDir();
        // If getFilesDir returns null, CBASE_FOLDER stays null and C paths become "null/...".
        if (dir!=null){
            CBASE_FOLDER = dir.getAbsolutePath();
        }
        Log.d(TAG, "DBASE_FOLDER: " + DBASE_FOLDER);
        Log.d(TAG, "CBASE_FOLDER: " + CBASE_FOLDER);
    }

    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public String getDOSDrive()
    {
        // Any drive letter other than C is taken as D.
        return onCDrive ? CDRIVE : DDRIVE;
    }

    public void setDOSDrive(String d)
    {
        // Only "C" selects C, ignoring case; any other string, even an invalid letter, selects D.
        if (d.compareToIgnoreCase(CDRIVE) == 0)
            onCDrive = true;
        else
            onCDrive = false;
    }

    private static final String DOS_SEPARATOR = "\\";
    private static final String HRD_EXTENSION = "hrd";
    /**
     * 0x42c is 1068, the last index of the 1069-byte header buffer read in isReadOnly.
     */
    private static final int READ_ONLY_BYTE_OFFSET = 0x42c;
    private static final String CDRIVE = "C";
    private static final String DDRIVE = "D";
    private static final String PARENT_FOLDER = "..";

    public String getCurrentDOSFolder()
    {
        // Example: on C at root "/sub/", this gives "C:\sub\".
        return (getDOSDrive() + ":" + (onCDrive ? C_RELATIVE_ROOT : D_RELATIVE_ROOT)).replace(File.separator.charAt(0), DOS_SEPARATOR.charAt(0));
    }

    protected File getRealCurrentFolder()
    {
        String fullpath = onCDrive ? (CBASE_FOLDER + C_RELATIVE_ROOT) : (DBASE_FOLDER + D_RELATIVE_ROOT);
        return new File(fullpath);
    }

    /**
     * Precondition: real starts with the current drive's base folder; the remainder after the base
     * becomes the new relative root, with a separator added.
     */
    private void setRealCurrentFolder(String real)
    {
        String relative = real.substring(onCDrive ? CBASE_FOLDER.length() : DBASE_FOLDER.length());
        if (onCDrive)
            C_RELATIVE_ROOT = relative + File.separator;
        else
            D_RELATIVE_ROOT = relative + File.separator;
    }

    private File rootFolder()
    {
        return onCDrive ? new File(CBASE_FOLDER) : new File(DBASE_FOLDER);
    }

    public boolean changeFolder(String folder)
    {
        // ".." is matched ignoring case; any other name is resolved under the current folder.
        if (folder.compareToIgnoreCase(PARENT_FOLDER) == 0) {
            // changing to ..
            if (getRealCurrentFolder().compareTo(rootFolder())==0)
                return false;   // already at base of drive, cannot go any higher! or down stream
            // getParent drops the trailing separator and last name, so setRealCurrentFolder adds a
            // separator back.
            setRealCurrentFolder(getRealCurrentFolder().getParent());
        } else {
            String tryPath = getRealCurrentFolder().getPath() + File.separator + folder;
            File changeDir = new File(tryPath);
            if (!changeDir.isDirectory())
                return false;           // is no such folder
            // Canonical check stops names like "../x" or links from leaving the drive's base
            // folder.
            if (!isWithinRootFolder(changeDir))
                return false;           // outside of the drive base folder
            // move to the returned path
            setRealCurrentFolder(tryPath);
        }
        return true;
    }

    private boolean isWithinRootFolder(File target)
    {
        try {
            String root = rootFolder().getCanonicalPath();
            String path = target.getCanonicalPath();
            // Adding the separator stops a sibling such as "/baseX" from passing as inside
            // "/base".
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            return false;
        }
    }

    public int getDOSDirectoryCount()
    {
        // Counts the synthetic "." and ".." entries that getDOSDirectoryListing adds.
        return 2 + getDirectoryCount("*.*");
    }

    public File[] getDOSDirectoryListing()
    {
        // "." and ".." always come first; if listing fails, only these two are returned.
        java.util.List<File> list = new java.util.LinkedList<File>();
        list.add(new File("."));
        list.add(new File(".."));

        File[] mainlist = getDirectoryListing("*.*");
        if (mainlist!=null)
            list.addAll(Arrays.asList(mainlist));
        return list.toArray(new File[ list.size() ] );
    }

    public int getDirectoryCount(String filter)
    {
        File[] dir = getDirectoryListing(filter);
        if (dir!=null)
            return dir.length;
        return 0;
    }

    public File[] getDirectoryListing(String filter)
    {
        File currdir = getRealCurrentFolder();
        if (currdir!=null)
            return currdir.listFiles(new WildcardFileFilter(filter));
        return null;
    }

    public boolean isReadOnly(File file) throws IOException
    {
        // TODO - hrd file either is card file or contains reference to card file: that might also be set to read only if card read only (from write prot tab or from set up menu)
        if (!file.canWrite())
            return true;        // java level FS check: can see easily if file is locked
        // Not so easy to see check if change protect a hrd, or that linked card is
        // Check if this is hrd file - if so we can read the protect/readonly byte from its bytes
        String file_name = file.getName();
        if (!file_name.toLowerCase().endsWith(HRD_EXTENSION))
            return false;       // not an hrd so cant be protect by this scheme: report as writable as rw based on OS support
        // Header check needs exactly 1069 bytes from one read; a shorter read counts as writable.
        FileInputStream hrd_file_input = new FileInputStream(file.getAbsoluteFile());
        try {
            byte[] buffer = new byte[READ_ONLY_BYTE_OFFSET + 1];
            if (hrd_file_input.read(buffer) != READ_ONLY_BYTE_OFFSET + 1)
                return false; // header too short: report as writable
            // Bytes 3 and 4 mark a card image; only then does the byte at READ_ONLY_BYTE_OFFSET
            // count.
            if (buffer[3] == 0x10 && buffer[4] == 0x00 && buffer[READ_ONLY_BYTE_OFFSET] == 0x01) {
                return true;        // 0001 in header is meta byte denoting a card image, then byte 42c is 1 (card write is on) or 0 (card write is off)
            }
        } finally {
            hrd_file_input.close();
        }
        return false;               // assume is in fact writable
    }

    // we now only allow ? and * - so wont have to deal with line ranges
    public static String wildcardToRegex(String wildcard){
        StringBuffer s = new StringBuffer(wildcard.length());
        s.append('^');
        for (int i = 0, is = wildcard.length(); i < is; i++) {
            char c = wildcard.charAt(i);
            switch(c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                // escape regex special characters
                case '(': case ')': case '.':
                case '[': case ']': case '^':
                case '$':
                case '{': case '}': case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return(s.toString());
    }

    private class WildcardFileFilter implements FileFilter {

        private final String regex;

        public WildcardFileFilter(String wildcard)
        {
            this.regex = wildcardToRegex(wildcard);
        }

        @Override
        public boolean accept(File pathname) {
            String file_name = pathname.getName();

            // Rejects names longer than 12 characters, the 8.3 limit with its dot.
            if (file_name.length() > 8+1+3)
                // is too long filename for 8.3 dos
                return false;
            // The first dot may be at index 8 at most, so base names up to 8 characters pass this
            // check.
            if (file_name.contains(".") && file_name.indexOf(".") > 8)
                // dot is too far out for 8.3 dos
                return false;
            if (!file_name.contains(".") && file_name.length() > 8)
                // extension-less file using more than 8 characters
                return false;

            return file_name.matches(regex);
        }
    }

    public String getDrives() {
        // One letter per drive, matching the CDRIVE and DDRIVE constants.
        return "CD";
    }
}
