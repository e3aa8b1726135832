package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class MRGSFileManager {
    /** The file's bytes, or null when it cannot be read. */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot write " + path, e);
            return false;
        }
    }

    /** The folder of the service's own files, ending in a separator. */
    public static String getPastboardPath() {
        File folder = new File(MRGService.getAppContext().getFilesDir(), "mrgs");
        folder.mkdirs();
        return folder.getPath() + File.separator;
    }
}
