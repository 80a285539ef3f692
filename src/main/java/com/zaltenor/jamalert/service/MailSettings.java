/*
 * Holds the SMTP settings that MailSender reads: host, ports, credentials, sender identity, and
 * the auth, SSL and debug flags. The constructor fills defaults for an SSL server on port 465 with
 * auth on. configure replaces them only when every argument is valid, and then sets configured,
 * which MailSender needs before it sends.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;

public final class MailSettings {
    public String host;
    public String port;
    public String username;
    public String password;
    public String socketPort;
    public String fromName;
    public String fromAddress;
    public boolean auth;
    public boolean ssl;
    public boolean debug;
    public boolean configured;
    Context context;

    public MailSettings(final Context context) {
        this.configured = false;
        this.context = JamalertServiceMainActivity.appContext;
        this.context = context;
        this.host = "smtp.gmail.com";
        this.port = "465";
        this.socketPort = "465";
        this.debug = false;
        this.auth = true;
        this.ssl = true;
    }

    public final int configure(final String host, final String username, final String password, final String fromName, final int port, final boolean auth, final boolean ssl) {
        int n = 1;
        // Returns 0 and changes nothing if any string is null or empty, or if the port is not
        // positive. Otherwise it returns 1. Example: port 587 sets both port and socketPort to
        // "587".
        if (host == null || username == null || password == null || fromName == null || port <= 0) {
            n = 0;
        } else if (host.length() == 0 || username.length() == 0 || password.length() == 0 || fromName.length() == 0) {
            n = 0;
        } else {
            this.host = host;
            this.username = username;
            this.password = password;
            this.port = Integer.toString(port);
            this.socketPort = this.port;

            // A username containing @ doubles as the sender address. Otherwise a fixed no-reply
            // sender is used, which is also forced for usernames containing the string tested
            // below.
            if (this.username.contains("@")) {
                this.fromAddress = this.username;
            } else {
                this.fromAddress = "noreply@mailer.example";
            }

            if (this.username.contains("examplerelay")) {
                this.fromAddress = "noreply@mailer.example";
            }

            this.fromName = fromName;
            this.auth = auth;
            this.ssl = ssl;
            this.configured = true;
        }
        return n;
    }
}
