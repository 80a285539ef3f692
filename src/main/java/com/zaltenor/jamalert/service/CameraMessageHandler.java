package com.zaltenor.jamalert.service;

import android.os.Handler;
import android.os.Message;

/**
 * Runs camera commands from message text; several checks may match one message.
 */
final class CameraMessageHandler extends Handler
{

    final CameraCustomScanner owner;

    CameraMessageHandler(CameraCustomScanner cameracustomscanner)
    {
        owner = cameracustomscanner;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if(message.obj.toString().equals("faces"))
        {
            owner.resetFaces();
            owner.startFaceTracking();
            owner.overlay.setFaceFound(true);
        }
        String s = message.obj.toString();
        if(s.equals("nofaces"))
        {
            owner.overlay.setFaceFound(false);
            owner.faceCount = 0;
        }
        if(s.equals(CameraCustomScanner.captureFrameCommand))
            CameraCustomScanner.captureFrame(owner);
        if(s.equals(CameraCustomScanner.analyzeFrameCommand))
            CameraCustomScanner.analyzeFrame(owner);
        if(s.equals(CameraCustomScanner.stopScanCommand))
            owner.stopScan();
        if(s.equals(CameraCustomScanner.saveFrameCommand))
            CameraCustomScanner.saveFrame(owner);
        if(s.equals(CameraCustomScanner.startScanCommand))
            owner.startScan();
        if(s.equals("stop"))
            owner.onBackPressed();
        // Both checks use contains, and "displayL:" also contains "display:"? No: "displayL:"
        // lacks "display:", so each matches only its own form.
        if(s.contains("display:"))
        {
            String as[] = s.split(":");
            owner.showIcon(as[1], false);
        }
        if(s.contains("displayL:"))
        {
            String as[] = s.split(":");
            owner.showIcon(as[1], true);
        }
        // The overlay is redrawn after every message, matched or not.
        owner.overlay.postInvalidate();
    }
}
