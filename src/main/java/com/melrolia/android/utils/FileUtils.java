/*
 * Deletes, copies and zips files and folder trees by walking them recursively, one child at a
 * time. Each public method that takes a String turns the path into a File and passes it on. copy
 * and addToZip both end in write, which moves bytes between streams that its callers open and
 * close. fileToZip names each entry by its path under the source's own name, so a folder's name
 * becomes the top of the archive.
 */
package com.melrolia.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static void delete(String path) throws IOException {
        delete(new File(path));
    }

    /**
     * Deletes a file, or a folder with all it holds; a missing one is left as it is.
     */
    public static void delete(File file) throws IOException {
        // listFiles gives null for a plain or missing file, so only folders recurse. Children go
        // first because File.delete removes a folder only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The exists check lets a missing path pass quietly, while a present one that will not go
        // raises IOException.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    public static void copy(String src, String dst) throws IOException {
        copy(new File(src), new File(dst));
    }

    /**
     * Copies a file to dst, or what a folder holds into the folder dst.
     */
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File child : src.listFiles()) {
                copy(child, new File(dst, child.getName()));
            }
            return;
        }
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            write(in, out);
        }
    }

    /**
     * Zips a file, or a folder with all it holds, into zip and returns zip.
     */
    public static File fileToZip(File source, File zip) throws FileNotFoundException {
        if (!source.exists()) {
            throw new FileNotFoundException(source + " does not exist.");
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, source, source.getName());
        } catch (IOException e) {
            // The IOException is wrapped with its cause kept, because the signature allows only
            // FileNotFoundException.
            throw (FileNotFoundException) new FileNotFoundException(zip + ": " + e).initCause(e);
        }
        return zip;
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A name ending in a slash marks a folder entry; a folder bbs_log holding file_info
            // yields bbs_log/ and then bbs_log/file_info.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (File child : file.listFiles()) {
                addToZip(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            write(in, out);
        }
        out.closeEntry();
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read gives -1 at the end of the stream, which ends the loop. Neither stream is closed
        // here, so a ZipOutputStream stays open for the next entry.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
