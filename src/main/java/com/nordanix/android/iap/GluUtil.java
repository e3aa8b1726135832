/*
 * Normalises directory paths and stores payloads in a CRC-guarded file format: an 8-byte
 * big-endian CRC32 header followed by the raw payload bytes. saveSecureFile expects the payload to
 * be in the staging file from getTmpSecureFile already. It checksums that file, writes header plus
 * payload to the target and then deletes the staging file. verifySecureFile recomputes the
 * checksum over everything after the first 8 bytes and compares it with the header, while
 * getFISCrc32 opens a stream positioned just past the header for reading the payload. The
 * remaining helpers encode primitives: ints and longs big-endian, booleans as one byte, strings as
 * two-byte little-endian chars ending in two zero bytes.
 */
package com.nordanix.android.iap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public class GluUtil {

    //	------------------------------------------------------------------------------------------
    public final static String filePathWithEnder(String path) {
            // Runs through filePathNoEnder first, so "a" and "a/" both give "a/" and null gives
            // "./"; only one slash is stripped, so "a//" gives "a//".
            return filePathNoEnder(path) + "/";
    }
    
    //	------------------------------------------------------------------------------------------
    public final static String filePathNoEnder(String path) {
            // Null or empty input means the current directory.
            if (path == null || path.equals("")) {
                    path = ".";
            } else if (path.endsWith("/")) {
                    // Strips just one trailing slash; "/" becomes "" here, which the check below
                    // turns into ".", so the root maps to "." and not "/".
                    path = path.substring(0, (path.length() - 1));
                            
                    if (path == null || path.equals("")) {
                            path = ".";
                    }                            
            }
            
            return path;
    }
    
    //	------------------------------------------------------------------------------------------
    public static String getSecureSaveDirectory() {
            // Requires GluGoogleIAP.m_activity to be set before any secure-file call, otherwise
            // this throws NullPointerException; getDir with mode 0 (private) creates the "etc"
            // directory in app-private storage if it is absent.
            String secureDir = GluGoogleIAP.m_activity.getDir("etc", 0).getAbsolutePath();
            secureDir = GluUtil.filePathWithEnder(secureDir);
                            
            return secureDir;
    }
    
    //	------------------------------------------------------------------------------------------
    public static FileInputStream getFISCrc32(File f) throws Exception {
            // Skips the 8-byte CRC header written by saveSecureFile so the caller reads only the
            // payload; the caller owns the returned stream and must close it.
            FileInputStream fis = new FileInputStream(f);
            //CRC_32 size. 64 bit output...
            fis.skip(8);
                            
            return fis;
    }

    //	------------------------------------------------------------------------------------------
    public static File getTmpSecureFile() {
            // Every save stages through this one fixed file name in the secure directory.
            return new File(getSecureSaveDirectory() + "tmp");
    }
    
    //	------------------------------------------------------------------------------------------
    public static boolean saveSecureFile(File f) {
            // Stays true unless the staging file is missing or any step throws.
            boolean fileCopied = true;
            
            File tmpFile = getTmpSecureFile();
            
            if (!tmpFile.exists()) {
                    GluDebug.DDD("Glu IAP", "No file to copy...");
                    fileCopied = false;
            } else {
                    FileOutputStream fos = null;
                    try {
                            // Loads the whole staging file into memory, so the CRC and the copy
                            // come from the same bytes.
                            byte[] ba = getFileContentsAsByteArray(tmpFile);
                            
                            long myCrc32 = 0x00000000;
                            CRC32 crc32 = new CRC32();
                            crc32.update(ba);
                            // CRC32 values fit in the low 32 bits, so the upper four bytes of the
                            // 8-byte header are always zero.
                            myCrc32 = crc32.getValue();
                            
                            
                            // Append is false, so an existing target is truncated and fully
                            // replaced.
                            fos = new FileOutputStream(f, false);
                            // Header first, then payload: verifySecureFile and getFISCrc32 both
                            // rely on the payload starting at offset 8.
                            GluUtil.writeLong(fos, myCrc32);
                            GluUtil.writeByteArray(fos, ba);
                            
                            fos.close();

                            //	remember to destroy the temp file...
                            tmpFile.delete();
                    } catch (Exception e) {
                            GluDebug.DDD("Glu IAP", "Error saving file... ", e);
                            // Closes quietly on failure; the target may then hold a partial write
                            // and the method reports false.
                            try { if (fos != null) fos.close(); } catch (Exception closeEx) {}
                            fileCopied = false;
                    }
            }

        return fileCopied;
    }

    //	------------------------------------------------------------------------------------------
    public static boolean verifySecureFile(File f) {
            boolean fileVerified = true;
            // A missing file counts as unverified instead of throwing.
            if (!f.exists()) {
                    GluDebug.DDD("Glu IAP", "No file to check...");
                    fileVerified = false;
            } else {
                    try {
                            // Checksums only the bytes after the header. A file shorter than 8
                            // bytes gives a negative array size, which is caught below and
                            // reported as false, while an exactly 8-byte file has an empty payload
                            // whose CRC32 is 0.
                            byte[] ba = getFileContentsAsByteArray(f, 8);
                            
                            long myCrc32 = 0x00000000;
                            CRC32 crc32 = new CRC32();
                            crc32.update(ba);
                            myCrc32 = crc32.getValue();
                            
                            FileInputStream fis = new FileInputStream(f);
                            // Opens a second stream from offset 0 because the header lies before
                            // the bytes read above.
                            long crcFromHeader = GluUtil.readLong(fis);
                            fis.close();

                            // Any mismatch between the recomputed and stored checksum marks the
                            // file unverified.
                            if ( myCrc32 != crcFromHeader) {
                                    fileVerified = false;
                            }
                    } catch (Exception e) {
                            // Every I/O or sizing failure ends as false, not as an exception.
                            GluDebug.DDD("Glu IAP", "Error with something...", e);
                            fileVerified = false;
                    }
            }
            
            return fileVerified;
    }

    //	------------------------------------------------------------------------------------------
    public static byte[] getFileContentsAsByteArray(File f) throws Exception {
            return getFileContentsAsByteArray(f, 0);
    }

    //	------------------------------------------------------------------------------------------
    public static byte[] getFileContentsAsByteArray(File f, int startAt) throws Exception {
            // Only a warning; the read still goes ahead regardless of size.
            if ((f.length() - startAt) > 8192)
                GluDebug.DDD("Glu IAP", "Warning: Trying to get BA file contents of excessively large file may fail.");

            // Array size is file length minus offset: a 20-byte file with startAt 8 gives 12
            // bytes.
            byte ba[] = new byte[(int)f.length() - startAt];
            FileInputStream fis = new FileInputStream(f);            
            
            try {
                    // A zero offset needs no skip and reads from the start.
                    if (startAt != 0) {
                            fis.skip(startAt);
                    }

                    fis.read(ba);
            } finally {
                    // Runs in finally so the stream is closed even when read throws.
                    fis.close();
            }
            
            return ba;
    }

    //	------------------------------------------------------------------------------------------
    //////////////////////////////////////////////////////////////////////////////////////////////
    //	IO
    //////////////////////////////////////////////////////////////////////////////////////////////
    //	------------------------------------------------------------------------------------------
    public static void writeInt(FileOutputStream fos, int i) throws Exception {
            byte ba[] = new byte[4];
            // Most significant byte first: 0x01020304 is written as 01 02 03 04.
            ba[0] = (byte)((i >> 24) & 0x000000FF);
            ba[1] = (byte)((i >> 16) & 0x000000FF);
            ba[2] = (byte)((i >> 8) & 0x000000FF);
            ba[3] = (byte)(i & 0x000000FF);
            fos.write(ba, 0, 4);
    }

    //	------------------------------------------------------------------------------------------
    public static int readInt(FileInputStream fis) throws Exception {
            int i = 0;
            
            // Reverses writeInt; each read returns 0 to 255, and shifting by 24 puts the first
            // byte back in the top position.
            i |= fis.read() << 24;
            i |= fis.read() << 16;
            i |= fis.read() << 8;
            i |= fis.read();
            
            return i;
    }

    //	------------------------------------------------------------------------------------------
    public static void writeLong(FileOutputStream fos, long l) throws Exception {
            byte ba[] = new byte[8];
            // Same big-endian layout over 8 bytes: 0x12345678 is written as 00 00 00 00 12 34 56
            // 78, which is how saveSecureFile stores the CRC.
            ba[0] = (byte)((l >> 56) & 0x00000000000000FF);
            ba[1] = (byte)((l >> 48) & 0x00000000000000FF);
            ba[2] = (byte)((l >> 40) & 0x00000000000000FF);
            ba[3] = (byte)((l >> 32) & 0x00000000000000FF);
            ba[4] = (byte)((l >> 24) & 0x00000000000000FF);
            ba[5] = (byte)((l >> 16) & 0x00000000000000FF);
            ba[6] = (byte)((l >> 8) & 0x00000000000000FF);
            ba[7] = (byte)(l & 0x00000000000000FF);
            
            fos.write(ba, 0, 8);
    }

    //	------------------------------------------------------------------------------------------
    public static long readLong(FileInputStream fis) throws Exception {
            long l = 0L;
            
            // Each byte is cast to long before shifting because an int shift count is taken modulo
            // 32, so an int shifted by 56 would land in the wrong place.
            l |= (((long)fis.read()) << 56);
            l |= (((long)fis.read()) << 48);
            l |= (((long)fis.read()) << 40);
            l |= (((long)fis.read()) << 32);

            l |= (((long)fis.read()) << 24);
            l |= (((long)fis.read()) << 16);
            l |= (((long)fis.read()) << 8);
            l |= (((long)fis.read()) << 0);
            
            return l;
    }

    //	------------------------------------------------------------------------------------------
    public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception {
            // One byte per boolean, 1 for true and 0 for false.
            if (b) {
                    fos.write(1);
            } else {
                    fos.write(0);
            }
    }

    //	------------------------------------------------------------------------------------------
    public static boolean readBoolean(FileInputStream fis) throws Exception {
            boolean b = true;
            // Any byte other than 1 reads as false, including -1 at end of stream.
            if (fis.read() != 1) {
                    b = false;
            }
            return b;
    }

    //	------------------------------------------------------------------------------------------
    public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception {
            fos.write(ba);
    }

    //	------------------------------------------------------------------------------------------
    public static void readByteArray(FileInputStream fis, byte[] ba) throws Exception {
            // Fills up to ba.length bytes, so the caller must size the array from a known length.
            fis.read(ba);
    }

    //	------------------------------------------------------------------------------------------
    public static void writeString(FileOutputStream fos, String s) throws Exception {
            // For null only the terminator is written, and readString turns that back into null,
            // the same as for an empty string.
            if (s != null) {
                    char[] ca = s.toCharArray();
                    
                    // Two bytes per char, low byte first: 'A' (0x0041) becomes 41 00.
                    byte[] ba = new byte[ca.length << 1];
                    
                    for (int i = 0; i < ca.length; i++) {
                            //	aka: ba[i*2] = (byte)(ca[i] & 0x00ff);
                            ba[(i << 1)] = (byte)(ca[i] & 0x00FF);
                            //  aka: ba[((i * 2) + 1)] = (byte)(ca[i] >> 8);
                            ba[(i << 1) | 1] = (byte)(ca[i] >> 8);
                    }

                    writeByteArray(fos, ba);
            }
            
            /* write end-of-string mark */
            fos.write(0);
            fos.write(0);
    }

    //	------------------------------------------------------------------------------------------
    public static String readString(FileInputStream fis) throws Exception {
            String ret = "";
            // Characters collect in 100-char chunks that are appended to ret whenever the buffer
            // fills.
            char[] buffer = new char[100];

            int index = 0;
            int a,b;
            do {
                    // The first byte is the low half and the second the high half, matching
                    // writeString: 41 00 becomes 'A'.
                    a = fis.read();

                    if (a != -1) {
                            b = fis.read();
                            if (b != -1) {
                                    char c = (char) ((b << 8) | a);
                                    buffer[index] = c;
                                    // The terminator is stored but index is not advanced, so it is
                                    // left out of the result.
                                    if (c == (char) 0) {
                                            break;
                                    }
                                    ++index;
                            } else {
                                    // End of stream in mid-char or between chars ends the string
                                    // without a terminator.
                                    break;
                            }
                    } else {
                            break;
                    }
                    
                    // A full buffer is flushed and reused: 250 chars cause two flushes of 100
                    // each, and the last 50 are appended below.
                    if (index == buffer.length) {
                            ret = ret + new String(buffer);
                            index = 0;
                    }
            } while (true);
            

            if (index != 0) {
                    ret = ret + new String(buffer, 0, index);
            }
            
            // Empty results are reported as null, so both null and "" round-trip as null.
            if (ret.equals("")) {
                    ret = null;
            }
            return ret;
    }
}
