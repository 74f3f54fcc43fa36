package com.mivevio.certMgr;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.com.talvevo.mctk.process.PKCS7Signer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivevio.wg.certutil.HttpUtil;

import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;

/**
 * QR login: reads a QR code from the camera's preview frames; its content is the address to log in
 * at. The content is signed (detached PKCS#7) with the certificate and password that
 * SelectCertActivity saved in AppData and posted there as data and sign; a "0" answer finishes
 * with RESULT_OK.
 */
public class ScanActivity extends Activity implements Camera.PreviewCallback {

	private Camera camera;

	private boolean found;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (found)
			return;
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			final String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))))
					.getText();
			found = true;
			new Thread(() -> login(content)).start();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}

	private void login(String content) {
		AppData app = AppData.newInstance();
		String answer;
		try {
			PKCS7Signer signer = app.pnxclient.createPKCS7Signer();
			signer.setCertPwd(app.certPwd);
			signer.setSignType("DETACH");
			byte[] sign = signer.sign(content.getBytes("UTF-8"), app.cert.getAilas());
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("data", content);
			map.put("sign", new String(Base64.encode(sign)));
			answer = new HttpUtil().post(content, map);
		} catch (Exception e) {
			Log.e("ScanActivity", "QR login failed", e);
			answer = null;
		}
		final boolean ok = "0".equals(answer);
		runOnUiThread(() -> {
			if (ok) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, "二维码登录失败", Toast.LENGTH_SHORT).show();
				found = false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		camera.setPreviewCallback(null);
		camera.release();
		super.onDestroy();
	}
}
