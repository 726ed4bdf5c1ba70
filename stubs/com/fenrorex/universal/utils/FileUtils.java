// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /** Copies from to to (parent directories are made); false on failure. */
    public static boolean fileCopy(File from, File to) {
        if (from == null || to == null || !from.isFile()) return false;
        try {
            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] fileToBytes(String path) {
        if (path == null) return null;
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
