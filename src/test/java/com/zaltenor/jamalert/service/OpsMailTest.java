/*
 * Checks the Z-Wave export mail: once the user's mail settings point at a local GreenMail SMTP
 * server with login, emailZwaveFiles sends one message with zodiaconfigzwave.zdat and
 * user_patches.json attached. When the data file is missing, it sends nothing.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpsMailTest {

    @Test
    public void optionTwelveMailsTheZwaveFilesOnlyWhenTheDataFileExists() throws Exception {
        JamalertServiceMainActivity activity = AppHarness.launch();
        int port;
        // Borrows a free port from the system and closes the socket at once, so GreenMail can
        // listen on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("jam@localhost", "jam@localhost", "secret");
        smtp.start();
        try {
            // the user's mail account: a plain SMTP server with login
            assertEquals(1, JamalertServiceMainActivity.mailSettings.configure("localhost", "jam@localhost", "secret", "Jam'Alert", port, true, false));
            File data = new File(JamalertServiceMainActivity.jamalertDataDir, "zodiaconfigzwave.zdat");
            new File(JamalertServiceMainActivity.zwaveDefsDir).mkdirs();
            Files.write(data.toPath(), "zwave".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(JamalertServiceMainActivity.zwaveDefsDir, "user_patches.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));

            // as option 12 calls it
            JamalertServiceMainActivity.emailZwaveFiles(activity.getString(R.string.your_email), null,
                    activity.getString(R.string.zwave_exportation_subject), "");
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("user@localhost", mail.getAllRecipients()[0].toString());
            assertEquals("Z-Wave files export", mail.getSubject());
            MimeMultipart parts = (MimeMultipart) mail.getContent();
            // Attachments come first, in this order, followed by a text part holding the subject.
            assertEquals("zodiaconfigzwave.zdat", parts.getBodyPart(0).getFileName());
            assertEquals("user_patches.json", parts.getBodyPart(1).getFileName());
            assertEquals("Z-Wave files export", parts.getBodyPart(2).getContent().toString());

            data.delete();
            JamalertServiceMainActivity.emailZwaveFiles(activity.getString(R.string.your_email), null,
                    activity.getString(R.string.zwave_exportation_subject), "");
            // A missing mail can only be checked by waiting; 500 ms is the wait allowed for one to
            // arrive before the count is read.
            Thread.sleep(500);
            assertEquals(1, smtp.getReceivedMessages().length);
        } finally {
            smtp.stop();
        }
    }
}
