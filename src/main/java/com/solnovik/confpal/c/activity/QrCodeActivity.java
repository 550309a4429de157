/*
 * Encodes the code extra with QRCodeWriter into a square BitMatrix about 240 dp wide. It copies
 * the matrix into ARGB pixels row by row, one black or white pixel per module, and shows the
 * result as a bitmap above the name text.
 */
package com.solnovik.confpal.c.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnovik.confpal.c.R;

/**
 * Shows the given code (extra "code", see generateQRCodeString) as a QR code with the name (extra
 * "name") below it.
 */
public class QrCodeActivity extends BaseActivity {
	/**
	 * The tag under which the encoding failure below is logged.
	 */
	public static final String LOG_PREFIX_CONFPAL = "QrCodeActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initialize(savedInstanceState, R.layout.qrcode, R.string.txt_QrCode);

		String code = thisIntent.getStringExtra(EXTRA + "code");
		((TextView) findViewById(R.id.qrCodeName)).setText(thisIntent.getStringExtra(EXTRA + "name"));
		try {
			// getDp turns 240 into a pixel size. The matrix's own width and height are read
			// afterwards, and the pixel array is sized from those.
			int size = getDp(240);
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
			int w = matrix.getWidth(), h = matrix.getHeight();
			// The array is row-major, so cell (x, y) sits at y * w + x; with w = 480, cell (3, 2)
			// is index 963.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			((ImageView) findViewById(R.id.qrCodeImage)).setImageBitmap(Bitmap.createBitmap(pixels, w, h,
					Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			// An encoding failure is only logged; the image view is left without a bitmap.
			Log.e(LOG_PREFIX_CONFPAL, "QR code: " + e.getMessage());
		}
	}
}
