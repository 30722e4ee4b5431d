/*
 * Robolectric tests for ImageViewerActivity. It is opened with "imagePath" and "dataType" extras:
 * "1" means a JPEG written under DBHelper.ImagesStorageDir, and "2" means a photo fetched from the
 * test server after openMain. assertFitted maps the drawable's bounds through the view's image
 * matrix to check the initial fit. touch builds synthetic one- or two-pointer events that drive
 * the drag and pinch gestures. Closing the viewer, a missing local file and an unknown server id
 * must all finish the activity.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.ImageViewerActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncKesData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest extends AppTestSupport {

    /**
     * setup() takes the activity through create, start and resume, so the image is laid out and
     * its matrix is set when this returns.
     */
    private static ImageViewerActivity view(String path, String dataType) {
        return Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("imagePath", path).putExtra("dataType", dataType)).setup().get();
    }

    /**
     * xy holds x,y pairs, one pointer per pair, with ids 0 to n-1. For example, four values give a
     * two-pointer event, and an odd trailing value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are all zeros and ones: no meta state or buttons, unit precision,
        // no device, edge flags, source or flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The whole image is inside the view, centred, touching two opposite sides. */
    private static void assertFitted(ImageView image) {
        // The drawable's bounds are in image pixels, and mapRect moves them into view coordinates,
        // where the margins can be compared.
        RectF shown = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(shown);
        float w = image.getWidth(), h = image.getHeight();
        assertTrue(w > 0 && h > 0);
        // Equal left and right margins (and, on the next line, equal top and bottom margins)
        // within half a pixel mean the image is centred.
        assertEquals(w - shown.right, shown.left, 0.5f);
        assertEquals(h - shown.bottom, shown.top, 0.5f);
        assertTrue(shown.left >= -0.5f && shown.top >= -0.5f);
        // One margin being zero means the limiting axis fills the view. This rules out an image
        // that is only centred and not scaled to fit.
        assertTrue(Math.abs(shown.left) < 0.5f || Math.abs(shown.top) < 0.5f);
    }

    private static ImageView openLocal(String name, int width, int height) throws Exception {
        // The file carries a .jpg suffix, but the viewer is given the path without it.
        File file = new File(DBHelper.ImagesStorageDir, "20261215/" + name + ".jpg");
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        ImageView image = (ImageView) view("20261215/" + name, "1").findViewById(R.id.imgDisplay);
        assertFitted(image);
        return image;
    }

    @Test
    public void showsALocalPhotoFittedThatZoomsAndDragsAndCloses() throws Exception {
        // A 40x30 image still has to pass assertFitted, so a picture smaller than the view is
        // scaled up to touch two sides.
        openLocal("IMG_202612150002", 40, 30);
        ImageView image = openLocal("IMG_202612150001", 1600, 1200);
        ImageViewerActivity viewer = (ImageViewerActivity) image.getContext();

        float[] before = new float[9], values = new float[9];
        image.getImageMatrix().getValues(before);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 120));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 120));
        image.getImageMatrix().getValues(values);
        // A one-finger drag of 30 right and 20 down must shift the matrix translation by exactly
        // those amounts.
        assertEquals(before[Matrix.MTRANS_X] + 30f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y] + 20f, values[Matrix.MTRANS_Y], 0.01f);

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is packed into the action bits, so this reports the second finger going
        // down at 300,100 while the first stays at 100,100.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
        // The gap between the fingers grows from 200 to 300, 400 and then 500. The assertion only
        // asks for more than 1.2 times the starting scale.
        for (int spread = 50; spread <= 150; spread += 50)
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - spread, 100, 300 + spread, 100));
        image.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.2f * before[Matrix.MSCALE_X]);

        viewer.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
        // A path with no file behind it finishes the viewer immediately.
        assertTrue(view("20261215/IMG_tiada", "1").isFinishing());
    }

    @Test
    public void downloadsAServerPhotoAndClosesOnAFailedOne() throws Exception {
        openMain();
        final ImageViewerActivity viewer = view("1", "2");
        final ImageView image = (ImageView) viewer.findViewById(R.id.imgDisplay);
        // The server photo loads in the background, so the fit is only checked once a drawable is
        // present.
        waitFor(() -> image.getDrawable() != null);
        assertFitted(image);
        assertFalse(viewer.isFinishing());

        // The test server has no photo 99, so the viewer shows the error toast and finishes
        // instead of staying open blank.
        final ImageViewerActivity missing = view("99", "2");
        waitFor(() -> missing.isFinishing());
        assertEquals("Kesalahan buka foto. Sila juba lagi sekali.", ShadowToast.getTextOfLatestToast());

        // A password with characters that a URL reserves still opens the photo.
        final LoginActivity siti = logIn("SITI", "rahsia 2+&");
        waitFor(() -> siti.isFinishing());
        Robolectric.buildActivity(MainActivity.class).setup();
        // This waits for SyncKesData to report its background task as available before opening, so
        // the photo fetch runs after the new login settles.
        waitFor(() -> SyncKesData.getInstance(siti.getApplication()).isAsyncTaskAvailable());
        final ImageViewerActivity second = view("2", "2");
        // The wait accepts either outcome so that a failed load ends the wait and is caught by the
        // assertion below.
        waitFor(() -> ((ImageView) second.findViewById(R.id.imgDisplay)).getDrawable() != null || second.isFinishing());
        assertFalse(second.isFinishing());
    }
}
