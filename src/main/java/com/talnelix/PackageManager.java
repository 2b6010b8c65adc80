/*
 * Copies a bundled asset into the app's private files folder under a content key. A side file
 * holds the installed version, so a repeat call with the same version does nothing. A copy happens
 * when the target is missing, when the version file is missing or unreadable, or when it holds
 * another version.
 */
package com.talnelix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs content packages from the app's assets into its files folder, where the engine reads
 * them by content key.
 */
public class PackageManager
{
    /**
     * Copies the asset to files/contentKey and records the version in files/contentKey.version.
     * When that version is already installed nothing is copied.
     */
    public static void installPackage(Context context, String assetFilename, String contentKey, int version) throws IOException
    {
        File target = new File(context.getFilesDir(), contentKey);
        File versionFile = new File(context.getFilesDir(), contentKey + ".version");
        String versionText = Integer.toString(version);

        // For example, version 3 gives "3". A version file holding "3" next to an existing target
        // skips the copy, while "2" or no file copies again.
        if (target.exists() && versionText.equals(readVersion(versionFile))) return;

        // The version is written only after a complete copy, so a failed copy is retried next time.
        try (InputStream in = context.getAssets().open(assetFilename);
             OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[8192];
            int read;

            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }

        try (FileWriter writer = new FileWriter(versionFile))
        {
            writer.write(versionText);
        }
    }

    /**
     * Returns the first line, or null when the file is missing or empty. Null never equals a
     * version text, so it always leads to a copy.
     */
    private static String readVersion(File versionFile)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile)))
        {
            return reader.readLine();
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
