/* Stand-in for the device bridge library's file transfer service (not served by any registry): the device is this machine, so a pull is a copy. */
package org.ixvanix.sdblib.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SyncService {
    public SyncResult pull(File entry, String localDir) {
        try {
            Files.copy(entry.toPath(), new File(localDir, entry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new SyncResult(true);
        } catch (IOException e) {
            return new SyncResult(false);
        }
    }

    public void close() {
    }
}
