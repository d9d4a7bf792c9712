/*
 * Static helpers over java.io.File that load whole files into a DataReader and write DataWriter
 * contents out in one go. Write failures are printed, not thrown. init must run before readAsset,
 * which uses context. setBaseDir only stores baseDir and creates that folder; the other methods
 * take their folder as an argument.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * The app's file store: every file is dir + "/" + name, where dir is DataPaths.dataDir; reads
 * return null when the file is missing, writes create the parent folders. Assets come from the
 * context given to init.
 */
public class FileStore {

    static Context context;
    static String baseDir;

    public static void init(Context ctx) {
        // Uses the application context when there is one, so that a short-lived activity is not
        // held in the static field.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void setBaseDir(String dir) {
        baseDir = dir;
        new File(dir).mkdirs();
    }

    static byte[] readBytes(File f) {
        try {
            // A directory, a missing path or any read error gives null.
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static DataReader read(String dir, String name) {
        byte[] data = readBytes(new File(dir, name));
        return data == null ? null : new DataReader(data);
    }

    /**
     * Unlike read, this throws when the file is missing and decodes with the platform default
     * charset.
     */
    public static String readFileText(String dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), Charset.defaultCharset());
    }

    public static void writeBytes(byte[] data, int offset, int length, String dir, String name) {
        File f = new File(dir, name);
        // Creates the parent folders first so FileOutputStream can open a path inside new folders.
        prepareFile(f.getPath());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void write(DataWriter writer, String dir, String name) {
        // Passes size() so the unused tail of the writer's array is not written.
        writeBytes(writer.getBytes(), 0, writer.size(), dir, name);
    }

    public static DataReader readAsset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // Any failure, including a missing asset, returns null.
            return new DataReader(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    public static File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }

    public static void prepareFile(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null)
            parent.mkdirs();
    }

    public static void clearDir(String dir) {
        File[] files = listFiles(dir);
        // listFiles returns null when dir is not a folder. Only entries directly inside are
        // deleted, and delete leaves a non-empty subfolder in place.
        if (files != null)
            for (File f : files)
                f.delete();
    }

    public static void prepareDir(String dir, String archiveName) {
        new File(dir).mkdirs();
        // Removes an earlier archive of that name; delete on a missing file just returns false.
        delete(dir + "/" + archiveName);
    }

    public static void writeArchive(DataWriter zip, String dir, String archiveName) {
        write(zip, dir, archiveName);
    }

    public static void flush() {
        // writes go straight to their files: nothing is held back
    }
}
