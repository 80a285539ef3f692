/*
 * Camera preview surface: when the surface is created it opens the first camera facing the
 * requested side. On each size change it picks a preview size, queues a frame buffer for the
 * optional callback and starts the preview. On destroy it stops and releases the camera. The
 * camera field is shared by the three callbacks, and null means no camera is open.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

final class CameraPreview
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  /**
   * Null until surfaceCreated opens a camera, and null again after release in surfaceDestroyed or
   * after a failed display setup.
   */
  Camera camera;
  
  Camera.PreviewCallback previewCallback;
  /**
   * Must not be null, since surfaceCreated calls equals on it; "back" selects the back camera and
   * any other value selects the front one.
   */
  public String cameraPosition;
  SurfaceHolder holder;
  
  CameraPreview(Context context, Camera.PreviewCallback previewCallback, String cameraPosition)
  {
    super(context);
    this.previewCallback = previewCallback;
    this.cameraPosition = cameraPosition;
    this.holder = getHolder();
    this.holder.addCallback(this);
    // SURFACE_TYPE_PUSH_BUFFERS is used by the old Camera preview API.
    this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }
  
  @Override
  public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
  {
    // No camera was opened for this surface: there is no preview to size.
    if (this.camera == null)
    {
      return;
    }
    Camera.Parameters parameters = this.camera.getParameters();
    List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
    // Width over height of the surface, e.g. 1280x720 gives about 1.777.
    double targetRatio = (double) width / height;
    Camera.Size bestSize;
    if (supportedSizes != null)
    {
      bestSize = null;
      double minDiff = Double.MAX_VALUE;
      // Prefer a size with a matching aspect ratio and the closest height
      for (Camera.Size size : supportedSizes)
      {
        // A size qualifies when its ratio is within 0.05 of the target, and among those the height
        // nearest the surface wins. For a 1280x720 surface, 640x480 (ratio 1.333) is rejected, and
        // 1280x720 beats 1920x1080 because its height difference is 0 against 360.
        if (!(Math.abs((double) size.width / size.height - targetRatio) > 0.05) && Math.abs(size.height - height) < minDiff)
        {
          minDiff = Math.abs(size.height - height);
          bestSize = size;
        }
      }
      // No size matched the ratio, so the size is picked by height alone.
      if (bestSize == null)
      {
        double minHeightDiff = Double.MAX_VALUE;
        for (Camera.Size size : supportedSizes)
        {
          if (Math.abs(size.height - height) < minHeightDiff)
          {
            minHeightDiff = Math.abs(size.height - height);
            bestSize = size;
          }
        }
      }
    }
    else
    {
      bestSize = null;
    }
    parameters.setPreviewSize(bestSize.width, bestSize.height);
    this.camera.setParameters(parameters);
    if (this.previewCallback != null)
    {
      // Frames go only into buffers added with addCallbackBuffer; one buffer is queued here, so
      // the callback must hand it back to receive more frames.
      this.camera.setPreviewCallbackWithBuffer(this.previewCallback);
      Camera.Size previewSize = parameters.getPreviewSize();
      int previewWidth = previewSize.width;
      // Bytes for one frame are width times height times bits per pixel over 8, e.g. 640x480 at 12
      // bits per pixel is 460800.
      byte[] buffer = new byte[previewSize.height * previewWidth * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
      this.camera.addCallbackBuffer(buffer);
    }
    this.camera.startPreview();
  }
  
  @Override
  public final void surfaceCreated(SurfaceHolder surfaceHolder)
  {
    String position = this.cameraPosition;
    Log.v("Jamalert", "search camera=" + position);
    int cameraCount = Camera.getNumberOfCameras();
    Log.v("Jamalert", "camera number=" + cameraCount);
    // Scans camera ids in order and stops at the first one facing the requested side; the id
    // becomes -1 when none matches.
    int cameraId = 0;
    while (true)
    {
      if (cameraId >= cameraCount)
      {
        cameraId = -1;
        break;
      }
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      if (position.equals("back"))
      {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
          Log.v("MyActivity", "Back Camera found=" + cameraId);
          break;
        }
      }
      else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      {
        Log.v("MyActivity", "Front Camera found=" + cameraId);
        break;
      }
      cameraId++;
    }
    if (cameraId < 0)
    {
      Log.d("cam", "noCamera:" + this.cameraPosition);
    }
    else
    {
      this.camera = Camera.open(cameraId);
      try
      {
        this.camera.setPreviewDisplay(surfaceHolder);
      }
      catch (IOException e)
      {
        // Releasing here leaves camera null, which the later callbacks skip.
        this.camera.release();
        this.camera = null;
      }
    }
  }
  
  @Override
  public final void surfaceDestroyed(SurfaceHolder surfaceHolder)
  {
    if (this.camera == null)
    {
      return;
    }
    // The preview is stopped before release, and the field is cleared so a later surfaceChanged
    // returns early.
    this.camera.stopPreview();
    this.camera.release();
    this.camera = null;
  }
}
