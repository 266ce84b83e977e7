/*
 * Robolectric tests that drive a StickerImageView and a GridImagesView subclass with synthetic
 * touch events and check what they draw and what they change. The sticker test sends events to the
 * sticker's parent container, while the grid test taps through the activity's window. Both share
 * the static CollageState, which setUp resets before each test. The sticker test's steps depend on
 * each other: each gesture starts from the size, position and rotation that the previous one left,
 * and at() keeps each touch on the intended handle as the sticker's transform changes.
 */
package com.selnetro.android.editPhoto.collageviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnetro.android.host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CollageControlsTest {

    @Before
    public void setUp() {
        DeviceHost.install();
        // CollageState's fields are static and outlive a test, so the collage size, open panel and
        // border are set back to known values here.
        CollageState.collageWidth = 300;
        CollageState.collageHeight = 300;
        CollageState.activeFragment = null;
        CollageState.borderId = -1;
    }

    /** The parent's point under a point of the view's own (unscaled, unrotated) space. */
    private static float[] at(View view, float localX, float localY) {
        // getMatrix holds the view's scale, rotation about its pivot and translation but not its
        // layout offset, so left and top are added afterwards. As the sticker is scaled and
        // rotated, the same local point (a corner handle, say) still maps to where it is drawn.
        float[] p = {localX, localY};
        view.getMatrix().mapPoints(p);
        return new float[]{p[0] + view.getLeft(), p[1] + view.getTop()};
    }

    private static void send(ViewGroup parent, int action, float[] p) {
        // Down time and event time are the same and the meta state is 0; the event goes back to
        // the pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
        parent.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void textStickerShowsIsDraggedScaledByItsHandleAndDeleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        CollageState.stickerContainer = container;
        StickerImageView sticker = new StickerImageView(activity);
        container.addView(sticker);
        CollageState.currentSticker = sticker;
        sticker.setText("Hi");
        sticker.setTextColor(Color.RED);
        sticker.setTextBackground(1);
        // Runs any work the setters posted to the main looper before the container is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> texts = new ArrayList<>();
        final int[] bitmaps = {0};
        // A recording canvas: red text is collected by its string, and only the drawBitmap
        // overload taking a Rect and a RectF is counted.
        container.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() == Color.RED) {
                    texts.add(text);
                }
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                bitmaps[0]++;
            }
        });
        // The text is drawn once, in the colour set by setTextColor.
        assertEquals("[Hi]", texts.toString());
        // the ground_1 texture, then the resize and delete handles
        assertEquals(3, bitmaps[0]);

        // Layout size ignores scale and rotation, so w and h stay fixed for the whole test while
        // at() follows the transform.
        int w = sticker.getWidth();
        int h = sticker.getHeight();
        float x = sticker.getX();
        float y = sticker.getY();
        // At scale 1 with no rotation a local offset equals a parent offset, so a move of 40 by 25
        // from the centre must shift the sticker by the same amount.
        send(container, MotionEvent.ACTION_DOWN, at(sticker, w / 2f, h / 2f));
        float[] to = at(sticker, w / 2f + 40, h / 2f + 25);
        send(container, MotionEvent.ACTION_MOVE, to);
        send(container, MotionEvent.ACTION_UP, to);
        // getX includes any translation, so the drag shows up here with half a pixel of rounding
        // allowed.
        assertEquals(x + 40, sticker.getX(), 0.5f);
        assertEquals(y + 25, sticker.getY(), 0.5f);
        assertEquals(1f, sticker.getScaleX(), 0f);

        // the bottom-right handle pulled half way to the centre halves the sticker
        send(container, MotionEvent.ACTION_DOWN, at(sticker, w - 2, h - 2));
        // The handle starts w/2-2 from the centre and this target lies w/4-1 from it, exactly
        // half: for w = 200 the handle is at 198, 98 from the centre at 100, and the target 149 is
        // 49 away.
        to = at(sticker, w * 0.75f - 1, h * 0.75f - 1);
        send(container, MotionEvent.ACTION_MOVE, to);
        send(container, MotionEvent.ACTION_UP, to);
        assertEquals(0.5f, sticker.getScaleX(), 0.05f);
        assertEquals(sticker.getScaleX(), sticker.getScaleY(), 0f);
        // Scaling leaves the position where the drag put it.
        assertEquals(x + 40, sticker.getX(), 0.5f);

        // the handle carried a quarter turn around the centre turns the sticker a quarter turn
        send(container, MotionEvent.ACTION_DOWN, at(sticker, w - 2, h - 2));
        // Turns the handle's offset from the centre, (w/2-2, h/2-2), a quarter turn with y
        // pointing down, to (-(h/2-2), w/2-2). The distance is unchanged, so the scale must stay
        // at 0.5 while the rotation becomes +90.
        to = at(sticker, w / 2f - (h / 2f - 2), h / 2f + (w / 2f - 2));
        send(container, MotionEvent.ACTION_MOVE, to);
        send(container, MotionEvent.ACTION_UP, to);
        assertEquals(90f, sticker.getRotation(), 1f);
        assertEquals(0.5f, sticker.getScaleX(), 0.05f);

        // The delete handle near the top-left corner, mapped through the current half scale and
        // quarter turn.
        float[] delete = at(sticker, 5, 5);
        send(container, MotionEvent.ACTION_DOWN, delete);
        send(container, MotionEvent.ACTION_UP, delete);
        // A tap on the delete handle removes the sticker from its container.
        assertNull(sticker.getParent());
        assertEquals(0, container.getChildCount());
    }

    public static class HostActivity extends Activity implements GridImagesView.CellTapListener {
        /**
         * -1 means no tap has reached the listener; the test resets it to -1 before a check that
         * expects no tap.
         */
        int tappedIndex = -1;
        Point tappedPoint;

        @Override
        public void onCellTap(int index, Point point) {
            tappedIndex = index;
            tappedPoint = point;
        }
    }

    /** Two by two cells over the whole collage. */
    static class FourCells extends GridImagesView {
        /**
         * The cells that getCellView returns, indexed row by row from the top-left.
         */
        final ImageView[] cells = new ImageView[4];

        FourCells(Context context) {
            super(context);
            for (int i = 0; i < 4; i++) {
                cells[i] = new ImageView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        CollageState.collageWidth / 2, CollageState.collageHeight / 2);
                // Column is i % 2 and row is i / 2; with a 300 by 300 collage, cell 3 sits at
                // 150,150 and is 150 by 150.
                params.leftMargin = i % 2 * CollageState.collageWidth / 2;
                params.topMargin = i / 2 * CollageState.collageHeight / 2;
                imageLayer.addView(cells[i], params);
            }
        }

        @Override
        int cellIndexAt(Point point) {
            // Integer division picks a row and a column from 0 to 1. For (250, 220): row 220*2/300
            // = 1, times 2 is 2; column 250*2/300 = 1; the index is 3. For (40, 40) it is 0.
            return point.y * 2 / CollageState.collageHeight * 2 + point.x * 2 / CollageState.collageWidth;
        }

        @Override
        public View getCellView(int index) {
            return cells[index];
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the gesture detector and is consumed, so the detector alone
            // decides what counts as a tap.
            gestureDetector.onTouchEvent(event);
            return true;
        }

        @Override
        public void setImageBitmap(Bitmap bitmap, int index) {
            // CollageState.cellImages must already have room for the index; the test sizes it to 4
            // first.
            CollageState.cellImages[index] = bitmap;
            cells[index].setImageBitmap(bitmap);
        }

        @Override
        public int getImageListSize() {
            // Matches the four cells built in the constructor.
            return 4;
        }

        @Override
        public void setCornerRadious(float radius) {
        }

        @Override
        public void setGridNumber(int gridNumber) {
        }

        @Override
        public void setLineThickness(float thickness) {
        }

        @Override
        public void setShadowSize(float size) {
        }

        @Override
        public void setSize(int width, int height) {
        }
    }

    /** A finger tap at the view's point, delivered through the activity's window. */
    private static void tap(Activity activity, View view, int x, int y) {
        int[] origin = new int[2];
        // Converts the view's point to window coordinates, because the events enter at the
        // activity and are routed down from there.
        view.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0);
        // The finger is lifted 50 ms after it touched down, a short press.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, origin[0] + x, origin[1] + y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // Advances the main looper's clock by 500 ms so that delayed callbacks posted by the tap
        // run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapsOnFilledCellsReachTheListenerAndBordersAndColoursApply() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FourCells grid = new FourCells(activity);
        activity.setContentView(grid);
        // The grid's setImageBitmap writes into this array, so it must exist first; only cell 3
        // gets a bitmap.
        CollageState.cellImages = new Bitmap[4];
        grid.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 3);
        shadowOf(Looper.getMainLooper()).idle();

        // (40, 40) lies in cell 0, which has no image, and the listener is not called.
        tap(activity, grid, 40, 40);
        assertEquals(-1, activity.tappedIndex);

        tap(activity, grid, 250, 220);
        assertEquals(3, activity.tappedIndex);
        // The listener receives the point in the grid's own coordinates, not the window's.
        assertEquals(new Point(250, 220), activity.tappedPoint);

        // an open panel fragment holds the taps back
        activity.tappedIndex = -1;
        // Any non-null fragment counts as an open panel.
        CollageState.activeFragment = new Fragment();
        tap(activity, grid, 250, 220);
        assertEquals(-1, activity.tappedIndex);

        grid.setCustomBorderId(2);
        // A known border id puts a drawable on the border layer and records the id in
        // CollageState.
        assertNotNull(grid.borderLayer.getBackground());
        assertEquals(2, CollageState.borderId);
        // a border with no asset leaves the last one
        grid.setCustomBorderId(99);
        assertEquals(2, CollageState.borderId);
        grid.setCustomBorderId(-1);
        // -1 removes the border drawable.
        assertNull(grid.borderLayer.getBackground());

        grid.setCustomBackgroundColorId(3);
        // The colour is looked up in CollageState.backgroundColors by id and set as a
        // ColorDrawable on the background layer; choosing a colour sets the background image id to
        // -1.
        assertEquals(CollageState.backgroundColors[3], ((android.graphics.drawable.ColorDrawable) grid.backgroundLayer.getBackground()).getColor());
        assertEquals(-1, CollageState.backgroundImageId);
        assertEquals(3, CollageState.backgroundColorId);
    }
}
