/*
 * Toggles the torch on the camera CameraManager has open, doing nothing before init, with no open
 * camera, or when torch mode is not supported.
 */
package cnc.cad.netmaster.qrscan.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Switches the torch of the camera that CameraManager has open.
 */
public final class FlashManager {

	private FlashManager() {
	}

	/** Turns the torch on if it is off, and off if it is on; without a torch nothing changes. */
	public static void toggleFlash() {
		CameraManager manager = CameraManager.get();
		Camera camera = manager == null ? null : manager.getCamera();
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			return;
		}
		// Any mode other than torch counts as off, so an auto or on flash mode switches to torch.
		boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
		// The new mode takes effect only once the changed parameters are written back here.
		camera.setParameters(parameters);
	}
}
