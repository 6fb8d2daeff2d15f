/*
 * Stand-in for the file helper of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Reads and writes whole files.
 */
public class FileHelper {

    /**
     * Writes the content to a file next to the target, then moves it in place, so a reader never
     * sees a half written file.
     *
     * @param p_File target file
     * @param p_Content new content
     * @throws IOException on a write failure; the target keeps its old content
     */
    public static void saveContentToFile(File p_File, byte[] p_Content) throws IOException {
        File tmp = new File(p_File.getPath() + ".tmp");
        Files.write(tmp.toPath(), p_Content);
        Files.move(tmp.toPath(), p_File.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @param p_File file to read
     * @return its whole content
     * @throws IOException on a read failure
     */
    public static byte[] readFileContents(File p_File) throws IOException {
        return Files.readAllBytes(p_File.toPath());
    }
}
