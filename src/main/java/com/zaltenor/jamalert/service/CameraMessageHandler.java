/*
 * Handler that treats the text of each message's obj as a command for the camera scanner screen
 * and turns it into scanner calls: face found or lost, capture, analyze, save, start or stop
 * scanning, leaving the screen, or showing an icon. The checks are independent ifs rather than
 * else-ifs, and the overlay is redrawn after every message, known or not.
 */
package com.zaltenor.jamalert.service;

import android.os.Handler;
import android.os.Message;

final class CameraMessageHandler extends Handler
{

    final CameraCustomScanner owner;

    CameraMessageHandler(CameraCustomScanner owner)
    {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // message.obj must be non-null, because its text is read before any check is made.
        if(message.obj.toString().equals("faces"))
        {
            owner.resetFaces();
            owner.startFaceTracking();
            owner.overlay.setFaceFound(true);
        }
        String command = message.obj.toString();
        // Losing faces also resets the owner's faceCount to zero, while finding faces resets and
        // restarts tracking.
        if(command.equals("nofaces"))
        {
            owner.overlay.setFaceFound(false);
            owner.faceCount = 0;
        }
        if(command.equals(CameraCustomScanner.captureFrameCommand))
            CameraCustomScanner.captureFrame(owner);
        if(command.equals(CameraCustomScanner.analyzeFrameCommand))
            CameraCustomScanner.analyzeFrame(owner);
        if(command.equals(CameraCustomScanner.stopScanCommand))
            owner.stopScan();
        if(command.equals(CameraCustomScanner.saveFrameCommand))
            CameraCustomScanner.saveFrame(owner);
        if(command.equals(CameraCustomScanner.startScanCommand))
            owner.startScan();
        if(command.equals("stop"))
            owner.onBackPressed();
        // contains matches the prefix anywhere in the text, and splitting on colons gives the icon
        // name as the second field, e.g. display:warn calls showIcon with warn and false;
        // displayL:warn does not contain display: and so only reaches the next branch.
        if(command.contains("display:"))
        {
            String parts[] = command.split(":");
            owner.showIcon(parts[1], false);
        }
        if(command.contains("displayL:"))
        {
            String parts[] = command.split(":");
            owner.showIcon(parts[1], true);
        }
        owner.overlay.postInvalidate();
    }
}
