/*
 * Runs each camera frame through an ML Kit scanner limited to QR codes and passes the first
 * decoded value, with its barcode and image, to the listener. analyze wraps the frame with its
 * rotation and creates a scanner. On completion it hands the task to handleScanResult, which logs
 * failures and otherwise forwards to dispatchFirstBarcode. The frame and scanner are closed only
 * after that.
 */
package app.barcode

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import galnotro.GalnoTro

internal class BarcodeAnalyzer
/**
 * Initialize an instance of [BarcodeAnalyzer].
 *
 * @param listener a function which will be called with the first barcode's value, the barcode and the analysed image.
 */(
        private val listener: (String, Barcode, InputImage) -> Unit
) : ImageAnalysis.Analyzer {

  @SuppressLint("UnsafeOptInUsageError")
  override fun analyze(imageProxy: ImageProxy) {
    // A frame without an image is closed at once so CameraX can deliver later frames.
    val mediaImage = imageProxy.image ?: run {
      imageProxy.close()
      return
    }
    val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    val scanner = createBarcodeScanner()
    scanner
            .process(image)
            .addOnCompleteListener({ task ->
                  handleScanResult(task, image)
                  // Both closes run in the completion callback, after success or failure, so the
                  // image stays readable while the scan runs.
                  imageProxy.close()
                  scanner.close()
                }
            )
  }

  private fun createBarcodeScanner() : BarcodeScanner {
    val options  = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE
            )
            .build()
    return BarcodeScanning.getClient(options)
  }

  private fun handleScanResult(task: Task<*>, image: InputImage) {
    if (task.isSuccessful) {
      dispatchFirstBarcode(task.result as List<Barcode>, image)
    } else {
      task.exception?.let(GalnoTro::logThrowable)
    }
  }

  private fun dispatchFirstBarcode(barcodes: List<Barcode>, image: InputImage) {
    // Only the first result is used; an empty list or a null raw value calls nothing.
    barcodes.firstOrNull()
            ?.let { barcode ->
              barcode.rawValue
                      ?.let { listener.invoke(it, barcode, image) }
            }
  }
}
