/*
 * Decodes the image named by the incoming path extra and shows it above an OK and a cancel button.
 * OK writes the crop as a full-quality PNG in the cache dir and finishes with RESULT_OK. onCreate
 * decodes and builds the views, and onClick crops. onClick can rely on bitmap being set because
 * onCreate finishes before building anything when decoding fails. A missing extra, an undecodable
 * file, the cancel button or a failed write each end in RESULT_CANCELED.
 */
package com.dordetor.app.mall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Crops the image in the "path" extra to its centred square; returns the new file as "path". */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private Bitmap bitmap;
	private Button okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		// decodeFile yields null for unreadable or non-image files.
		bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		root.addView(image, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		okBtn = new Button(this);
		okBtn.setText("确定");
		okBtn.setOnClickListener(this);
		Button cancelBtn = new Button(this);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(this);
		buttons.addView(okBtn, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancelBtn, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		if (v == okBtn) {
			// Example: a 40x30 image gives size 30 and offsets (5, 0), so the crop keeps columns 5
			// to 34 and every row.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
					(bitmap.getHeight() - size) / 2, size, size);
			// The fixed name means each crop overwrites the previous result.
			File file = new File(getCacheDir(), "crop_head.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
			} catch (IOException e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
