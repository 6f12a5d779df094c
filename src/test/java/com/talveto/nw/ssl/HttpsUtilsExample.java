package com.talveto.nw.ssl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app's network code, under Robolectric as its host, fetching -Durl over HttpsUtils' factory.
 * Run: mvn -q test -Dtest=HttpsUtilsExample -Durl=https://localhost:8443/
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsUtilsExample {

    @Test
    public void fetch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("url")).openConnection();
        connection.setSSLSocketFactory(HttpsUtils.createSslSocketFactory(context));
        try (BufferedReader body = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            System.out.println("HTTP " + connection.getResponseCode() + ": " + body.readLine());
        }
    }
}
