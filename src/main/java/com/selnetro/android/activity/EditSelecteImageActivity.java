/*
 * Lets the user edit one picture from the application's shared list of selected images by laying
 * text and sticker layers over it, then saves the flattened result back into that list. onCreate
 * binds views, reads the item position from the intent, puts a blurred copy of the picture behind
 * a movable photo view, and rebuilds any saved layers. Buttons, the caption field and touch
 * callbacks open and close panels and change the selected text layer, the photo or the stickers.
 * Saving renders the canvas to a JPEG, records each layer's transform so the edit can be reopened,
 * and replaces the list entry.
 */
package com.selnetro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.model.TextStyle;
import com.selnetro.android.editPhoto.TouchEventListener;
import com.selnetro.android.editPhoto.FontList;
import com.selnetro.android.editPhoto.adapters.FontAdapter;
import com.selnetro.android.editPhoto.adapters.StickerAdapter;
import com.selnetro.android.editPhoto.collageviews.MoveTouchListener;
import com.selnetro.android.editPhoto.utils.ColorSeekBar;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.BitmapUtils;
import com.selnetro.android.util.BlurHelper;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for the buttons routed through onClick, and as the
 * TouchEventListener that receives onTouchDown and onTouchUp for canvas layers.
 */
public class EditSelecteImageActivity extends AppCompatActivity implements View.OnClickListener, TouchEventListener {

    /**
     * Public static, so other classes can read it; set while a finger is down on a layer's rotate
     * handle, and cleared by that handle's up event or by onTouchUp.
     */
    public static boolean isRotating = false;

    /**
     * Upper bound for text layer width in pixels: screen width less 100 dp. It is set in onCreate
     * before saved text layers are rebuilt.
     */
    private int maxTextWidth;
    /**
     * Index into MyApplication's selected images list; -1 until initFromIntent reads IMAGE_POS.
     * Every later lookup and the save use it.
     */
    private int imagePos = -1;
    private int screenHeight;
    private ImageView fontButton;
    /**
     * The movable photo view made by addPhotoImage; the rotate and zoom buttons change this view
     * only.
     */
    private ImageView selectedImage;
    private ImageView changeButton;
    private ImageView colorButton;

    private RelativeLayout addTextPanel;
    private RecyclerView fontList;
    /**
     * Drawing surface. Child 0 is the blurred background, child 1 the photo, and later children
     * are text or sticker layers; saveEditedImage relies on this order.
     */
    private FrameLayout canvasLayout;
    /**
     * Layer descriptions copied from the item's saved elements. Entry 0 holds the photo's
     * transform, and addPhotoImage adds one when the list is empty.
     */
    private ArrayList<TextStyle> overlays = new ArrayList<>();
    private EditText captionInput;
    private FontAdapter fontAdapter;

    private RecyclerView stickerList;
    private Toolbar toolbar;
    private TextView titleView;
    private ImageView addTextButton;
    private ImageView addStickerButton;
    private ImageView rotateButton;
    private StickerAdapter stickerAdapter;
    private MoveTouchListener moveListener;
    private ColorSeekBar colorBar;
    private LinearLayout bottomOptions;
    private LinearLayout textOptions;
    /**
     * Blurred, scaled copy of the original, used as the fixed background behind the photo.
     */
    private Bitmap baseBitmap;
    LinearLayout bannerBottom = null;
    private AdView adView;
    /**
     * Counts failed banner loads in a row; see loadAdBanner.
     */
    int adRetryCount = 0;

    /**
     * Text layer that the font, color and change actions target; null means no text layer is
     * selected, so addTextLayer makes a new one.
     */
    ConstraintLayout selectedTextView;

    /**
     * Raised when a layer is added and lowered by its delete button.
     */
    int textLayerCount = 0;
    int stickerLayerCount = 0;

    /**
     * Reads the Integer tag set on a sticker ImageView, which holds its drawable resource id; a
     * view without a tag throws NullPointerException when the null is unboxed.
     */
    private int getViewTag(ImageView imageView) {
        return (Integer) imageView.getTag();
    }

    /**
     * Adds the image as a full-size centered view with no touch listener, so it stays fixed.
     * onCreate calls this before any other child is added, which makes it child 0.
     */
    private void addBaseImage(Bitmap bitmap) {
        @SuppressWarnings("ResourceType")
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        canvasLayout.addView(imageView, params);
    }

