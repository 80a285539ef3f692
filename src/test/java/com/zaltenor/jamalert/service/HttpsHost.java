package com.zaltenor.jamalert.service;

import com.zaltenor.jamalert.https.HttpsStandIn;
import com.zaltenor.jamalert.https.StandInCerts;

import java.io.File;

/**
 * The HTTPS stand-in of the SMS provider and the Nest API, started once per test JVM on port 443,
 * since the code's URLs name no port. The hosts file and trust store given to the test JVM (pom)
 * point the providers' names at it and trust its certificate.
 */
final class HttpsHost {

    /**
     * One server for the whole JVM; each test adds its own account to it.
     */
    private static HttpsStandIn server;

    private HttpsHost() {
    }

    /**
     * Synchronized so that the first calls start only one server.
     */
    static synchronized HttpsStandIn get() throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("jamalert.standin"));
            // The certificates are made once in the jamalert.standin directory and reused while
            // trust.jks is there.
            if (!new File(dir, "trust.jks").exists()) StandInCerts.generate(dir);
            server = new HttpsStandIn(443, new File(dir, "standin.p12"), StandInCerts.PASSWORD);
            server.start();
        }
        return server;
    }
}
