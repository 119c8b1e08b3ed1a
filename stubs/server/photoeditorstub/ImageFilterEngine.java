package photoeditorstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import ja.burhanrashid52.photoeditor.ImageFilterView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for the OpenGL renderer of PhotoEditor's filter view (ja.burhanrashid52:photoeditor
 * ImageFilterView), which the test host cannot run: the saved bitmap is the source bitmap with the
 * chosen PhotoFilter applied on the CPU (a colour matrix for the colour effects, a flip or turn for
 * the geometric ones, the picture as it is for the rest).
 */
@Implements(ImageFilterView.class)
public class ImageFilterEngine extends ShadowGLSurfaceView {
    @RealObject
    private ImageFilterView view;

    @Implementation
    protected Object saveBitmap$photoeditor_release(Continuation<? super Bitmap> continuation) {
        Bitmap source = ReflectionHelpers.getField(view, "mSourceBitmap");
        PhotoFilter filter = ReflectionHelpers.getField(view, "mCurrentEffect");
        ColorMatrix colors = new ColorMatrix();
        Matrix turn = new Matrix();
        switch (filter) {
            // Three distinct library effects give one plain grey picture here.
            case BLACK_WHITE:
            case GRAY_SCALE:
            case DOCUMENTARY:
                colors.setSaturation(0);
                break;
            case SEPIA:
                colors.setSaturation(0);
                colors.postConcat(scale(1f, 0.9f, 0.7f, 0));
                break;
            case NEGATIVE:
                colors.set(scale(-1f, -1f, -1f, 255));
                break;
            case BRIGHTNESS:
                colors.set(scale(2f, 2f, 2f, 0));
                break;
            case CONTRAST:
                colors.set(scale(1.4f, 1.4f, 1.4f, 128 * (1 - 1.4f)));
                break;
            case SATURATE:
                colors.setSaturation(1.5f);
                break;
            case FLIP_HORIZONTAL:
                turn.setScale(-1, 1);
                break;
            case FLIP_VERTICAL:
                turn.setScale(1, -1);
                break;
            case ROTATE:
                turn.setRotate(180);
                break;
            // Each filter that falls here comes back unchanged, where the library renders its own
            // effect.
            default:
                break;
        }
        Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), turn, true);
        Bitmap result = Bitmap.createBitmap(turned.getWidth(), turned.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colors));
        new Canvas(result).drawBitmap(turned, 0, 0, paint);
        return result;
    }

    private static ColorMatrix scale(float r, float g, float b, float add) {
        return new ColorMatrix(new float[]{r, 0, 0, 0, add, 0, g, 0, 0, add, 0, 0, b, 0, add, 0, 0, 0, 1, 0});
    }
}
