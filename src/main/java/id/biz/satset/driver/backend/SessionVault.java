/*
 * Keeps a driver's uid and refresh token in private shared preferences, with the token encrypted
 * by an AES-GCM key held in the Android Keystore. write creates the key on first use and stores
 * uid, IV and ciphertext in one committed edit. read needs that key to exist and returns the uid
 * and token as a pair. clear removes the three entries but leaves the key, and all three methods
 * are synchronized on the instance.
 */
package id.biz.satset.driver.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionVault {
    private static final String ALIAS = "satset_driver_session_v1";
    private final SharedPreferences prefs;

    SessionVault(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("driver_session", Context.MODE_PRIVATE);
    }

    /**
     * With create false a missing key throws, so read fails instead of making a new key that could
     * not decrypt the stored data; new keys allow only GCM without padding.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("Kunci sesi tidak tersedia pada perangkat ini.");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized String[] read() throws Exception {
        String encrypted = prefs.getString("refresh", "");
        String uid = prefs.getString("uid", "");
        // A missing uid or token yields two empty strings instead of an error, meaning no session
        // is stored.
        if (encrypted.isEmpty() || uid.isEmpty()) return new String[]{"", ""};
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses the IV saved by write and a 128-bit tag; a wrong key, IV or altered ciphertext
        // makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        return new String[]{uid, new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8)};
    }

    synchronized void write(String uid, String refreshToken) throws Exception {
        if (uid.isEmpty() || refreshToken.isEmpty()) throw new IllegalArgumentException("Sesi tidak lengkap.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies a new one on each write; it is saved beside the
        // ciphertext because read needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        boolean saved = prefs.edit()
                .putString("uid", uid)
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("refresh", Base64.encodeToString(cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .commit();
        if (!saved) throw new IOException("Sesi belum tersimpan.");
    }

    synchronized void clear() throws Exception {
        if (!prefs.edit().remove("uid").remove("iv").remove("refresh").commit())
            throw new IOException("Sesi belum terhapus.");
    }
}
