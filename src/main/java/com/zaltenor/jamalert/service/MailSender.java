/*
 * Builds and sends a mail over SMTP with the JavaMail API, taking host, port, SSL, sender and
 * credentials from the static mailSettings on JamalertServiceMainActivity. Callers set recipients,
 * subject and body, may attach files, and then call send. send builds the session properties,
 * assembles a multipart message and sends it with Transport.send. The class is its own
 * Authenticator, so the session asks it for the username and password. Attachments and the body
 * share one multipart, which grows with each attachFile and each send.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;

import java.util.Date;
import java.util.Properties;

public final class MailSender extends javax.mail.Authenticator {
    private String[] recipients;
    private String[] ccRecipients;
    private String subject;
    private String body;
    Context context;
    private javax.mail.Multipart multipart;

    public MailSender() {
        this.context = JamalertServiceMainActivity.appContext;
        this.subject = "";
        this.body = "";
        this.multipart = new javax.mail.internet.MimeMultipart();
        // Registers handlers for text, multipart and message MIME types on the process-wide
        // default command map. They are added again on every construction.
        javax.activation.MailcapCommandMap commandMap = (javax.activation.MailcapCommandMap) javax.activation.CommandMap.getDefaultCommandMap();
        commandMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        commandMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        commandMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        commandMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        commandMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        javax.activation.CommandMap.setDefaultCommandMap(commandMap);
    }

    public final void setBody(final String body) {
        this.body = body;
    }

    /**
     * directory and fileName are joined with no separator, so directory needs a trailing slash, as
     * in "logs/" + "a.txt". The attachment is named by fileName alone.
     */
    public final void attachFile(final String directory, final String fileName) throws Exception {
        final javax.mail.BodyPart bodypart = new javax.mail.internet.MimeBodyPart();
        final javax.activation.FileDataSource filedatasource = new javax.activation.FileDataSource(directory + fileName);
        bodypart.setDataHandler(new javax.activation.DataHandler(filedatasource));
        bodypart.setFileName(fileName);
        this.multipart.addBodyPart(bodypart);
    }

    public final boolean send() throws Exception {
        boolean sent = false;

        final Properties props = new Properties();
        // Port values go in as strings, the form MailSettings keeps them in.
        props.put("mail.smtp.host", JamalertServiceMainActivity.mailSettings.host);

        if (JamalertServiceMainActivity.mailSettings.debug) {
            props.put("mail.debug", "true");
        }
        if (JamalertServiceMainActivity.mailSettings.auth) {
            props.put("mail.smtp.auth", "true");
        }

        props.put("mail.smtp.port", JamalertServiceMainActivity.mailSettings.port);
        props.put("mail.smtp.socketFactory.port", JamalertServiceMainActivity.mailSettings.socketPort);

        // With ssl set, the connection uses an SSL socket from the start, and fallback false stops
        // a retry on a plain socket.
        if (JamalertServiceMainActivity.mailSettings.ssl) {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }

        props.put("mail.smtp.socketFactory.fallback", "false");
        // Connection, read and write timeouts of 10000 ms bound how long send can block.
        props.put("mail.smtp.connectiontimeout", 10000);
        props.put("mail.smtp.timeout", 10000);
        props.put("mail.smtp.writetimeout", 10000);

        // Nothing is sent, and false is returned, unless the settings are configured and there is
        // at least one recipient, a subject and a body. setRecipients must have run first.
        if (JamalertServiceMainActivity.mailSettings.configured && this.recipients.length > 0 && !this.subject.equals("") && !this.body.equals("")) {
            final javax.mail.Session session = javax.mail.Session.getInstance(props, this);
            final javax.mail.internet.MimeMessage mimemessage = new javax.mail.internet.MimeMessage(session);
            mimemessage.setFrom(new javax.mail.internet.InternetAddress(JamalertServiceMainActivity.mailSettings.fromAddress, JamalertServiceMainActivity.mailSettings.fromName));
            final javax.mail.internet.InternetAddress[] toAddresses = new javax.mail.internet.InternetAddress[this.recipients.length];
            for (int i = 0; i < this.recipients.length; ++i) {
                toAddresses[i] = new javax.mail.internet.InternetAddress(this.recipients[i]);
            }
            mimemessage.setRecipients(javax.mail.Message.RecipientType.TO, toAddresses);

            // CC is optional. Null or empty leaves the header unset.
            if (this.ccRecipients != null && this.ccRecipients.length != 0) {
                final javax.mail.internet.InternetAddress[] ccAddresses = new javax.mail.internet.InternetAddress[this.ccRecipients.length];
                for (int j = 0; j < this.ccRecipients.length; ++j) {
                    ccAddresses[j] = new javax.mail.internet.InternetAddress(this.ccRecipients[j]);
                }
                mimemessage.setRecipients(javax.mail.Message.RecipientType.CC, ccAddresses);
            }

            mimemessage.setSubject(this.subject);
            mimemessage.setSentDate(new Date());

            final javax.mail.BodyPart bodypart = new javax.mail.internet.MimeBodyPart();
            // The stripped body is stored back in the field, so send changes what setBody gave.
            this.body = JamalertServiceMainActivity.stripAccents(this.body);
            bodypart.setText(this.body);
            // The body part is appended after any attachments. A second send on the same instance
            // adds another body part.
            this.multipart.addBodyPart(bodypart);
            mimemessage.setContent(this.multipart);

            // Transport.send throws MessagingException on failure, so true is returned only after
            // a completed send.
            javax.mail.Transport.send(mimemessage);
            sent = true;
        }
        return sent;
    }

    // addresses separated by ';'
    public final void setRecipients(final String addresses) {
        // Example: "a;b" gives two entries. Spaces around entries are not trimmed.
        this.recipients = addresses.split(";");
    }

    // addresses separated by ';'
    public final void setCcRecipients(final String addresses) {
        this.ccRecipients = addresses.split(";");
    }

    public final void setSubject(final String subject) {
        this.subject = subject;
    }

    @Override
    public final javax.mail.PasswordAuthentication getPasswordAuthentication() {
        return new javax.mail.PasswordAuthentication(JamalertServiceMainActivity.mailSettings.username, JamalertServiceMainActivity.mailSettings.password);
    }
}
