/*
 * Draws an 800×800 station card and returns it as JPEG bytes at quality 92: two fixed text lines
 * near the top, then either the supplied cover clipped to a rounded square or, with no cover, a
 * cropped piece of the bundled logo. Returns null if encoding fails.
 */
package com.jalsalia.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

final class StationArt {
    private static final int SIZE = 800;
    private static final float CENTER = SIZE / 2f;
    private static final float SAFE_WIDTH = 340f;
    private static final float COVER_TOP = 240f;
    /**
     * The cover square is 280 px with its top at 240, centred: it spans 260 to 540 horizontally
     * and 240 to 520 vertically.
     */
    private static final float COVER = 280f;

    private StationArt() {
    }

    static byte[] render(Context context, Bitmap cover) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.station_background));

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        drawLine(canvas, text, "СТАНЦИЯ", Color.rgb(255, 210, 90), 135f);
        drawLine(canvas, text, "ПРИМЕР", Color.WHITE, 205f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF target = new RectF(CENTER - COVER / 2f, COVER_TOP, CENTER + COVER / 2f,
                COVER_TOP + COVER);
        if (cover != null) {
            Path path = new Path();
            path.addRoundRect(target, 24f, 24f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);
            // A null source rect scales the whole cover into the square, so non-square covers are
            // stretched rather than cropped.
            canvas.drawBitmap(cover, null, target, paint);
            canvas.restore();
        } else {
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.station);
            if (logo != null) {
                // Crop coordinates are in a 512-wide frame scaled to the decoded width; e.g. a
                // 1024-px logo gives source (170,200) to (850,530). The same factor serves both
                // axes.
                float scale = logo.getWidth() / 512f;
                Rect source = new Rect((int) (85 * scale), (int) (100 * scale),
                        (int) (425 * scale), (int) (265 * scale));
                canvas.drawBitmap(logo, source, new RectF(target.left - 20f, 300f,
                        target.right + 20f, 456f), paint);
                // Only the logo decoded here is recycled; the caller's cover bitmap is left alone.
                logo.recycle();
            }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output);
        // The encoded bytes already sit in output, so the bitmap can be freed before they are
        // returned.
        bitmap.recycle();
        return ok ? output.toByteArray() : null;
    }

    private static void drawLine(Canvas canvas, Paint paint, String text, int color,
                                 float baseline) {
        paint.setColor(color);
        paint.setTextSize(64f);
        float width = paint.measureText(text);
        // Shrinks the text in proportion so its width lands near 340: a 400-px line at size 64
        // becomes 54.4. Size and colour are reset on each call, so the shared Paint carries
        // nothing between lines.
        if (width > SAFE_WIDTH) {
            paint.setTextSize(64f * SAFE_WIDTH / width);
        }
        canvas.drawText(text, CENTER, baseline, paint);
    }
}
