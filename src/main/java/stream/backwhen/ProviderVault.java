/*
 * Stores one server, username and password login in private SharedPreferences as a sealed
 * envelope. A fresh AES-128 key encrypts the login JSON with GCM, and an RSA key pair in the
 * Android keystore wraps that AES key. save creates the key pair on first use. readSealed expects
 * the pair to exist already and reverses each step. The envelope is three Base64 pieces joined by
 * dots: wrapped key, 12-byte IV, then ciphertext with its tag. hasSaved and clear only touch the
 * preference entry and leave the keystore key in place.
 */
package stream.backwhen;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

final class ProviderVault {
    /**
     * Immutable holder for the three login values; save turns it into JSON and readSealed rebuilds
     * it from the same field names.
     */
    static final class Saved {
        final String server;
        final String username;
        final String password;
        Saved(String s, String u, String p) { server = s; username = u; password = p; }
    }

    private static final String SAVED = "sealed_login";
    /**
     * save and readSealed both use this alias, so a later read finds the key pair that an earlier
     * save created.
     */
    private static final String ALIAS = "backwhen_provider_login_v1";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("provider_session", Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new AES key and IV, so saving the same login twice gives two different
     * envelopes; the new one replaces the old entry.
     */
    static void save(Context context, Saved value) throws Exception {
        KeyStore ks = keyStore(context, true);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        // The 16-byte AES key fits easily inside one PKCS#1 block of the 2048-bit RSA key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, ks.getCertificate(ALIAS).getPublicKey());
        byte[] wrapped = rsa.doFinal(key.getEncoded());
        // 12 bytes is the usual GCM nonce length; a fresh random nonce goes with each fresh key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal appends a 128-bit authentication tag to the ciphertext, so any changed byte
        // makes decryption fail.
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] payload = aes.doFinal(new JSONObject()
                .put("server", value.server)
                .put("user", value.username)
                .put("password", value.password)
                .toString().getBytes(StandardCharsets.UTF_8));
        // The Base64 alphabet has no '.', so the dots split the three pieces unambiguously.
        String envelope = encode(wrapped) + "." + encode(iv) + "." + encode(payload);
        // commit writes synchronously and returns false on failure; the exception tells the caller
        // the login was not stored.
        if (!preferences(context).edit().putString(SAVED, envelope).commit()) {
            throw new IllegalStateException("Could not save sign-in");
        }
    }

    /**
     * Returns null when nothing is saved; otherwise it behaves like readSealed on the stored
     * string.
     */
    static Saved read(Context context) throws Exception {
        String envelope = preferences(context).getString(SAVED, null);
        return readSealed(context, envelope);
    }

    /**
     * Every failure is rethrown unchanged through rethrow, so callers see the real exception
     * without this method declaring checked ones.
     */
    static Saved readSealed(Context context, String envelope) {
        try {
            if (envelope == null) return null;
            // Limit -1 keeps trailing empty pieces, so "a.b." counts as three parts instead of
            // two.
            String[] part = envelope.split("\\.", -1);
            if (part.length != 3) throw new IllegalStateException("Invalid saved sign-in");
            // Passing false means no key pair is generated here; if the alias is missing, getKey
            // yields nothing usable and cipher init fails.
            KeyStore ks = keyStore(context, false);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, ks.getKey(ALIAS, null));
            byte[] encoded = rsa.doFinal(decode(part[0]));
            SecretKey key = new SecretKeySpec(encoded, "AES");
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the second piece; the GCM tag is checked inside doFinal on the
            // next line.
            aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, decode(part[1])));
            JSONObject item = new JSONObject(new String(aes.doFinal(decode(part[2])), StandardCharsets.UTF_8));
            // getString throws if any of the three fields is missing from the decrypted JSON.
            return new Saved(item.getString("server"), item.getString("user"), item.getString("password"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Checks only that an entry exists, not that it can still be decrypted.
     */
    static boolean hasSaved(Context context) {
        return preferences(context).contains(SAVED);
    }

    static void clear(Context context) {
        // apply writes asynchronously; the RSA pair stays in the keystore for the next save.
        preferences(context).edit().remove(SAVED).apply();
    }

    private static KeyStore keyStore(Context context, boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with null as its parameter, before any alias
        // can be queried.
        ks.load(null);
        // A pair is generated only when asked for and not already present, so repeated saves reuse
        // one key pair.
        if (create && !ks.containsAlias(ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = (Calendar) start.clone();
            // The self-signed certificate that KeyPairGeneratorSpec requires is made valid for 30
            // years from now.
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    "RSA", "AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=BackWhenTV Provider"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeySize(2048)
                    .build());
            // The generated pair is stored under ALIAS in the keystore, which is why the returned
            // value is not kept.
            generator.generateKeyPair();
        }
        return ks;
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps each piece on one line, so the envelope has no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
