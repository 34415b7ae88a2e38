/*
 * Checks auth codes of the form "v1.<keyId>.<signature>": the key id selects an RSA public key,
 * and the signature must be a valid SHA256withRSA signature over
 * "v1|action|environmentCode|dateCode". The shared instance loads the single k1 key from a
 * classpath PEM on the first getInstance call. The package-private constructor accepts any
 * non-empty key map instead. verify answers false for any malformed code and never throws for one,
 * while buildPayload and loadPublicKey throw on blank fields or bad key configuration.
 */
package weaver.monitor.rule.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class AuthCodeSignatureVerifier {
    static final String VERSION = "v1";
    static final String KEY_ID_K1 = "k1";
    static final String PUBLIC_KEY_RESOURCE_K1 = "auth/restore-auth-k1-public.pem";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String KEY_ALGORITHM = "RSA";
    private static final String PAYLOAD_SEPARATOR = "|";
    private static final int AUTH_CODE_PART_COUNT = 3;
    /**
     * Over-long codes are refused before splitting or Base64 decoding, which bounds the work for
     * any input.
     */
    private static final int MAX_AUTH_CODE_LENGTH = 1024;

    /**
     * volatile makes the fully built instance visible to threads that skip the synchronized block
     * in getInstance.
     */
    private static volatile AuthCodeSignatureVerifier instance;

    private final Map<String, PublicKey> publicKeys;

    /**
     * If the key cannot be loaded, this constructor throws IllegalStateException and instance
     * stays null, so the next getInstance call tries again.
     */
    private AuthCodeSignatureVerifier() {
        Map<String, PublicKey> configuredKeys = new HashMap<String, PublicKey>();
        configuredKeys.put(KEY_ID_K1, loadPublicKey(PUBLIC_KEY_RESOURCE_K1));
        this.publicKeys = Collections.unmodifiableMap(configuredKeys);
    }

    AuthCodeSignatureVerifier(Map<String, PublicKey> publicKeys) {
        if (publicKeys == null || publicKeys.isEmpty()) {
            throw new IllegalArgumentException("Auth code public keys must not be empty");
        }

        // The caller's map is copied before it is wrapped, so later changes to that map do not
        // change the keys used.
        this.publicKeys = Collections.unmodifiableMap(new HashMap<String, PublicKey>(publicKeys));
    }

    static AuthCodeSignatureVerifier getInstance() {
        if (instance == null) {
            synchronized (AuthCodeSignatureVerifier.class) {
                if (instance == null) {
                    instance = new AuthCodeSignatureVerifier();
                }
            }
        }
        return instance;
    }

    boolean verify(String authCode, String action, String environmentCode, String dateCode) {
        if (authCode == null || authCode.trim().isEmpty() || authCode.length() > MAX_AUTH_CODE_LENGTH) {
            return false;
        }

        // The limit -1 keeps trailing empty parts, so "v1.k1." splits into three parts with an
        // empty signature (rejected below), and "v1.k1.a.b" gives four parts and fails here.
        String[] parts = authCode.trim().split("\\.", -1);
        if (parts.length != AUTH_CODE_PART_COUNT || !VERSION.equals(parts[0])) {
            return false;
        }

        // An unknown key id simply gives false.
        PublicKey publicKey = publicKeys.get(parts[1]);
        if (publicKey == null || parts[2].isEmpty()) {
            return false;
        }

        try {
            // The signature uses the URL-safe Base64 alphabet. Bad characters, and blank payload
            // fields from buildPayload, both throw IllegalArgumentException, which is caught below
            // and turned into false.
            byte[] signatureBytes = Base64.getUrlDecoder().decode(parts[2]);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(buildPayload(action, environmentCode, dateCode).getBytes(StandardCharsets.UTF_8));
            return signature.verify(signatureBytes);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Fields are trimmed before joining: action "restore", environment " E1 " and date "D1" give
     * "v1|restore|E1|D1". A blank field throws instead of building a payload.
     */
    static String buildPayload(String action, String environmentCode, String dateCode) {
        if (isBlank(action) || isBlank(environmentCode) || isBlank(dateCode)) {
            throw new IllegalArgumentException("Auth code payload fields must not be blank");
        }
        return VERSION + PAYLOAD_SEPARATOR + action.trim() + PAYLOAD_SEPARATOR
                + environmentCode.trim() + PAYLOAD_SEPARATOR + dateCode.trim();
    }

    static PublicKey loadPublicKey(String resourcePath) {
        ClassLoader classLoader = AuthCodeSignatureVerifier.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IllegalStateException("Auth code public key resource not found: " + resourcePath);
            }

            String publicKeyPem = new String(readAllBytes(inputStream), StandardCharsets.UTF_8);
            // Strips the PEM header, footer and all whitespace to leave the Base64 body that
            // X509EncodedKeySpec expects.
            String publicKeyBase64 = publicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64);
            return KeyFactory.getInstance(KEY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // Every loading failure, including a missing resource, reaches callers as
            // IllegalStateException.
            throw new IllegalStateException("Failed to load auth code public key: " + resourcePath, e);
        }
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads in 1024-byte chunks until read returns -1, collecting the whole resource in
        // memory.
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
