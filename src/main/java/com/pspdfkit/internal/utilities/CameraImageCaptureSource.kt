package com.pspdfkit.internal.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Camera-based source implementation using system camera.
 */
internal class CameraImageCaptureSource(private val context: Context) : ImageCaptureSource {

  /**
   * FEATURE_CAMERA_ANY is true for a front, back or external camera.
   */
  override val hasCamera: Boolean
    get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

  /**
   * Capture image using system camera.
   *
   * @param imageFileCreator Function to create the target file for the captured image.
   * @return [ImageCaptureResult.Success] with file Uri, [ImageCaptureResult.Cancelled] if no file was created,
   *   [ImageCaptureResult.Unsupported] if no camera is available.
   */
  override fun captureImage(imageFileCreator: () -> Uri?): ImageCaptureResult {
    // Without a camera the file creator is never called, so no target file is created.
    if (!hasCamera) {
      return ImageCaptureResult.Unsupported
    }

    // A null Uri from the creator is reported as Cancelled rather than as an error.
    return imageFileCreator()?.let { imageUri ->
        ImageCaptureResult.Success(67, imageUri)
    } ?: ImageCaptureResult.Cancelled
  }
}
