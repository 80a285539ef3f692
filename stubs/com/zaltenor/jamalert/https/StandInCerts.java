// Stand-in (stubs/) helper for the HTTPS stand-in of the SMS provider and the Nest API: makes its
// self-signed certificate and the hosts file that point their names at 127.0.0.1. Plain Java.
package com.zaltenor.jamalert.https;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes into a directory: standin.p12 (the server's key and self-signed certificate, for
 * HttpsStandIn), trust.jks (that certificate only, for -Djavax.net.ssl.trustStore) and hosts
 * (for -Djdk.net.hosts.file). Both stores use the password PASSWORD.
 */
public final class StandInCerts {
    public static final String PASSWORD = "changeit";
    public static final String[] HOSTS = { "api.smsbox.net", "api.smsbox.fr", "developer-api.nest.com" };

    private StandInCerts() {
    }

    public static void generate(File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        File keyStore = new File(dir, "standin.p12");
        File trustStore = new File(dir, "trust.jks");
        File cert = new File(dir, "standin.pem");
        keyStore.delete();
        trustStore.delete();
        String san = "SAN=dns:" + String.join(",dns:", HOSTS) + ",ip:127.0.0.1";
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[0], "-ext", san, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "JKS",
                "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        Writer hosts = new FileWriter(new File(dir, "hosts"));
        hosts.write("127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");
        hosts.close();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed");
        }
    }

    /** Usage: StandInCerts DIR */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        generate(dir);
        System.out.println("written: " + new File(dir, "standin.p12") + ", " + new File(dir, "trust.jks")
                + ", " + new File(dir, "hosts"));
    }
}
