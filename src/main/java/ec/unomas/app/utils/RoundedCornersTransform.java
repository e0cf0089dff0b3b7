/*
 * A Picasso Transformation that centre-crops a bitmap to a square of its shorter side and paints
 * it with rounded corners whose radius is a tenth of that side.
 */
package ec.unomas.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the picture to a square with rounded corners.
 */
public class RoundedCornersTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Example: a 400x300 source gives size 300, x 50 and y 0, cutting 50 pixels off each side.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        if (square != source) {
            // Picasso expects the source to be recycled when a different bitmap is returned;
            // createBitmap can hand back the source itself when no crop is needed, so that case is
            // skipped.
            source.recycle();
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 10f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        square.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso puts this key in its cache key, so bitmaps rounded by this rule are cached apart
        // from plain ones.
        return "rounded_corners";
    }
}
