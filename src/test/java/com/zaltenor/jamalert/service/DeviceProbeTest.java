package com.zaltenor.jamalert.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbeTest {
    @Test
    public void probe() throws Exception {
        System.out.println("ABIS32 " + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS) + " 64 " + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS) + " all " + Arrays.toString(Build.SUPPORTED_ABIS));
        JamalertServiceMainActivity a = AppHarness.launch();
        System.out.println("camera feature " + a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) + " mic " + a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE) + " cams " + Camera.getNumberOfCameras() + " fg " + JamalertServiceMainActivity.appForeground + " tv " );
        int[] p = PortConfig.load();
        CoreStandIn core = new CoreStandIn(p[0], p[1]);
        core.connect();
        AppHarness.run(500);
        core.send("TAKECAMPICT:back:probe.jpg:null");
        core.send("OPENSCANNER:front:null:null");
        AppHarness.runUntil(3000, () -> false);
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) System.out.println("started " + i);
        System.out.println("toasts " + AppHarness.toasts());
        String l;
        while ((l = core.nextLine(500)) != null) System.out.println("line " + l);
    }
}
