package jjyy.android.zxing.capture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import jjyy.android.R;

/**
 * Shows the camera preview and decodes its frames with ZXing. The first decoded text is returned
 * as RESULT_OK with the "SCAN_RESULT" extra.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size previewSize;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jjyy_android_zxing_capture);
		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview surface goes when this screen leaves; the camera is given back with it.
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
				previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Later frames are ignored once a code was read.
			releaseCamera();
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
			finish();
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		} finally {
			reader.reset();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