    /**
     * Tries banner_common_0, then up to two fallback units. If all three fail, the count resets to
     * 0 and the banner stays hidden. Nothing loads unless FeatureFlags.isEnabled() is true.
     */
    private void loadAdBanner(String unitId) {
        if(FeatureFlags.isEnabled()){
            // adView is replaced on each attempt, so the callbacks below hide or show the most
            // recent banner.
            adView = AdHelper.loadBanner(this, unitId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    if (adRetryCount < 2) {
                        adRetryCount++;
                        switch (adRetryCount) {
                            case 1:
                                loadAdBanner(getString(R.string.banner_common_1));
                                break;
                            case 2:
                                loadAdBanner(getString(R.string.banner_common_2));
                                break;
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    // bannerBottom is looked up in initFromIntent before the first load is
                    // started, so the field is already set when a banner arrives.
                    LauncherActivity.attachAdView(bannerBottom, adView);
                }
            });
        }

    }

    /**
     * Creates a new text layer when no text layer is selected; otherwise it only replaces the
     * selected layer's text. The done handlers clear selectedTextView first unless the change
     * button is highlighted, so Done adds a layer in normal use and edits the text in change mode.
     */
    private void addTextLayer(String text, TextStyle style) {

        if (selectedTextView == null) {

            // Hides the handles on every existing layer so only the new one shows its border and
            // buttons.
            hideEditHandles();
            final AssetManager assetManager = getAssets();
            // setup the text
            final String fontName = "fonts/" + FontList.fonts[0];
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this).
                    inflate(R.layout.add_text, null, false);
            final TextView tv = layout.findViewById(R.id.content_add_text);
            final ImageView mDeleteBtn = layout.findViewById(R.id.ic_del_add_text);
            final ImageView imgMove = layout.findViewById(R.id.iv_sticker);
            final ImageView mRotate = layout.findViewById(R.id.ic_rotate_add_text);
            // Long captions wrap within maxTextWidth instead of running past the screen.
            tv.setMaxWidth(maxTextWidth);
            // The handle only flips isRotating and returns false, so the touch is not consumed
            // here and can be handled further on.
            mRotate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        isRotating = true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        isRotating = false;
                    }
                    return false;
                }
            });
            // The shared add_text layout holds both a text view and a sticker image; text layers
            // hide the image.
            imgMove.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.VISIBLE);
            if (style == null) {
                tv.setText(text);
                tv.setTextColor(Color.parseColor("#ffffff"));

                // The id equals the child count before adding. With only the background and the
                // photo present, the first text layer gets id 2.
                layout.setId(canvasLayout.getChildCount());
                // Layer description with the default values (not kept)
                TextStyle newLayer = new TextStyle();
                newLayer.setViewId(tv.getId());
                newLayer.setText(text);
                newLayer.setScale(1);
                newLayer.setTypeface(Typeface.createFromAsset(assetManager, fontName));
                newLayer.setRotation(0);
                newLayer.setX(tv.getTranslationX());
                newLayer.setY(tv.getTranslationY());
                newLayer.setColor(Color.parseColor("#ffffff"));
            } else {
                // Restored layers take back their saved id, transform and text look; size 40 is
                // applied only in this branch.
                layout.setId(style.getViewId());
                tv.setText(style.getText());
                tv.setTextColor(style.getColor());
                tv.setTextSize(40);
                tv.setTypeface(style.getTypeface());
                layout.setScaleX(style.getScale());
                layout.setScaleY(style.getScale());
                layout.setRotation(style.getRotation());
                layout.setTranslationX(style.getX());
                layout.setTranslationY(style.getY());
            }
            // Deleting clears the selection and leaves text mode, so later font, color or change
            // actions cannot target the removed view.
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canvasLayout.removeView(layout);
                    setTextMode(false);
                    selectedTextView = null;
                    textLayerCount--;
                }
            });
            // Touches on the layer go to the shared moveListener, which was built with this
            // activity as its TouchEventListener.
            layout.setOnTouchListener(moveListener);
            canvasLayout.addView(layout, params);
            textLayerCount++;
            setCaptionMode(false);
            setTextMode(true);
            // Selecting the new layer makes the font, color and change actions act on it right
            // away.
            selectedTextView = layout;
        } else {
            // Change mode reuses the selected layer and only swaps its text; the style argument is
            // ignored here.
            TextView tv = selectedTextView.findViewById(R.id.content_add_text);
            tv.setText(text);
        }
    }

    /**
     * Must run after bindViews, because it uses toolbar and colorBar, and before addBaseImage,
     * which needs baseBitmap. The launching intent must carry IMAGE_POS with a valid index into
     * the selected images list; a missing extra leaves -1, and the list lookup then fails.
     */
    private void initFromIntent() {
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        TextView titleTextView = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleTextView.setText(R.string.edit_photo);
        // Created here, before addPhotoImage and the layer rebuild attach it to views.
        moveListener = new MoveTouchListener(this);
        Bundle extras = getIntent().getExtras();
        imagePos = extras.getInt("IMAGE_POS", -1);
        if (overlays != null) {
            overlays.clear();
        } else {
            overlays = new ArrayList<>();
        }
        // Copies the saved layer list so that addPhotoImage can read the photo's transform from
        // entry 0.
        overlays.addAll(MyApplication.getInstance().getSelectedImages().get(imagePos).elements);
        // The original file is decoded and scaled to the video frame size before it is blurred.
        Bitmap scaledImage = BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmap(MyApplication.getInstance().getSelectedImages().get(imagePos).getOriginalPath()), MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT);
        baseBitmap = BlurHelper.blur(scaledImage, 25, true);
        colorBar.setOnColorChangeListener(new ColorChangeListener());
        // Looked up before loadAdBanner, whose success callback attaches the banner to this
        // layout.
        bannerBottom = findViewById(R.id.ll_banner_bottom);
        loadAdBanner(getString(R.string.banner_common_0));
    }

    /**
     * Rebuilds a sticker from a saved element and its drawable
     * resource id. The layer keeps no id because saveEditedImage stores none for stickers.
     */
    private void addStickerFromElement(TextStyle style) {
        @SuppressWarnings("ResourceType") FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this).
                inflate(R.layout.add_text, null, false);
        final ImageView imgMove = layout.findViewById(R.id.iv_sticker);
        ImageView mDeleteBtn = layout.findViewById(R.id.ic_del_add_text);
        final ImageView mRotate = layout.findViewById(R.id.ic_rotate_add_text);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerLayerCount--;
                canvasLayout.removeView(layout);
            }
        });
        mRotate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isRotating = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isRotating = false;
                }
                return false;
            }
        });
        // Stickers hide the text view, so saveEditedImage sees the visible image and stores the
        // layer as a sticker.
        layout.findViewById(R.id.content_add_text).setVisibility(View.GONE);
        imgMove.setVisibility(View.VISIBLE);
        imgMove.setImageResource(style.getStickerResId());
        // The resource id goes both into the drawable and into the tag, which saveEditedImage
        // reads back through getViewTag.
        imgMove.setTag(style.getStickerResId());
        layout.setScaleX(style.getScale());
        layout.setScaleY(style.getScale());
        layout.setTranslationX(style.getX());
        layout.setTranslationY(style.getY());
        layout.setRotation(style.getRotation());
        layout.setOnTouchListener(moveListener);
        canvasLayout.addView(layout, params);
        stickerLayerCount++;
        // Closes the sticker picker and clears the tool highlights, as happens after picking a new
        // sticker.
        stickerList.setVisibility(View.GONE);
        selectToolButton(-1);
    }

    /**
     * Adds the original picture as a movable, fit-centered layer above the blurred background and
     * records it as selectedImage. With saved layers it takes back the transform from overlays
     * entry 0; otherwise it uses id 1000 and appends a default entry, so overlays is never empty
     * after this call.
     */
    private void addPhotoImage(String imagePath) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(imagePath);
        @SuppressWarnings("ResourceType") FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(moveListener);
        if (overlays.size() > 0) {
            imageView.setId(overlays.get(0).getViewId());
            imageView.setScaleX(overlays.get(0).getScale());
            imageView.setScaleY(overlays.get(0).getScale());
            imageView.setRotation(overlays.get(0).getRotation());
            imageView.setTranslationX(overlays.get(0).getX());
            imageView.setTranslationY(overlays.get(0).getY());
        } else {
            imageView.setId(1000);
            TextStyle photoLayer = new TextStyle();
            photoLayer.setScale(imageView.getScaleX());
            photoLayer.setRotation(imageView.getRotation());
            photoLayer.setViewId(imageView.getId());
            photoLayer.setX(imageView.getTranslationX());
            photoLayer.setY(imageView.getTranslationY());
            overlays.add(photoLayer);
        }
        selectedImage = imageView;
        canvasLayout.addView(imageView, params);
    }

    /**
     * Rebuilds a saved text layer during onCreate. Unlike addTextLayer, it always makes a new view
     * and does not select it; the text mode it turns on is switched off again at the end of
     * onCreate.
     */
    private void addTextFromElement(String text, TextStyle style) {
        hideEditHandles();
        final AssetManager assetManager = getAssets();
        // setup the text
        final String fontName = "fonts/" + FontList.fonts[0];
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this).
                inflate(R.layout.add_text, null, false);
        final TextView tv = layout.findViewById(R.id.content_add_text);
        final ImageView mDeleteBtn = layout.findViewById(R.id.ic_del_add_text);
        final ImageView imgMove = layout.findViewById(R.id.iv_sticker);
        final ImageView mRotate = layout.findViewById(R.id.ic_rotate_add_text);
        tv.setMaxWidth(maxTextWidth);
        mRotate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isRotating = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isRotating = false;
                }
                return false;
            }
        });
        imgMove.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        mDeleteBtn.setVisibility(View.VISIBLE);
        if (style == null) {
            tv.setText(text);
            tv.setTextColor(Color.parseColor("#ffffff"));

            layout.setId(canvasLayout.getChildCount());
            // Layer description with the default values (not kept)
            TextStyle newLayer = new TextStyle();
            newLayer.setViewId(tv.getId());
            newLayer.setText(text);
            newLayer.setScale(1);
            newLayer.setTypeface(Typeface.createFromAsset(assetManager, fontName));
            newLayer.setRotation(0);
            newLayer.setX(tv.getTranslationX());
            newLayer.setY(tv.getTranslationY());
            newLayer.setColor(Color.parseColor("#ffffff"));
        } else {
            // Keeps the saved id, which was the canvas child count when the layer was first made.
            layout.setId(style.getViewId());
            tv.setText(style.getText());
            tv.setTextColor(style.getColor());
            tv.setTextSize(40);
            tv.setTypeface(style.getTypeface());
            layout.setScaleX(style.getScale());
            layout.setScaleY(style.getScale());
            layout.setRotation(style.getRotation());
            layout.setTranslationX(style.getX());
            layout.setTranslationY(style.getY());
        }
        // Same effect as the delete handler in addTextLayer: it removes the view, leaves text mode
        // and clears the selection.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textLayerCount--;
                canvasLayout.removeView(layout);
                setTextMode(false);
                selectedTextView = null;
            }
        });
        layout.setOnTouchListener(moveListener);
        canvasLayout.addView(layout, params);
        textLayerCount++;
        setCaptionMode(false);
        setTextMode(true);
    }

    /**
     * Swaps the bottom toolbar between photo tools and text tools and sets the title to match.
     * Leaving text mode also hides the font list and the color bar, so no text panel stays open.
     */
    private void setTextMode(boolean t) {
        if (t) {
            bottomOptions.setVisibility(View.INVISIBLE);
            textOptions.setVisibility(View.VISIBLE);
            titleView.setText(R.string.edit_text);
        } else {
            titleView.setText(R.string.edit_photo);
            bottomOptions.setVisibility(View.VISIBLE);
            textOptions.setVisibility(View.INVISIBLE);
            fontList.setVisibility(View.INVISIBLE);
            colorBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up every view and wires the lists and the caption field. onCreate calls this first
     * because later setup reads these fields.
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        canvasLayout = findViewById(R.id.flMainLayout);
        addTextButton = findViewById(R.id.img_add_text);
        addStickerButton = findViewById(R.id.img_add_sticker);
        rotateButton = findViewById(R.id.img_rotate_view);
        fontButton = findViewById(R.id.img_font);
        colorButton = findViewById(R.id.img_color);
        changeButton = findViewById(R.id.img_change);
        // Editing line
        captionInput = findViewById(R.id.ectCaption);
        // Sticker List
        stickerList = findViewById(R.id.rv_sticker);
        //Option bottom
        bottomOptions = findViewById(R.id.option_bottom);
        //Text option
        textOptions = findViewById(R.id.option_text);
        fontList = findViewById(R.id.rvFonts);
        colorBar = findViewById(R.id.csbColorPicker);
        addTextPanel = findViewById(R.id.option_add_text);
        //init data
        FontList.init();
        stickerAdapter = new StickerAdapter(this, FontList.stickers);
        setupStickerList();
        fontAdapter = new FontAdapter(this);
        setupFontList();
        // Keyboard Done follows the same rules as the done button in onClick.
        captionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Blank or whitespace-only input just closes the keyboard and adds nothing; in
                    // both cases the action is reported as handled.
                    if (!v.getText().toString().equals("")
                            && v.getText().toString().trim().length() > 0) {
                        // Outside change mode the selection is dropped, so addTextLayer creates a
                        // new layer instead of overwriting the selected one.
                        if (!changeButton.isSelected()) {
                            selectedTextView = null;
                        }
                        closeInput(v);
                        addTextLayer(v.getText().toString(), null);
                        setCaptionMode(false);
                        handled = true;
                    } else {
                        closeInput(v);
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // Toggles the sticker grid and highlights the sticker button while the grid is open.
        addStickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerList.getVisibility() != View.VISIBLE) {
                    stickerList.setVisibility(View.VISIBLE);
                    selectToolButton(0);
                } else {
                    stickerList.setVisibility(View.GONE);
                    selectToolButton(-1);
                }
            }
        });
    }

    /**
     * Adds a new sticker layer for a drawable resource id chosen in the picker. The layer's tag
     * holds the resource id for saving, and its view id is overlays.size() + 1000; with only the
     * photo entry in overlays, that gives 1001.
     */
    private void addStickerById(int id) {
        hideEditHandles();
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(this).
                inflate(R.layout.add_text, null, false);
        final ImageView imgMove = layout.findViewById(R.id.iv_sticker);
        ImageView mDeleteBtn = layout.findViewById(R.id.ic_del_add_text);
        final ImageView mRotate = layout.findViewById(R.id.ic_rotate_add_text);
        // Deleting a sticker only removes its view; it does not touch the text selection or the
        // mode.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerLayerCount--;
                canvasLayout.removeView(layout);

            }
        });
        mRotate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isRotating = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isRotating = false;
                }
                return false;
            }
        });
        layout.findViewById(R.id.content_add_text).setVisibility(View.GONE);
        imgMove.setVisibility(View.VISIBLE);
        imgMove.setImageResource(id);
        imgMove.setTag(id);
        layout.setId(overlays.size() + 1000);
        layout.setOnTouchListener(moveListener);

        canvasLayout.addView(layout, params);
        stickerLayerCount++;
        stickerList.setVisibility(View.GONE);
        selectToolButton(-1);
    }

    private void setupFontList() {
        // Fonts scroll in one horizontal row.
        fontList.setHasFixedSize(true);
        fontList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        fontList.setItemAnimator(new DefaultItemAnimator());
        fontList.setAdapter(fontAdapter);
    }

    private void setupStickerList() {
        stickerList.setHasFixedSize(true);
        // Stickers show in a grid of 4 columns.
        stickerList.setLayoutManager(new GridLayoutManager(this, 4));
        stickerList.setItemAnimator(new DefaultItemAnimator());
        stickerList.setAdapter(stickerAdapter);
    }

    /**
     * Focus is requested now, and ShowKeyboardTask shows the keyboard 100 ms later.
     */
    private void showKeyboard() {
        captionInput.requestFocus();
        captionInput.postDelayed(new ShowKeyboardTask(), 100);
    }

    /**
     * Renders the canvas to a file and replaces the item at imagePos with an edited ImageItem. It
     * also stores each layer so the edits can be reopened, then returns RESULT_OK with IMAGE_POS.
     * When the file can't be written, nothing is replaced and the screen stays open.
     */
    private void saveEditedImage() {
        // Handles and borders would otherwise be drawn into the saved picture.
        hideEditHandles();
        canvasLayout.setDrawingCacheEnabled(true);
        // The cache is copied before caching is turned off, because disabling it destroys the
        // cached bitmap.
        Bitmap bitmap = canvasLayout.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        canvasLayout.setDrawingCacheEnabled(false);
        // Scaled to the fixed video frame size without filtering, whatever the size of the canvas
        // on screen.
        bitmap = Bitmap.createScaledBitmap(bitmap, MyApplication.VIDEO_WIDTH, MyApplication.VIDEO_HEIGHT, false);
        if (!FileUtils.TEMP_IMG_DIRECTORY.exists()) {
            FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
        }
        // Names come from the current second, so two saves within one second share a file name and
        // the later one overwrites the first.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String format = s.format(new Date());
        String fileName = format + ".jpeg";
        File file = new File(FileUtils.TEMP_IMG_DIRECTORY, fileName);
        file.renameTo(file);
        String path = FileUtils.TEMP_IMG_DIRECTORY + "/" + fileName;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("the image was not written");
            }
            out.flush();
            out.close();
            // Asks the media scanner to index the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
        } catch (Exception e) {
            // Unsaved: the item and the screen stay as they are.
            e.printStackTrace();
            return;
        }
        Intent data = new Intent();
        data.putExtra("IMAGE_POS", imagePos);
        ImageItem image = new ImageItem();
        image.setType(1);
        // The original path is kept, so reopening this item decodes the unedited picture again
        // rather than the flattened JPEG.
        image.setOriginalPath(MyApplication.getInstance().getSelectedImages().get(imagePos).getOriginalPath());
        image.setImagePath(path);
        image.status = "photoEdited";
        // After onCreate, overlays holds at least the photo entry, so this block runs on each
        // successful save.
        if (overlays != null && overlays.size() > 0) {
            //Reset old overlays
            if (image.elements != null) {
                image.elements.clear();
            } else {
                image.elements = new ArrayList<>();
            }
            // Starts at 1 to skip the blurred background. Example: children [background, photo,
            // text, sticker] give elements [photo, text, sticker]; onCreate later treats entry 0
            // as the photo, entries with sticker id -1 as text, and the rest as stickers.
            for (int k = 1; k < canvasLayout.getChildCount(); k++) {
                TextStyle overlay = new TextStyle();
                View v = canvasLayout.getChildAt(k);
                // Unrecognised children are stored without their transform
                boolean hasTransform = true;
                // A plain ImageView here is the photo view. It is stored with sticker id -1 and is
                // read back by its position, not by its type.
                if (v instanceof ImageView) {
                    overlay.setViewId(v.getId());
                    overlay.setStickerResId(-1);
                } else if (v instanceof ConstraintLayout) {
                    ImageView iv = v.findViewById(R.id.iv_sticker);
                    TextView tv = v.findViewById(R.id.content_add_text);
                    // A visible sticker image wins; otherwise the layer is saved as text with its
                    // content, color and typeface. Sticker entries get no view id.
                    if (iv != null && iv.getVisibility() == View.VISIBLE) {
                        overlay.setStickerResId(getViewTag(iv));
                    } else if (tv != null) {
                        overlay.setViewId(v.getId());
                        overlay.setStickerResId(-1);
                        overlay.setText(tv.getText() + "");
                        overlay.setColor(tv.getCurrentTextColor());
                        overlay.setTypeface(tv.getTypeface());
                    } else {
                        hasTransform = false;
                    }
                } else {
                    hasTransform = false;
                }
                if (hasTransform) {
                    overlay.setScale(v.getScaleX());
                    overlay.setRotation(v.getRotation());
                    overlay.setX(v.getTranslationX());
                    overlay.setY(v.getTranslationY());
                }
                image.elements.add(overlay);
            }
        }
        // Replaces the entry in place: remove at imagePos, then insert the new item at the same
        // index, so the position sent back in IMAGE_POS still points to it.
        MyApplication.getInstance().removeSelectedImage(imagePos, true);
        MyApplication.getInstance().getSelectedImages().add(imagePos, image);
        MyApplication.getInstance().imageEdited = true;
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Hides the rotate handle, the delete button and the border on every layer built from the
     * add_text layout. Those layers are recognised by having a rotate handle; the photo and the
     * background are plain ImageViews and are skipped.
     */
    public void hideEditHandles() {
        int len = canvasLayout.getChildCount();
        for (int i = 0; i < len; i++) {
            View v = canvasLayout.getChildAt(i);
            if (v instanceof ConstraintLayout) {
                if (v.findViewById(R.id.ic_rotate_add_text) != null) {
                    v.findViewById(R.id.ic_rotate_add_text).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.ic_del_add_text).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.border_view).setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    /**
     * Public wrapper around addStickerById.
     */
    public void addSticker(int id) {
        addStickerById(id);
    }

    /**
     * Applies a font to the selected text layer; does nothing when no text layer is selected.
     */
    public void setTextTypeface(Typeface tf) {
        if (selectedTextView != null) {
            TextView tv = selectedTextView.findViewById(R.id.content_add_text);
            if (tv != null) {
                tv.setTypeface(tf);
            }
        }
    }

    public void onTextRemoved(View v) {

    }

    public void onTextFocusChanged(View v) {

    }

    public void onRemoveHold(View v) {

    }

    public void onTextHoldAndMove(View v) {

    }

    /**
     * Public wrapper used by onCreate to rebuild a saved sticker.
     */
    public void restoreSticker(TextStyle sticker) {
        addStickerFromElement(sticker);
    }

    /**
     * Shows the caption field and its panel in place of the toolbar, or hides them and clears the
     * field so the next caption starts empty.
     */
    public void setCaptionMode(boolean t) {
        if (t) {
            captionInput.setVisibility(View.VISIBLE);
            addTextPanel.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            captionInput.setVisibility(View.INVISIBLE);
            captionInput.setText("");
            addTextPanel.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all four tool highlights, then sets one: 0 sticker, 1 font, 2 color, 3 change. Any
     * other value, such as -1, leaves them all cleared. The change highlight also decides whether
     * Done edits the selected text.
     */
    public void selectToolButton(int id) {
        changeButton.setSelected(false);
        fontButton.setSelected(false);
        colorButton.setSelected(false);
        addStickerButton.setSelected(false);
        switch (id) {
            case 0:
                addStickerButton.setSelected(true);
                break;
            case 1:
                fontButton.setSelected(true);
                break;
            case 2:
                colorButton.setSelected(true);
                break;
            case 3:
                changeButton.setSelected(true);
                break;
        }
    }

    /**
     * Clears the tool highlights at once and hides the keyboard 100 ms later, using the given
     * view's window token.
     */
    public void closeInput(final View view) {
        selectToolButton(-1);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    /**
     * Handles the tool buttons by id. Font, color and change do nothing without a selected text
     * layer; rotate and zoom act on the photo view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_add_text:
                selectToolButton(-1);
                stickerList.setVisibility(View.GONE);
                // Toggles the caption field; opening it also shows the keyboard.
                if (captionInput.getVisibility() == View.INVISIBLE) {
                    setCaptionMode(true);
                    showKeyboard();
                } else {
                    setCaptionMode(false);
                }
                break;
            case R.id.action_cancel:
                setCaptionMode(false);
                AppUtils.hideKeyboard(this);
                break;
            case R.id.action_done_add_text:
                // Same rules as the keyboard Done action in bindViews.
                if (!captionInput.getText().toString().equals("")
                        && captionInput.getText().toString().trim().length() > 0) {
                    if (!changeButton.isSelected()) {
                        selectedTextView = null;
                    }
                    closeInput(captionInput);
                    addTextLayer(captionInput.getText().toString(), null);
                    setCaptionMode(false);
                } else {
                    closeInput(captionInput);
                }
                break;
            case R.id.img_font:
                if (selectedTextView != null) {
                    setCaptionMode(false);
                    colorBar.setVisibility(View.INVISIBLE);
                    if (fontList.getVisibility() != View.VISIBLE) {
                        fontList.setVisibility(View.VISIBLE);
                        selectToolButton(1);
                    } else {
                        fontList.setVisibility(View.INVISIBLE);
                        selectToolButton(-1);
                    }
                }
                break;
            case R.id.img_color: {
                if (selectedTextView != null) {
                    if (colorBar.getVisibility() != View.VISIBLE) {
                        TextView tv = selectedTextView.findViewById(R.id.content_add_text);
                        // The color bar starts at the layer's current text color.
                        colorBar.setColor(tv.getCurrentTextColor());
                        colorBar.setVisibility(View.VISIBLE);
                        selectToolButton(2);
                    } else {
                        selectToolButton(-1);
                        colorBar.setVisibility(View.INVISIBLE);
                    }
                    setCaptionMode(false);
                    fontList.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.img_change: {
                if (selectedTextView != null) {
                    fontList.setVisibility(View.INVISIBLE);
                    colorBar.setVisibility(View.INVISIBLE);
                    TextView tv = selectedTextView.findViewById(R.id.content_add_text);
                    // The first press copies the layer's text into the caption field; the second
                    // writes the edited field back and closes it. With the change button
                    // highlighted, keyboard Done instead goes through addTextLayer, which keeps
                    // this selection and replaces the text.
                    if (captionInput.getVisibility() != View.VISIBLE) {
                        setCaptionMode(true);
                        captionInput.setText(tv.getText());
                        captionInput.setFocusable(true);
                        selectToolButton(3);
                    } else {
                        tv.setText(captionInput.getText());
                        setCaptionMode(false);
                        selectToolButton(-1);
                    }
                }
                break;
            }
            case R.id.img_rotate_view: {
                selectToolButton(-1);
                stickerList.setVisibility(View.GONE);
                float currentRot = selectedImage.getRotation();
                // Each press turns the photo 9 degrees clockwise, for example 0 to 9 to 18.
                selectedImage.setRotation(currentRot + 9);
                break;
            }
            case R.id.img_zoom_in: {
                selectToolButton(-1);
                stickerList.setVisibility(View.GONE);
                float scale = selectedImage.getScaleX();
                // Shrinks by 0.1 only while the scale is above 0.6, so the result stays above 0.5;
                // from 1.0, one press gives 0.9.
                if (scale > 0.6) {
                    scale -= 0.1f;
                    selectedImage.setScaleX(scale);
                    selectedImage.setScaleY(scale);
                }
                break;
            }
            case R.id.img_zoom_out: {
                selectToolButton(-1);
                stickerList.setVisibility(View.GONE);
                float scale = selectedImage.getScaleX();
                // Grows by 0.1 only while the scale is below 9.9, so the result stays below 10.0.
                if (scale < 9.9) {
                    scale += 0.1f;
                    selectedImage.setScaleX(scale);
                    selectedImage.setScaleY(scale);
                }
                break;
            }

        }
    }

    /**
     * Applies the color argument to the selected text layer's text; nothing changes when no text
     * layer is selected.
     */
    class ColorChangeListener implements ColorSeekBar.ColorChangeCallback {
        @Override
        public void onColorChanged(int alpha, int red, int color) {
            if (selectedTextView != null) {
                ((TextView) selectedTextView.findViewById(R.id.content_add_text)).setTextColor(color);
            }
        }

    }

    /**
     * Posted by showKeyboard after focus is requested, so the keyboard opens on the caption field.
     */
    class ShowKeyboardTask implements Runnable {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(captionInput, 0);
        }
    }

    /**
     * Order matters here: views are bound, the intent is read, the blurred background becomes
     * child 0, and maxTextWidth is set before any text layer is rebuilt. Saved elements are
     * replayed in order, so the photo is rebuilt first and the layers keep their stacking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_selecte_image);
        bindViews();
        initFromIntent();
        addBaseImage(baseBitmap);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        maxTextWidth = displayMetrics.widthPixels;
        // The int field is reduced by a float and truncated on assignment; for example, 1080 px at
        // density 2.625 gives 1080 - 262.5 = 817.5, stored as 817.
        maxTextWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        //Restore overlays
        if (MyApplication.getInstance().getSelectedImages().get(imagePos).elements.size() > 0) {
            for (int i = 0; i < MyApplication.getInstance().getSelectedImages().get(imagePos).elements.size(); i++) {
                TextStyle overlay = MyApplication.getInstance().getSelectedImages().get(imagePos).elements.get(i);
                // Entry 0 stands for the photo whatever its stored fields; the remaining entries
                // split on sticker id -1 for text.
                if (i == 0) {
                    addPhotoImage(MyApplication.getInstance().getSelectedImages().get(imagePos).getOriginalPath());
                } else if (overlay.getStickerResId() == -1) {
                    addTextFromElement(overlay.getText(), overlay);
                } else {
                    restoreSticker(overlay);
                }
            }
        } else {
            addPhotoImage(MyApplication.getInstance().getSelectedImages().get(imagePos).getOriginalPath());
        }
        // Rebuilt layers would otherwise all show their handles, and addTextFromElement left text
        // mode on.
        hideEditHandles();
        setTextMode(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a shared menu resource and drops its clear item.
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        menu.removeItem(R.id.menu_clear);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the text tools are showing, both home and done just leave text mode and drop the
     * selection; otherwise home goes back without saving, and done saves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (textOptions.getVisibility() != View.VISIBLE) {
                    onBackPressed();
                } else {
                    setTextMode(false);
                    selectToolButton(-1);
                    hideEditHandles();
                    selectedTextView = null;
                }
                break;
            case R.id.menu_done:
                if (textOptions.getVisibility() != View.VISIBLE) {
                    saveEditedImage();
                } else {
                    setTextMode(false);
                    selectToolButton(-1);
                    hideEditHandles();
                    selectedTextView = null;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the touched layer the only one with visible handles. A text layer becomes selected and
     * switches to text mode if it was not selected already; a sticker or the photo clears the
     * selection and leaves text mode.
     */
    @Override
    public void onTouchDown(View view) {
        hideEditHandles();
        if (view instanceof ConstraintLayout) {
            if (view.findViewById(R.id.border_view) != null) {
                view.findViewById(R.id.border_view).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ic_rotate_add_text).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ic_del_add_text).setVisibility(View.VISIBLE);
                // The text view's visibility tells text layers from stickers, since both use the
                // same layout.
                if (view.findViewById(R.id.content_add_text).getVisibility() == View.VISIBLE) {
                    // Touching the already-selected text again leaves any open panels as they are.
                    if (selectedTextView != view) {
                        selectToolButton(-1);
                        fontList.setVisibility(View.INVISIBLE);
                        colorBar.setVisibility(View.INVISIBLE);
                        setCaptionMode(false);
                        setTextMode(true);
                        selectedTextView = (ConstraintLayout) view;
                    }
                } else {
                    selectToolButton(-1);
                    selectedTextView = null;
                    setTextMode(false);
                }
            }
        } else {
            selectToolButton(-1);
            setTextMode(false);
            selectedTextView = null;
        }
    }

    /**
     * Clears isRotating when a layer touch ends, whether or not the rotate handle saw the up
     * event.
     */
    @Override
    public void onTouchUp(View v) {
        isRotating = false;
    }
}
