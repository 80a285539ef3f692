/*
 * Checks that NestClient sends each setting as a PUT to the HTTPS host with the token from
 * nest-id.txt. On a 307 the client sends the same PUT again and returns the status of the second
 * one. Temperatures are sent in half degrees.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;

import com.zaltenor.jamalert.https.HttpsStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpsNestTest {

    @Test
    public void putsWithTheTokenFollowTheRedirectAndReturnTheStatus() throws Exception {
        HttpsStandIn nest = HttpsHost.get();
        AppHarness.launch();
        NestClient client = JamalertServiceMainActivity.nestClient;
        // The host is shared and keeps earlier PUTs, so only those from this index on are
        // compared.
        int before = nest.nestPuts().size();
        // no token file: nothing is sent
        assertEquals(0, client.setDeviceValue("thermostats", "T1", "hvac_mode", "heat"));
        new File(JamalertServiceMainActivity.jamalertDataDir).mkdirs();
        Files.write(new File(JamalertServiceMainActivity.jamalertDataDir, "nest-id.txt").toPath(),
                "tok-1\nsecond line\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(200, client.setTemperature("thermostats", "T1", "target_temperature_c", 21.37f));
        assertEquals(200, client.setDeviceValue("thermostats", "T1", "hvac_mode", "heat"));
        // half-degree steps: 21.8 goes up to 22.0, 19.1 down to 19.0
        assertEquals(200, client.setTemperature("thermostats", "T1", "target_temperature_c", 21.8f));
        assertEquals(200, client.setTemperature("thermostats", "T1", "target_temperature_c", 19.1f));
        List<HttpsStandIn.NestPut> puts = nest.nestPuts();
        // Each call makes two PUTs: the first is answered 307, and the repeat gets 200. 21.37
        // becomes 21.5, and a text value is sent as a quoted JSON string.
        assertEquals("[NEST PUT /devices/thermostats/T1/target_temperature_c auth=tok-1 body=21.5 -> 307, "
                + "NEST PUT /devices/thermostats/T1/target_temperature_c auth=tok-1 body=21.5 -> 200, "
                + "NEST PUT /devices/thermostats/T1/hvac_mode auth=tok-1 body=\"heat\" -> 307, "
                + "NEST PUT /devices/thermostats/T1/hvac_mode auth=tok-1 body=\"heat\" -> 200]",
                puts.subList(before, before + 4).toString());
        // Entries 4 and 6 are the 307 answers; 5 and 7 hold the bodies that got 200.
        assertEquals("22.0 19.0", puts.get(before + 5).body + " " + puts.get(before + 7).body);
    }
}
