/*
 * Extracts a .zip archive into a destination directory and deletes the archive once every entry
 * has been written. unZipFile checks the file name and turns the outcome into 1 or 0. unZip walks
 * the entries and stops at the first failure, and unZipEntry writes one entry after checking that
 * its path stays under the destination. Failures pass upward as the string "Memory error" for I/O
 * problems and "Failed to unzip" otherwise.
 */
package fc.com.bms_sky.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipUtil {


    /**
     * Returns 1 only when the name ends in lower-case ".zip" and every entry was extracted. Any
     * other name, such as "data.ZIP", and any failure or exception give 0, so callers cannot tell
     * the causes apart.
     */
    public static int unZipFile(String file, String destDirectory) throws IOException {
        try {
            File filePath = new File(file);
            String fileName = filePath.getName();
            if (fileName.endsWith(".zip")) {
                // unzip the files
                String status = unZip(filePath, destDirectory);
                if (status.equals("success")) {
                    return 1;
                } else {
                    return 0;
                }

            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String unZip(File zipName, String destDirectory) {
        try (ZipFile zFile = new ZipFile(zipName)) {
            Enumeration<?> entries = zFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Stops at the first failing entry; files already written stay on disk and the
                // archive is kept.
                String status = unZipEntry(zFile, entry, destDirectory);
                if (!status.equals("success")) {
                    return status;
                }
            }
            // The archive is removed only after all entries succeeded; the result of delete is not
            // checked.
            if (zipName.exists()) {
                zipName.delete();
            }
            return "success";
        } catch (IOException ex) {
            return "Memory error";
        } catch (Exception ex) {
            return "Failed to unzip";
        }
    }

    private static String unZipEntry(ZipFile zFile, ZipEntry entry, String destinationDirectory) {
        try {
            File destFile = new File(destinationDirectory, entry.getName());
            // Refuse entries that would be written outside the destination directory
            String destRoot = new File(destinationDirectory).getCanonicalPath() + File.separator;
            if (!destFile.getCanonicalPath().startsWith(destRoot)) {
                return "Failed to unzip";
            }
            // Create the parents directory
            if (entry.isDirectory()) {
                if (!createDir(destFile)) {
                    return "Memory error";
                }
                return "success";
            }
            // An archive need not list a directory before its files, so a file's parent is created
            // here when missing.
            if (!destFile.getParentFile().exists()) {
                if (!createDir(destFile.getParentFile())) {
                    return "Memory error";
                }
            }
            // Unzip the file, writing the current file to disk; the streams close however it ends.
            try (BufferedInputStream is = new BufferedInputStream(zFile.getInputStream(entry));
                 BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile))) {
                int currentByte;
                // buffer for the byte.
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks; read returns -1 at the end of the entry, which ends the
                // loop.
                while ((currentByte = is.read(buffer, 0, buffer.length)) > 0) {
                    dest.write(buffer, 0, currentByte);
                }
                dest.flush();
            }
            return "success";
        } catch (IOException ex) {
            return "Memory error";
        } catch (Exception e) {
            return "Failed to unzip";
        }
    }

    private static boolean createDir(File dir) {
        if (!dir.exists()) {
            // mkdirs also creates missing ancestors, and an existing path counts as success.
            return dir.mkdirs();
        }
        return true;
    }

}
