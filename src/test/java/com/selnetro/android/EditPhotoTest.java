/*
 * Exercises the photo editor reached from a row's edit button on the arrange screen: adding,
 * restyling, changing and deleting captions, placing and dragging a sticker, rotating and zooming
 * the photo, and saving. setUp fills the shared selection with three entries, and only the middle
 * one is a real 300x200 PNG, so every test edits position 1. On Done the editor writes a new image
 * file and a list of layer elements into that selection item. Reopening the editor rebuilds the
 * layers from those elements. The helpers lay lists out and idle the main looper so that rows and
 * posted work exist before they are clicked.
 */
package com.selnetro.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnetro.android.activity.EditSelecteImageActivity;
import com.selnetro.android.activity.ImageEditActivity;
import com.selnetro.android.editPhoto.FontList;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.model.TextStyle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditPhotoTest {
    /**
     * TemporaryFolder gives each test its own folder for the photo and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MyApplication app;
    private String photoPath;

    @Before
    public void setUp() throws Exception {
        DeviceHost.install();
        app = MyApplication.getInstance();
        File photo = tmp.newFile("photo.png");
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                // Columns below 150 get one colour and the rest another, so the image is split
                // into two halves.
                image.setRGB(x, y, x < 150 ? 0x3366CC : 0xCC6633);
            }
        }
        ImageIO.write(image, "png", photo);
        photoPath = photo.getPath();
        // The first and last paths are never written; they only fill positions 0 and 2 so the real
        // photo sits at 1.
        app.addSelectedImage(new ImageItem(tmp.getRoot() + "/first.png"));
        app.addSelectedImage(new ImageItem(photoPath));
        app.addSelectedImage(new ImageItem(tmp.getRoot() + "/last.png"));
    }

    /** Opens the editor on one photo by its row's edit button in ImageEditActivity. */
    private EditSelecteImageActivity open(int pos) {
        // setup builds the arrange screen over the shared selection, and listItem lays its list
        // out so row pos has a view holder to click.
        ImageEditActivity arrange = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        listItem(arrange, R.id.rvImages, pos).findViewById(R.id.ivEdit).performClick();
        return (EditSelecteImageActivity) DeviceHost.nextActivity();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs anything the click posted, so callers can check the result
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeCaption(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.ectCaption)).setText(text);
        // Done closes the caption input and adds or changes a text layer, depending on which tool
        // was chosen before.
        click(activity, R.id.action_done_add_text);
    }

    private static View listItem(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A measure and layout at a fixed 480x400 bind the visible rows; without them a list that
        // was never drawn can return null holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. The event is recycled after dispatch
        // because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static FrameLayout canvas(Activity activity) {
        return activity.findViewById(R.id.flMainLayout);
    }

    private static TextView textOf(View layer) {
        return layer.findViewById(R.id.content_add_text);
    }

    @Test
    public void captionAndStickerAreSavedIntoTheSelectionAndRestoredOnReopen() {
        EditSelecteImageActivity activity = open(1);
        // backdrop and photo
        assertEquals(2, canvas(activity).getChildCount());

        // Layers are children of flMainLayout in the order they were added: 0 is the backdrop, 1
        // the photo, then captions and stickers.
        click(activity, R.id.img_add_text);
        typeCaption(activity, "Hello");
        View textLayer = canvas(activity).getChildAt(2);
        assertEquals("Hello", textOf(textLayer).getText().toString());
        // The typeface is kept from before the font pick to show that picking font row 2 changes
        // it.
        Typeface before = textOf(textLayer).getTypeface();
        click(activity, R.id.img_font);
        listItem(activity, R.id.rvFonts, 2).performClick();
        Typeface font = textOf(textLayer).getTypeface();
        assertNotNull(font);
        assertNotEquals(before, font);

        click(activity, R.id.img_add_sticker);
        listItem(activity, R.id.rv_sticker, 1).performClick();
        // The sticker becomes the fourth child, at index 3.
        assertEquals(4, canvas(activity).getChildCount());
        ViewGroup sticker = (ViewGroup) canvas(activity).getChildAt(3);
        // drag the sticker by its middle
        touch(sticker, MotionEvent.ACTION_DOWN, 60, 60);
        touch(sticker, MotionEvent.ACTION_MOVE, 90, 80);
        touch(sticker, MotionEvent.ACTION_UP, 90, 80);
        // The drag moves 90 - 60 = 30 across and 80 - 60 = 20 down, and that offset becomes the
        // sticker's translation.
        assertEquals(30f, sticker.getTranslationX(), 0.01f);
        assertEquals(20f, sticker.getTranslationY(), 0.01f);

        // The rotate and zoom-out tools act on the photo layer; the saved photo element then holds
        // 9 degrees and a scale of 1.1.
        click(activity, R.id.img_rotate_view);
        click(activity, R.id.img_zoom_out);
        // Done finishes with RESULT_OK and the edited position, and writes the edit into selection
        // item 1.
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("IMAGE_POS", -1));
        assertEquals(3, app.getSelectedImages().size());
        ImageItem edited = app.getSelectedImages().get(1);
        assertEquals(photoPath, edited.getOriginalPath());
        // The original path is kept, while the image path points to a new, non-empty rendered
        // file.
        assertNotEquals(photoPath, edited.getImagePath());
        assertTrue(new File(edited.getImagePath()).length() > 0);
        assertTrue(app.imageEdited);
        // Elements are saved in layer order without the backdrop: photo, caption, sticker.
        assertEquals(3, edited.elements.size());
        TextStyle photo = edited.elements.get(0);
        assertEquals(9f, photo.getRotation(), 0.01f);
        assertEquals(1.1f, photo.getScale(), 0.01f);
        TextStyle caption = edited.elements.get(1);
        // A caption element has a sticker id of -1, while a sticker element holds its drawable id
        // from FontList.stickers.
        assertEquals(-1, caption.getStickerResId());
        assertEquals("Hello", caption.getText());
        assertEquals(font, caption.getTypeface());
        assertEquals((int) FontList.stickers.get(1), edited.elements.get(2).getStickerResId());

        // Reopening rebuilds all four layers from the saved elements. It restores the photo's
        // rotation and scale, the caption's text and font, and the sticker's drawable, kept as the
        // image's tag, along with its position.
        EditSelecteImageActivity reopened = open(1);
        FrameLayout layers = canvas(reopened);
        assertEquals(4, layers.getChildCount());
        assertEquals(9f, layers.getChildAt(1).getRotation(), 0.01f);
        assertEquals(1.1f, layers.getChildAt(1).getScaleX(), 0.01f);
        assertEquals("Hello", textOf(layers.getChildAt(2)).getText().toString());
        assertEquals(font, textOf(layers.getChildAt(2)).getTypeface());
        View restoredSticker = layers.getChildAt(3);
        assertEquals(FontList.stickers.get(1), restoredSticker.findViewById(R.id.iv_sticker).getTag());
        assertEquals(30f, restoredSticker.getTranslationX(), 0.01f);
        assertEquals(20f, restoredSticker.getTranslationY(), 0.01f);
    }

    @Test
    public void doneAddsOnlyNonEmptyTextChangeEditsTheSelectedTextAndDeleteRemovesIt() {
        EditSelecteImageActivity activity = open(1);
        click(activity, R.id.img_add_text);
        // A caption of spaces only adds no layer, so the count stays at backdrop and photo.
        typeCaption(activity, "   ");
        assertEquals(2, canvas(activity).getChildCount());

        typeCaption(activity, "One");
        assertEquals(3, canvas(activity).getChildCount());
        View layer = canvas(activity).getChildAt(2);

        // The change tool loads the selected layer's text into the input, and Done then rewrites
        // that layer in place.
        click(activity, R.id.img_change);
        EditText input = activity.findViewById(R.id.ectCaption);
        assertEquals("One", input.getText().toString());
        typeCaption(activity, "Two");
        assertEquals(3, canvas(activity).getChildCount());
        assertEquals("Two", textOf(layer).getText().toString());

        // without the change tool, Done adds a new layer even while one is selected
        click(activity, R.id.img_add_text);
        typeCaption(activity, "Three");
        assertEquals(4, canvas(activity).getChildCount());
        assertEquals("Two", textOf(layer).getText().toString());

        // The layer's delete button removes it from the canvas and hides the text options.
        layer.findViewById(R.id.ic_del_add_text).performClick();
        assertEquals(3, canvas(activity).getChildCount());
        assertEquals(-1, canvas(activity).indexOfChild(layer));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.option_text).getVisibility());
    }
}
