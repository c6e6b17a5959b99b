package page.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private static final String BIZ_AUTH = "https://feishu.doubao.com/passport/anonymity_user/biz_auth/?aid=1&ts=1";

    private static JSONObject part(String jwt, int i) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[i]), StandardCharsets.UTF_8));
    }

    @Test
    public void proofIsAnEs256JwtOverMethodAndUrlVerifiedByTheJwkKey() throws Exception {
        KeyPair pair = Net.generateEcKeyPair();
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
        String jwk = Net.buildJwk(publicKey);
        String proof = Net.createBizAuthProof(BIZ_AUTH, (ECPrivateKey) pair.getPrivate(), jwk);

        JSONObject header = part(proof, 0);
        assertEquals("dpop+jwt", header.getString("typ"));
        assertEquals("ES256", header.getString("alg"));
        JSONObject key = header.getJSONObject("jwk");
        ECPoint point = new ECPoint(new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("x"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("y"))));
        assertEquals(publicKey.getW(), point);
        ECPublicKey fromJwk = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, publicKey.getParams()));

        String[] parts = proof.split("\\.");
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(fromJwk);
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));

        JSONObject claims = part(proof, 1);
        assertEquals("POST", claims.getString("htm"));
        assertEquals("https://feishu.doubao.com/passport/anonymity_user/biz_auth/", claims.getString("htu"));
        assertEquals("GET", part(Net.createGetProof("https://my.feishu.cn/a?b=c", (ECPrivateKey) pair.getPrivate(), jwk), 1).getString("htm"));
        assertFalse(claims.getString("jti").equals(part(Net.createBizAuthProof(BIZ_AUTH, (ECPrivateKey) pair.getPrivate(), jwk), 1).getString("jti")));
    }
}
