/*
 * Empties the app's internal files directory and cache directory while keeping the directories
 * themselves.
 */
package storage;

import android.content.Context;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.io.File;

/**
 * The files the app keeps in its own storage.
 */
public final class DataStore {
    /**
     * Deletes the app's own files and cache, such as photos taken for the chat.
     */
    public static void clearAll() {
        Context context = PoTeApp.getAppContext();
        delete(context.getFilesDir(), false);
        delete(context.getCacheDir(), false);
    }

    /**
     * Depth-first: children are deleted before their parent, since File.delete cannot remove a
     * non-empty directory. listFiles is null for a plain file, which skips the loop. With self
     * false the starting directory is kept.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
