package com.belnevia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** Writes text to the file, replacing what it held; makeDirs makes its folder first. */
    public static void writeText(String filePath, String text, boolean makeDirs) throws IOException {
        File file = new File(filePath);
        if (makeDirs && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
