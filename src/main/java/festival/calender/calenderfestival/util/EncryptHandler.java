/*
 * Copies each image item's file from the image folder into the sibling encrypted folder under the
 * same name, all with one AES key. getKey reads that key from SharedPrefUtil or, on first use,
 * creates a 256-bit key and stores it Base64-encoded. encrypt then streams one file through an
 * AES/CBC cipher, writing its 16-byte IV first so the copy can later be split back into IV and
 * ciphertext.
 */
package festival.calender.calenderfestival.util;

import android.util.Base64;

import festival.calender.calenderfestival.model.ContentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes an AES-encrypted copy of each listed image file into DOWNLOAD_DIRECTORY_ENCRYPT, beside
 * the image folder. Each copy starts with its IV. The key is made once and kept in prefs.
 */
public class EncryptHandler {

    private static final String KEY_ENCRYPT = "encrypt_key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static void initEncryption(List<ContentData> contentDataList) {
        if (contentDataList == null) {
            return;
        }
        File source = new File(SupportUtil.getFilePath());
        File destination = new File(source.getParentFile(), AppConstant.DOWNLOAD_DIRECTORY_ENCRYPT);
        destination.mkdirs();
        // Any failure, whether in the key or in one file, ends the whole loop; it is only printed,
        // and copies already written stay.
        try {
            SecretKey key = getKey();
            for (ContentData contentData : contentDataList) {
                if (contentData != null && contentData.getItemType() == AppConstant.ContentType.IMAGE) {
                    // The file name is the item's description, taken relative to the image folder;
                    // items whose file is missing are skipped.
                    File file = new File(source, contentData.getDescription());
                    if (file.exists()) {
                        encrypt(key, file, new File(destination, file.getName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SecretKey getKey() throws GeneralSecurityException {
        String stored = SharedPrefUtil.getString(KEY_ENCRYPT);
        // An empty string is SharedPrefUtil's answer for a missing key, so it means no key has
        // been stored yet.
        if (!stored.isEmpty()) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        SharedPrefUtil.setString(KEY_ENCRYPT, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
        return key;
    }

    private static void encrypt(SecretKey key, File in, File out) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher makes a new random one for each file.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try (InputStream is = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(cipher.getIV());
            // Closing this stream writes the last padded block: 10240 plain bytes give 16 IV bytes
            // plus 10256 cipher bytes, 10272 in all.
            try (OutputStream os = new CipherOutputStream(fos, cipher)) {
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
        }
    }
}
