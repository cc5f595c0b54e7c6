/*
 * Rounds a bitmap's corners for an ImageView. It scales the bitmap to the view's target size and
 * paints an opaque rounded rectangle as a mask on a transparent canvas. It then draws the bitmap
 * with SRC_IN, so only the pixels inside the mask remain.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageRounder {

    public static BitmapDrawable roundCorners(Bitmap bitmap, ImageView view, int pixels) {
        // Layout params take priority over the measured size where they hold explicit positive
        // sizes, because MATCH_PARENT and WRAP_CONTENT are negative.
        int width = view.getLayoutParams() != null ? view.getLayoutParams().width : view.getWidth();
        int height = view.getLayoutParams() != null ? view.getLayoutParams().height : view.getHeight();
        // Otherwise the measured size is taken, and the bitmap's own before the view is laid out.
        if (width <= 0) width = view.getWidth() > 0 ? view.getWidth() : bitmap.getWidth();
        if (height <= 0) height = view.getHeight() > 0 ? view.getHeight() : bitmap.getHeight();
        // Filtering is off and the two sizes are set independently, so the bitmap is stretched
        // without keeping its aspect ratio.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        Resources resources = view.getResources();

        Bitmap output = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the colour's alpha matters: SRC_IN keeps the bitmap's own colours wherever the mask
        // is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // One radius serves both axes, so 10 gives circular 10-pixel corners.
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clearing to transparent leaves the cut-off corners see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, rect, rect, paint);

        return new BitmapDrawable(resources, output);
    }
}
