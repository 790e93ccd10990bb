package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Creates &lt;external files dir, or the internal files dir when there is none&gt;+subDir and
     * returns its path ending with "/", or null when it cannot be created.
     */
    public static String getAppDirectory(Context context, String subDir) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base.getPath() + subDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String path = dir.getPath();
        return path.endsWith("/") ? path : path + "/";
    }

    public static void copyAsset(Context context, String assetName, File dest, boolean overwrite) throws IOException {
        if (dest.exists() && !overwrite) {
            return;
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
