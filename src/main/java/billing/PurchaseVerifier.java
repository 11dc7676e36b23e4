/*
 * Offers one static check. It decodes the key as an X.509 public key and verifies the UTF-8 bytes
 * of the signed data against the decoded signature. Every decoding or crypto exception becomes
 * false, so callers only ever get a boolean.
 */
package billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store: the signed data's SHA1withRSA signature against
 * the app's Base64-encoded public key. A missing key, data or signature never verifies.
 */
public final class PurchaseVerifier {

    /**
     * The private constructor keeps the class static-only.
     */
    private PurchaseVerifier() {
    }

    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must match what was signed exactly, so the data string has to be passed on
            // unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
