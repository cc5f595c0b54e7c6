/*
 * Represents one media segment by its file name, play duration and hex IV, and manages its files
 * inside a target folder. store writes the segment body under its name and, once that file is
 * non-empty, appends a "name;duration;iv" line to duration.list in the same folder. decrypt then
 * replaces the stored body with its AES-CBC plaintext, keeping the ciphertext beside it as
 * name.encrypted. Both methods build paths through resolveInFolder, so a name that escapes the
 * folder is refused. store must run before decrypt, or the rename in decrypt fails and decryption
 * ends in an IllegalStateException.
 */
package com.quavitix.app.snagscope.api;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.FileUtils;
import app.util.HexUtils;

public class MediaSegment {
    public String fileName;
    public float duration;
    public String ivHex;

    /**
     * Matches a name whose last run of digits follows a non-digit and precedes at least two
     * non-digits, with an optional "{number}" suffix; for "chunk_123.ts", group 1 is "123".
     */
    public static final Pattern namePattern = Pattern.compile(".*\\D(\\d+)\\D{2,}(\\{([0-9\\.]+)\\})?$");

    public MediaSegment(String fileName, String duration, String ivHex) {
        this.fileName = fileName;
        // A non-numeric duration throws NumberFormatException and a null one throws
        // NullPointerException, so no segment is built from such input.
        this.duration = Float.parseFloat(duration);
        this.ivHex = ivHex;
        Matcher m = namePattern.matcher(this.fileName);
        if (m.matches()&&(m.groupCount()>1)) {
            String seq = m.group(1);
            long nxt = Long.parseLong(seq);
        }
    }

    @Override
    public String toString() {
        return fileName;
    }

    public File store(File folder,InputStream httpSrc) throws IOException {
        if (!folder.exists()) {
            throw new FileNotFoundException("Directory not found: "+folder);
        }
        File file = resolveInFolder(folder,fileName);
        File durationFile = new File(folder,"duration.list");
        // The duration goes through float formatting, so the name "seg_5.ts" with duration "2" and
        // IV string V gives the record "seg_5.ts;2.0;V" plus a newline.
        StringBuilder record = new StringBuilder(fileName).append(';').append(this.duration).append(';').append(this.ivHex).append('\n');

        FileUtils.copyToFile(httpSrc,file);
        // A missing or empty download leaves duration.list untouched, so only segments with
        // content get listed.
        if (file.exists()&&file.length()>0) {
            Source buffer = null;
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.appendingSink(durationFile));
                buffer = Okio.source(new ByteArrayInputStream(record.toString().getBytes()));
                sink.writeAll(buffer);
            } catch (Exception ex) {
            } finally {
                if (buffer!=null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
                FileUtils.closeQuietly(sink);
            }
        }
        return file;
    }

    /**
     * Renames the segment to "<name>.encrypted", then decrypts it back under the original name.
     * The method returns quietly if either path leaves the folder. It restores the segment and rethrows decryption
     * errors.
     */
    public void decrypt(File folder, byte[] keyBytes) {
        File sourceFile;
        File encryptedFile;
        try {
            sourceFile = resolveInFolder(folder,fileName);
            encryptedFile = resolveInFolder(folder,fileName+".encrypted");
        } catch (IOException ex) {
            return;
        }
        // The raw key bytes are written only when encrypt.key is absent, so the first key used in
        // a folder is the one kept.
        File keyFile = new File(folder,"encrypt.key");
        if (!keyFile.exists()) {
            HexUtils.toHex(keyBytes);
            FileUtils.copyToFile(new ByteArrayInputStream(keyBytes), keyFile);
        }
        // If this rename fails, opening the .encrypted file below throws, and the catch turns that
        // into an IllegalStateException.
        final boolean ret = sourceFile.renameTo(encryptedFile);
        try {
            byte[] iv = HexUtils.decodeHex(ivHex);
            long start = System.currentTimeMillis();
            FileInputStream sourceIn = new FileInputStream(encryptedFile);
            // SecretKeySpec accepts any length, but init throws unless the key is 16, 24 or 32
            // bytes and the IV is 16 bytes, and that exception is caught below. On success the
            // .encrypted copy is left in the folder.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Key key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            CipherInputStream cipherIn = new CipherInputStream(sourceIn, cipher);
            FileUtils.copyToFile(cipherIn, sourceFile);
            long end = System.currentTimeMillis();
        } catch (Exception ex) {
            // The segment goes back under its name, and the failure reaches the recorder.
            encryptedFile.renameTo(sourceFile);
            throw new IllegalStateException("Cannot decrypt " + fileName, ex);
        }
    }

    private static File resolveInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        // The trailing separator keeps a sibling such as /data/rec2 from passing as inside
        // /data/rec; canonical paths also resolve "..", so "../x.ts" under /data/rec becomes
        // /data/x.ts and is rejected.
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Segment path outside of folder: " + name);
        }
        return file;
    }

}
