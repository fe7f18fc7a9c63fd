package com.jalleno.lib.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static String INSTALLATION_ID = null;
    private static final String INSTALLATION = "Installation";
    private static final String READ_ONLY = "r";

    /**
     * Checks existing installation file, if not exists - generates new if exists - returns previously generated
     * installation ID
     * 
     * Return a unique installation id for each installation
     * 
     * @param ctx
     * @return installation id in sha256 formatted string
     * @throws Exception
     */
    public synchronized static String getInstallationId(Context ctx) throws Exception {
        // The ID is read from disk once and then served from memory until setInstallationIdToNull
        // clears the cache. Synchronization stops two first calls from each generating a file.
        if (INSTALLATION_ID == null) {
            File installation = new File(Utils.getAppFilesRootDir(ctx), INSTALLATION);
            if (!installation.exists()) {
                // A new ID is generated only when the file is missing. An existing file is reused
                // as it is, so the ID stays the same across launches.
                writeInstallationFile(installation);
            }
            INSTALLATION_ID = readInstallationFile(installation);
        }
        return INSTALLATION_ID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, READ_ONLY);
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The whole file content, decoded with the platform default charset, is the ID.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        String id = UUID.randomUUID().toString();
        // need to SHA it before save; the file is made only once the hash is there
        byte[] hash = Utils.getSHA256FromString(id).getBytes();
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(hash);
        } catch (IOException e) {
            // a partial file would be read back as the ID
            installation.delete();
            throw e;
        } finally {
            out.close();
        }
    }

    /**
     * Only the in-memory cache is cleared. The file stays, so the next call re-reads the same ID
     * unless the file was deleted.
     */
    public static void setInstallationIdToNull() {
        INSTALLATION_ID = null;
    }
}
