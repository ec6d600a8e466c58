package app.barcode

import T.j_2
import Z0.b_2
import Z0.c_2
import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.collections.o0
import galnotro.GalnoTro

internal class BarcodeAnalyzer
/**
 * Initialize an instance of [BarcodeAnalyzer].
 *
 * @param listener a function which will be called with the first barcode's value, the barcode and the analysed image.
 */(
        private val listener: (String, a1.a_2, d1.a_2) -> Unit
) : ImageAnalysis.Analyzer {

  @SuppressLint("UnsafeOptInUsageError")
  override fun analyze(imageProxy: ImageProxy) {
    // Frames without a media image must still be closed, or CameraX stops delivering new frames.
    val mediaImage = imageProxy.image ?: run {
      imageProxy.close()
      return
    }
    val image = d1.a_2.a(mediaImage, imageProxy.imageInfo.rotationDegrees)
    createBarcodeScanner()
            .p(image)
            .b({ task ->
                  handleScanResult(task, image)
                  // Closed only once the scan has finished, because the scan reads this frame.
                  imageProxy.close()
                }
            )
  }

  private fun createBarcodeScanner() : Z0.a_2 {
    val options  = b_2.a_2()
            .b(256
            )
            .a()
    return c_2.a(options)
  }

  private fun handleScanResult(task: j_2<*>, image: d1.a_2) {
    if (task.n()) {
      dispatchFirstBarcode(task.k() as List<a1.a_2>, image)
    } else {
      // A failed scan is only logged, and the listener is not called.
      task.j()?.let(GalnoTro::logThrowable)
    }
  }

  private fun dispatchFirstBarcode(barcodes: List<a1.a_2>, image: d1.a_2) {
    // The listener is called at most once per frame, and not at all when the value is null.
    barcodes.o0()
            ?.let { barcode ->
              barcode.d()
                      ?.let { listener.invoke(it, barcode, image) }
            }
  }
}
