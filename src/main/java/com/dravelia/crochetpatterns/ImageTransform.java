/*
 * A Picasso transformation that copies each loaded bitmap with rounded corners, plus a helper that
 * loads a URL into an ImageView with that rounding, a placeholder while loading and a fallback
 * image on error. transform paints the source through a shader into a rounded rectangle inset by
 * margin on a new transparent bitmap. key encodes the radius and margin, so Picasso caches each
 * rounding separately.
 */
package com.dravelia.crochetpatterns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

// resmin köşelerini yuvarlama
public class ImageTransform implements Transformation {
	private final int radius, margin;

	public ImageTransform(int radius, int margin) {
		this.radius = radius;
		this.margin = margin;
	}

	// bekleme ve hata imajlı, yuvarlak köşeli resim
	static void load(Context context, String url, ImageView view) {
		// Radius 30 px with margin 0 rounds the corners of the full image.
		Picasso.with(context).load(url).transform(new ImageTransform(30, 0)).error(R.drawable.noimagepattern)
				.placeholder(R.drawable.crochet_placeholder).into(view);
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader maps source pixels to the same coordinates on the output, so the rounded
		// rectangle shows the image in place. CLAMP only affects areas outside the source bounds.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
				source.getHeight() - margin), radius, radius, paint);
		// Picasso requires a transformation that returns a new bitmap to recycle its source. The
		// output is a separate bitmap, so recycling the source is needed here.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		// Used in Picasso's cache key: transformations with equal radius and margin, for example
		// rounded(30,0), share cached results.
		return "rounded(" + radius + "," + margin + ")";
	}
}
