/*
 * Builds an Android TLS socket factory whose trust rests on one X.509 CA certificate read from the
 * app asset named "keystore", and also offers a hex-to-bytes helper. createSslSocketFactory parses
 * that certificate and stores it as the sole entry of an empty in-memory KeyStore. It then takes
 * the platform's default trust managers for that store and wraps the first X509TrustManager in
 * IssuerCheckingTrustManager. During a handshake the wrapper first checks the server's leaf
 * certificate directly against the CA's public key and validity dates, and hands the whole chain
 * to the wrapped manager only when that check does not return. Each call builds a new SSLContext.
 */
package com.talveto.nw.ssl;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

    /**
     * Tag for every Log call in this class, including those in the nested trust manager.
     */
    private static String TAG = "HttpsUtils";

    private static final String EMBEDDED_BLOB="MIIEpAIBAAKCAQEA3JCkGf9KLRUxjYk9ZvRzBiBpwoa5J6X7V6PX9HSr+98jdfg/Xa7+XUKJ2h/6sQ17W2LBoH/qU1rn5VWegq71KO+sNgeRzmmhDTVgGIsCZtX+3Lhem5hsy1AZYkWqBkJzk8EG01dfZpluMVHsF6hb2tJrdF33B9tSykfokeahGXfERcLcwtOeIPwWwbbvOslsz7RHEtFtkec7CM1NaXU9Uh8ivbANHSQr0q3F1Hc7cG6Iu5OSrCY3kboOEkmZWSEuL6PFCWuee9Y4950tVt+quxoH0QGt2A+bVI6WmpOiITkhF65FFlrPSz3MOz+QSO9+T4IGpMilOgtlHn1/W6cXTKRFDGBZGiOTQA69Ni1of0smQ9M/3gNT1B20xtR+BcqMkJCYk+RV/Shll+BtWYIHHn0n5r3gl5eFULar1NRbwAyk0hcYs4tjXVwSnemDJCgiubNXT6AJ+mXcGsRi0SRO9jiHlQMOu66vHAjtT4PEz7ZamVBxMZjQqNwgJoOBpiWM8AlpJ2t8JhIZpNofPm1vOn8cPRqXMZpm3jkY7tvh9bKTYl0sG+qLlsju7Uv76UcpeVivLOw+GG5bd3m52ZdAMccNrwJqyj7GcLIf9Pmg/mrga7MfealR1Swk8FjwRiOY9rZcSC1oO0taCaWTyIv7jxxbBbQh5/l8Eb5jvJ5YzYTa0SxJWaS0oCCJuMDT6Uufoh8TCvphCWFqxZ2KRungy2tmy6GdjDssiib14loyDkGjU3INwjNlAsxQRN8Xxvp/RkLMWXVwftuH4d77uB8xxaypRXQYpQGyrr9Yo3Lfwnh0VLpU+9vJvFNNsGLHgxY8QhFvcLQLB9AHUjvECRbD2bdi1KE62TDtB12q58aFwESS4b31UiASOXVSxkOvGkes35cPbZ7iN5gXV0U280tpEX7TUKgVnBE63lBr0T+k1KHUe2KaUr1P1XTNstIhuEYBzzYTlGxN/bvnrtyErtrhJszfRpdNIVe117jqhsccgUG6rEOjrU+6iGU1ipvgn/Jfalpou/YZyPP00KkOGMJBjXMOcOEqLQIG5X+lzpu38YK6okK5QbtFAcl8ljcMHHiWd1cDmpl9x/UFRbouAmxwzBK8clYcjh6AKun6cThoYmfxtqoAE8yTlOK8IQZyBNm0AjNMlLpkki1gqE91KuDJHABfM3xxUQ3iXGSt3kWPvpDEsF+U6eQDz+Lj9JZn/PGUqNxFRzFSfUBcT/cnTpPxmtoioXx/9ix3o47yUsTwkMWLrVhYzY81gXsYd7oHBGPMu87S+BYG/n55wWBH0X1ZI0gxoHvMcRR4IDqOi5f5sGGakowj9/inX8mCWQYFmwYbW7LJYlsKPQGAn5c/+wQKosHDvLlmNLMj6IamCRooJW2jwfyDzj9S/hFAbZI7ZRXlRHThlIC8C1bZqE2PCWGGK8nG+lhu5zz0F5h/vyra53s349ds5z/XPDdQzIbaxfIs2jr5iNfSJizvp48BRuoMeXoSPJOIs+laN3LZcZejDlSFvZKggvSCweE5HFw+rbH+784akk2ag2eAcSDwhhKWGPBqmVkPd5SpCy5x3q==";
    private static final String DECODED_BLOB="MIIEogIBAAKCAQEAqEawhfsCwqiH+Pc+iiG7rBweVuCHtUmVGHoz1vzMJxO/YApp1sGN+eRO70Gwyc1PgeQ9Hu/hn0kdm1bkwzd6zPGYK0b0MKNCjG9Pddua9IyYFdPVVNI5hMgSlG4k09/ZTdkUhlUhhTewty8PLGG1+hapz13EuliCarIWM20q870xMI3k6/NKe605o8mUVnykye3dVfIFcFJvbhU+YLinOkdTmi4TD8tN+jSFMRDgx3CXl+xJf+Wxq8LRaJkawM7IazNagEuzRG1BQR3zzDzkNX+H3vN7I+07B3pILrhlT50Pl6ZOfGacH001y0sq9DDjPggCzOXaTNgVLJAmKjFvySDWILJWOtGOTFdoD0Bi9OoV29sRWOTBG6aVgSHgTqkICuJJbKMuDwhBUfQaQuCFOGAdGVDylzPifhlM7fiCCghu5kmhcup38R34OKkMzB3nKIjrVJyPayt/s8u/Isyof7QIgK8+EeShQoe4A4bYv4QftZAb7jnrzvXJ1v3TlF+8XQ1I4inLOQZHXS7RftNjJF/kYwGBFPd33NHrTXq5qp2FLDvP768idgN6CwkM7459y4OdH4JbH07UrPcX0QrmYfElSmJU63YRLMB46wMuD2dEYe9QGWBWTawqHyq6n38Qua5UeViYv9+BVcg83ekQmNQkRirYkcYCjT2BSbgUo7DeH8/lpkmARDAUbYWM6Pb0DsNRZDgdF+f4wP/2IQJZrvBL4xPQyNFpoYOnbmj/V4Bjvsn+7STNIPvIey/f7rwEKTM6BAx3xFCWuu/ytqm16VGBnOcBfDee+JtdRC9Vsz+fEOdTkayuJTXUy6K25xEhuDarjDq4H17W8Qrp6cDt0bT9AB+7VyE7YSJ3NV8CyKRGy3iyF9i+sI6Isw/1BRH04CznJiteXgc1ChG0kjRiAkL/FzICbErbCB0Pvq7TJ8DeENPdRHl3mwIaBCa/aGklD4wZU/JucU1RYn8rqQahuRSKca1ytfPXDZ7WgjjH6rLxoDvz9DiTHOf9eYa++eujwf3xl0v1Gzexux/HVkJTyEQWyNNgqbMr7qKyQxor0/Ws1WM+1mZPYP/qUeyp0H55CW6JlcgDqEPYUkL/R5WkkFT/Dk4OhlkPnscTE7VX761KsXXTpjgLViL445jFv6en1qb0g4BVZjpv7QgpRbjNbUgw8XVnHFtT3Rl2ia86fRQ2R5OoIRnJkXkIKGH5WguVJQuvhKMBnYcKd40eG3+kSjpsAwvtbdnMo0PrN3ipkN6hj5fziq5jnUAYLLy8EVal6ySqz9cRMFNvkwK3LBVBgjt92DPKYUd8RWWjHXmCMT7HQFORiCyPYZ5qP7ipUNHLODI8qhebHdhd/v9aBQE4MPHsuNORWippFzhYAmX1r+XOQXzqpnCuPrWIYpv9orW3y4gwHtLcKMpFu3RR6RzcuNc/ZBp8pWsRHHzWfwHaPyq+j3+iEevhcjV2fM9JrJaa7nOjG+8nioHWCpq538gcApOZnJEWQEekObfHWK/FwOwd+8hrraeGa7HootnUOOQUOqW8oWKZ1jE3VleIKXl3aWykpG56fDd0ZYz=";
    private static final String SPARE_BLOB="MIIEowIBAAKCAQEAnZ70kZ+cf13+QQNtVgJZSWzAA1VMeUhzTerrgnSaKm0A0Y0Os/gSb2XrjueA5z1SIMXm31qE9U/ll1WY4Rbp7AfY9x/PdBQTaamdMtaOtRt+DjlR3r7SV7KpVtg+gYLvTDahFIzQXF3ASM9w3RbjPiGzGvjJtB8LrPK/uzoXi0YB/ccT+wMBuv9vc59f2kjI5FEgDmlSloQFPGsKunXoR8r/Vb0POLJj2ImWM2LBg5hGyDPbxfkGiHW56VrDNRXFO+q9djCSM44VxCXW1wv6jIw3NYGVBDJ4DHYCkT7+7oKLY3mZ+FkNPCrQfc6iArNXAly8kxoTnBUsISbcHjM1TlBJBMXFVwCVFKmQ4wfnwD9U1EHV4G+qlnIOIzilObVth36FNw9fWeDGfciAkCbyB/x/SxVMG0S1RtLBiiSfQLkp6xG6vxtPuFqm0++mwaLrKCkG6I9X6HsHIYmOi4GTp8OEHgzIdbf5Eq7CgnkhjiVYC/BE+eGH17IRVtz9zljmVf0gVB95C0oN6lzRC9C6TrDf0WTjQzGerVh1RAuSkPyJ1GDgmapg12gAsnbNgGD5tzhW8pFK5Z312mGhWD8LE3lSiDJu5T2bZsgrE9hwLiv3FeMY6Vn0Lo54KVOnA7Db3kV5GzyxEmOpK357VBRg0VTsobqDE693mC7yves0+IiDBla66FcNLfTSiLMG3ETbPA1AsuyPSb0367F0JIYm4WnsMsIVgSmvYqOLgfHZDZDJXYnIagsAtk6vj+vcAit1SrnJ0Lp0hZbe28Fu+xg7hUUTm+CZUD/GpOQzk9j56CbEDBTmsdojKbRBp2+P/1jpgwfy1hZpGymsX2sHMErf2pt3z4YHgwSEU/We1vZCdCZIoIZ5pYwcupEhut7PImkUMG4suT8ulL0ZurqYlJEHX9Kvqn3HKkEF9l/Cm7e94oiSPnijBisjnxTH3RbtKMLeQdG8+Vdqskngn2xjScCEfxYzM8eDzmzh74bvG8WGhycJnZiJ3+f+gByFMTcIzS7Ub3WbofrlKQEELR35ouxcMaXFpQLOry24B6CPjhZenXd/BybCa0XN3v+9hL5tUkiB3StEFlE01WfCz6ZILU9zJff9n+kWdvaeY3LHtGrRDjfLVwMOJRiJCxD/mFr1Jh+DBRngi0D5rD3FVljb+PWcitNxODAzD9OZmr5OqRyyurO+9mao/boAl7j6IsA1aIA+3MDfzGMUiLTUr83xzkdc6sZVPTpD28ucALPe4p6zgZumppDCGHqGUwQZcbun7vH475Ngwe+6UuHlBEcUdNDwjxgcYEjDVlX23EnvdrQ08QL4Emr/ObsFWxyslLP5WP5JQsKK+FPyPXDzeyqC263MH1sTfLRv8wSHYSdFSKdLzCj5oMajpVg5fiSFnEP04QDTVClC2qE3hIcpq/OQOjqkx5sBw5aZTGzTz+GaQ3s/kshO8Rd92V95noR3L/Fm0MDoQ8dZ83i10rEEJ/wXLlTG61+vjB7vqxg+QMFHVeoB+xIt+6ZwbvV5xTbuyJv10coH108l8j91NN8DkRUNg7UVkG6QObVOA3tankHO";

    private static final String RESERVED_BLOB="MIIEHjCCAwagAwIBAgIJAIz0UfswQAzYMA0GCSqGSIb3DQEBCwUAMIGbMQswCQYDVQQGEwJDTjELMAkGA1UECAwCQkoxCzAJBgNVBAcMAkJKMQswCQYDVQQLDAJPTjEgMB4GA1UECgwXT25lIHdvcmxkIG9uZSBkcmVhbSBMdGQxDTALBgNVBAsMBFRFQ0gxDzANBgNVBAMMBkNBUk9PVDEjMCEGCSqGSIb3DQEJARYUd2VibWFzdGVyQG9uZW9uZS5jb20wHhcNMjAwNzA2MjI1OTEyWhcNMzAwNzA0MjI1OTEyWjCBmzELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkJKMQswCQYDVQQHDAJCSjELMAkGA1UECwwCT04xIDAeBgNVBAoMF09uZSB3b3JsZCBvbmUgZHJlYW0gTHRkMQ0wCwYDVQQLDARURUNIMQ8wDQYDVQQDDAZDQVJPT1QxIzAhBgkqhkiG9w0BCQEWFHdlYm1hc3RlckBvbmVvbmUuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvsdCiOnGwBFIg0hk6wehDgudAQIVngYtEzwENZtRLI6kIOnHuoFwbguRM3NqJ9iqv9eDCYR8x8PDOJxQRGDU4SlVHd48PkXt1aUrBtM6ZfqJHmIRYj+y8soMklj0Q0GwKccu0xnbDmuJcvZcEReNfvHkxvZyipeMidgn5GSSbtFTS/hOfVaoIpzXezDOd8erZf2to0GVBvhchjfKUIN/WB96jc3dSBTUAEZXslhdGWpkIr5yJR7x1ct3t87feOxTskoil5QCAfVFuyG+FBfbX6zMk/54EcBvQQ/m0YomBVIRF5XpuklcNlGgg0SKr4VxDgnBdMQFPi6NQr3ewdzkGQIDAQABo2MwYTAdBgNVHQ4EFgQU8VQ9G/ONTK60LYWP3RacxQGLvw4wHwYDVR0jBBgwFoAU8VQ9G/ONTK60LYWP3RacxQGLvw4wDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggEBAJIGfXCqOWrkfiu9+PKf4oecZw+r6fXUuz3l51NvpNpPJhdVFaW0vwkpAAjMy5Zhn7uvmZCoSxjoi17ZfSV4BS+dd5uIU6tXO/KGGGipChdBxpn+CfWBPcikaSjJuilth4EPORVzQptDo2wZPiu0M2ez8+Q4XuzzhTqyLgOMFSpvs6qUBxmVaF0+MLVwsIBMsLi1P7b6ovgVnTUnrRd0fg6xf0hGUPknxpRS2FloHH+BEcU5opDzoHc3Ddfztf6Wr5Y47LfzJimMFO7S3Cw8zbMCOvVsQSatMri5RvK/ExtllSHfyQ97OGAh+V0XkMTD7BpFS/LvZiKFSeGUJV1w4OI=";

    /**
     * Returns null instead of throwing when the asset cannot be read or any security step fails,
     * so callers must check the result before putting it on a connection. The context is used only
     * to reach its assets.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context){
        SSLSocketFactory socketFactory=null;
        try {
            Log.i(TAG,"b64cert="+1592+"  "+true);
            Base64.decode(DECODED_BLOB, Base64.DEFAULT);

            Log.i(TAG,"Security.getProviders()--"+ Security.getProviders().toString());

            //获取证书
            InputStream ins = context.getAssets().open("keystore");

            // generateCertificate reads one certificate from the stream; if the asset held
            // several, only the first would become the CA.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(ins);
            if (ins != null) {
                ins.close();
            }
            Log.i(TAG,"getPublicKey getFormat = " + ca.getPublicKey().getFormat() + ", value2 = " + ca.getPublicKey().getAlgorithm());

            // Kept for the wrapper below, which matches issuer names against this certificate and
            // verifies signatures with its public key.
            X509Certificate issuerCertificate = (X509Certificate) ca;

            // load(null, null) initializes an empty store; without it setCertificateEntry throws
            // KeyStoreException because the store is not loaded. The CA under alias "ca" is then
            // the only trust anchor, so the system's installed CAs play no part in the delegate's
            // decisions.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Trust managers from this factory validate chains only against the entries of
            // keyStore, which here is the single asset CA.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] tms = tmf.getTrustManagers();
            // Only the first X509TrustManager is wrapped, and it is replaced in place so that
            // sc.init receives the wrapper; the break stops after that one replacement and leaves
            // any others as they are.
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    tms[i] = new IssuerCheckingTrustManager((X509TrustManager) tms[i], issuerCertificate);
                    break;
                }
            }
            // Null key managers mean the socket presents no client certificate, and a null
            // SecureRandom leaves randomness to the provider's default.
            sc.init(null, tms, null);
            socketFactory=sc.getSocketFactory();
        }catch (GeneralSecurityException e){
            Log.e(TAG,"GeneralSecurityException="+Log.getStackTraceString(e));
        }catch (IOException e){
            Log.e(TAG,"IOException="+Log.getStackTraceString(e));
        }

        return socketFactory;
    }

    //先校验证书是否由内置CA签发，否则交给默认的信任管理器
    private static class IssuerCheckingTrustManager implements X509TrustManager {

        /**
         * Wrapped trust manager that decides whenever the direct CA check does not return early;
         * it also answers client checks and accepted issuers.
         */
        private X509TrustManager delegate;
        /**
         * The CA read from the asset. Its issuer name is matched against the leaf's issuer name,
         * and its public key verifies the leaf's signature.
         */
        private X509Certificate issuerCertificate;

        /**
         * Both arguments are stored as given; neither is checked for null.
         */
        public IssuerCheckingTrustManager(X509TrustManager delegate, X509Certificate issuerCertificate) {
            this.delegate = delegate;
            this.issuerCertificate = issuerCertificate;
        }

        /**
         * Client chains get no special handling; the wrapped manager decides alone.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        /**
         * Decides in two stages: a shortcut on the leaf certificate, then the full check by the
         * wrapped manager. The chain must be non-empty, since its first element is read without a
         * length check.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            //服务器证书的签发者与内置CA相同、签名校验通过且在有效期内时直接信任
            X509Certificate certificate = chain[0];
            // Compares the leaf's issuer with the CA's own issuer name, not its subject; for a
            // self-signed CA the two are the same. A leaf whose issuer name differs skips straight
            // to the delegate.
            if (certificate.getIssuerX500Principal().equals(issuerCertificate.getIssuerX500Principal())){
                try {
                    // A bad signature or an unusable key is only logged below, and control then
                    // falls to the delegate rather than rejecting outright. verify's encoding
                    // errors and checkValidity's CertificateExpiredException or
                    // CertificateNotYetValidException are CertificateException subclasses that are
                    // not caught here. An out-of-date leaf from this CA is therefore rejected at
                    // once, without reaching the delegate.
                    certificate.verify(issuerCertificate.getPublicKey());
                    certificate.checkValidity();
                    return;
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG,"NoSuchAlgorithmException="+Log.getStackTraceString(e));
                } catch (InvalidKeyException e) {
                    Log.e(TAG,"InvalidKeyException="+Log.getStackTraceString(e));
                } catch (NoSuchProviderException e) {
                    Log.e(TAG,"NoSuchProviderException="+Log.getStackTraceString(e));
                } catch (SignatureException e) {
                    Log.e(TAG,"SignatureException="+Log.getStackTraceString(e));
                }
            }
            // Reached when the issuer names differ or when verification failed with one of the
            // four caught exceptions; the delegate then checks the whole chain against the asset
            // CA.
            try {
                delegate.checkServerTrusted(chain, authType);
            }catch (CertificateException e){
                Log.e(TAG,"Exception="+Log.getStackTraceString(e));
                // Rethrown after logging, so the handshake fails with the delegate's original
                // cause.
                throw e;
            }catch (Exception e){
                Log.e(TAG,"Exception="+Log.getStackTraceString(e));
            }
        }

        /**
         * Reports the delegate's issuers, which come from the single-entry keystore built in
         * createSslSocketFactory.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param hex 十六进制字符串，长度为奇数时前面补0
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes;
        int len = hex.length();
        // Odd lengths are padded on the left. For example, "abc" has length 3, len becomes 4, and
        // hex becomes "0abc", giving the bytes 0x0a and 0xbc. An empty string yields a zero-length
        // array.
        if (len % 2 == 1) {
            // len is raised before the array is sized so the loop bound and the array length match
            // the padded string.
            len++;
            bytes = new byte[len / 2];
            hex = "0" + hex;
        } else {
            bytes = new byte[len / 2];
        }
        int n = 0;
        // Each pass turns two characters into one base-16 byte. A non-hex character makes parseInt
        // throw NumberFormatException, and a null argument fails earlier at hex.length().
        for (int i = 0; i < len; ) {
            // parseInt gives 0 to 255 for two hex digits, and the byte cast keeps the low eight
            // bits, so "ff" becomes -1 and "7f" stays 127.
            bytes[n++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            i = i + 2;
        }
        return bytes;
    }

}
