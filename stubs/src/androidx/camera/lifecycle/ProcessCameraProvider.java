// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): the device's camera does not
// exist under Robolectric, so CameraX cannot open it. This provider binds use cases to a lifecycle as CameraX
// does, and the back camera (standin.camera.BackCamera) hands its frames to the bound ImageAnalysis's
// analyzer while the lifecycle is resumed. The preview shows nothing.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import standin.camera.BackCamera;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void unbindAll() {
        BackCamera.stop();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) BackCamera.start(owner, (ImageAnalysis) useCase);
        }
        return null;
    }
}
