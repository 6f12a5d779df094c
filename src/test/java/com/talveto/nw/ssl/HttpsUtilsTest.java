package com.talveto.nw.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpsUtilsTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    @Test
    public void hexToBytesReadsMixedCaseAndPadsOddLength() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, HttpsUtils.hexToBytes("0aFf10"));
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, HttpsUtils.hexToBytes("abc"));
    }

    @Test
    public void trustsServerThatShippedCaSigned() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/server.pem"));
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(file));
        String pem = new String(file, StandardCharsets.US_ASCII);
        String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END PRIVATE KEY-----"));
        PrivateKey privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", privateKey, PASSWORD, new Certificate[] {certificate});

        assertEquals("ping", handshake(keyStore));
    }

    @Test(expected = SSLHandshakeException.class)
    public void refusesServerThatShippedCaDidNotSign() throws Exception {
        handshake(load("/untrusted.p12"));
    }

    @Test(expected = SSLHandshakeException.class)
    public void refusesExpiredServerThatShippedCaSigned() throws Exception {
        handshake(load("/expired.p12"));
    }

    @Test
    public void givesNullWithoutKeystoreAsset() {
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertNull(HttpsUtils.createSslSocketFactory(context));
    }

    private static KeyStore load(String resource) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsUtilsTest.class.getResourceAsStream(resource)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** Serves keyStore's key on localhost, connects through HttpsUtils' factory, and returns what the server echoed. */
    private static String handshake(KeyStore keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLSocketFactory factory = HttpsUtils.createSslSocketFactory(RuntimeEnvironment.getApplication());
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            Thread echo = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) server.accept()) {
                    byte[] data = accepted.getInputStream().readNBytes(4);
                    accepted.getOutputStream().write(data);
                } catch (Exception ignored) {
                    // the client reports the failed handshake
                }
            });
            echo.start();
            try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.getLocalPort())) {
                socket.startHandshake();
                socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
                return new String(socket.getInputStream().readNBytes(4), StandardCharsets.US_ASCII);
            }
        }
    }
}
