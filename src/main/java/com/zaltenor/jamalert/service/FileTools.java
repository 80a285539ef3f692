/*
 * Runs file jobs on paths under the user files folder, each returning 1 on success and 0 on
 * failure. Every job first turns its relative path into a File with resolve, which drops empty and
 * ".." segments. zipFolder writes the folder tree into one archive through the recursive addToZip.
 * trimFile shortens one file to its last lines, and trimFiles deletes old files from a folder. The
 * jobs share no state.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File jobs of the page scripts' "file" bridge (zipDir, rollUp, rollUpDir). Paths are relative to
 * the user files folder and stay under it; each job returns 1 when done and 0 on failure.
 */
public final class FileTools
{
    /**
     * For example, "a//../b/" splits into "a", "", "..", "b" and becomes "a/b". The joined path is
     * appended to userFilesDir exactly as it is, with no separator added.
     */
    private static File resolve(String relPath)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : relPath.split("/"))
        {
            if (part.length() == 0 || part.equals("..")) continue;
            if (sb.length() != 0) sb.append('/');
            sb.append(part);
        }
        return new File(JamalertServiceMainActivity.userFilesDir + sb);
    }

    // Zips the folder's files (sub folders included, paths relative to the folder) into toFileName,
    // which may lie inside it
    public final int zipFolder(String fromDirPath, String toFileName)
    {
        File dir = resolve(fromDirPath);
        if (!dir.isDirectory()) return 0;
        try
        {
            File target = resolve(toFileName);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
            // The target is passed down so the archive being written is never added to itself.
            addToZip(zip, dir, "", target);
            zip.close();
            return 1;
        }
        catch (IOException e)
        {
            Log.e("Jamalert", "zipFolder " + fromDirPath + ": " + e);
            return 0;
        }
    }

    /**
     * Recurses into sub folders, adding "name/" to the prefix at each level. A file c.txt in sub
     * folder b therefore becomes the entry "b/c.txt".
     */
    private static void addToZip(ZipOutputStream zip, File dir, String prefix, File target) throws IOException
    {
        byte[] buffer = new byte[8192];
        for (File file : dir.listFiles())
        {
            if (file.isDirectory())
            {
                addToZip(zip, file, prefix + file.getName() + "/", target);
                continue;
            }
            // This matters when toFileName lies inside the folder being zipped.
            if (file.equals(target)) continue;
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            int count;
            while ((count = in.read(buffer)) > 0) zip.write(buffer, 0, count);
            in.close();
            zip.closeEntry();
        }
    }

    // Once the file is over overSize bytes, only its last linesToKeep lines are kept
    public final int trimFile(String relPath, int linesToKeep, int overSize)
    {
        File file = resolve(relPath);
        if (!file.isFile()) return 0;
        // A file no larger than overSize is left unchanged and still counts as done.
        if (file.length() <= overSize) return 1;
        try
        {
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            reader.close();

            // The whole file is read into memory before this writer truncates it.
            FileWriter writer = new FileWriter(file, false);
            // With 5 lines and linesToKeep 3, this keeps subList(2, 5), the last three lines. With
            // linesToKeep 10 it keeps subList(0, 5), the whole file. Each kept line is written
            // back with a "\r\n" ending.
            for (String kept : lines.subList(Math.max(0, lines.size() - linesToKeep), lines.size()))
                writer.write(kept + "\r\n");
            writer.close();
            return 1;
        }
        catch (IOException e)
        {
            Log.e("Jamalert", "trimFile " + relPath + ": " + e);
            return 0;
        }
    }

    // Deletes the folder's files older than days days, the filesToKeep newest ones excepted
    public final int trimFiles(String relDir, int filesToKeep, int days)
    {
        File[] files = resolve(relDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                return file.isFile();
            }
        });
        // listFiles returns null when the path is not a readable folder.
        if (files == null) return 0;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b)
            {
                // Sorts newest first, so the first filesToKeep entries are the most recent files.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // The multiplier is a long so the product does not overflow int. For example, days 7 gives
        // 604800000 ms.
        long limit = System.currentTimeMillis() - days * 86400000L;
        int done = 1;
        for (int i = filesToKeep; i < files.length; i++)
        {
            // A failed delete sets the result to 0, but the loop goes on with the remaining files.
            if (files[i].lastModified() < limit && !files[i].delete()) done = 0;
        }
        return done;
    }
}
