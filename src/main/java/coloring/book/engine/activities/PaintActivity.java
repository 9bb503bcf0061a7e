/*
 * Runs the coloring screen as a fragment. It loads an outline image, taken from app assets or from
 * a file path, into the paint view on a worker thread, then restores the saved fill points and
 * stickers from hidden preview files. It also wires the brush menu, sticker panel, endless
 * colour-palette pager, undo/redo, sound and remove-ads buttons. Saving goes through two
 * AsyncTasks: one writes a preview PNG, a points file and a serialized sticker list under the
 * app's files directory, and the full save also exports the picture to the gallery and can share
 * it. onCreate must set asset and the three file names derived from it before onCreateView, the
 * loaders or the savers read them. The host must implement OnReplaceFragment and be an
 * AllInOneActivity.
 */
package coloring.book.engine.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ext.SdkExtensions;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import coloring.book.engine.CircleColorView;
import coloring.book.engine.PaintPoint;
import coloring.book.engine.PaintResult;
import coloring.book.engine.PaintView;
import coloring.book.engine.PreviewView;
import coloring.book.engine.RecyclerViewPageChangeListenerHelper;
import coloring.book.engine.StickerService;
import coloring.book.engine.VectorShape;
import coloring.book.engine.ZoomView;
import coloring.book.engine.sticker.DragControllerService;
import coloring.book.engine.sticker.DrawableHighlightView;
import coloring.book.engine.sticker.DropTarget;
import coloring.book.engine.sticker.ImageViewDrawableOverlay;
import coloring.book.engine.sticker.StickerValues;
import coloring.book.engine.util.PermissionUtils;
import coloring.book.engine.util.SettingsHelper;
import coloring.book.engine.util.TextUtils;

import com.aviary.android.feather.library.services.drag.DragView;
import com.jalsanex.kids.coloring.book.ColoringBookApp;
import com.jalsanex.kids.coloring.book.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.Utils;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Size;

/**
 * Serves as the paint view's lifecycle and ready listener, as the click listener of every sticker
 * button (see onClick), and as a drop target that accepts only drags this fragment started.
 */
public class PaintActivity extends Fragment implements PaintView.LifecycleListener, PaintView.OnPaintReady,
        OnClickListener, DropTarget.DropTargetListener {

    private static final String TAG = "MainActivity";

    private static final int REQUEST_START_NEW = 0;

    /**
     * permissions() picks between these two arrays: the first below API 33, the second from API 33
     * (TIRAMISU) up.
     */
    public static String[] storage_permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static String[] storage_permissions_33 = { Manifest.permission.READ_MEDIA_IMAGES};

    private static final int SAVE_DIALOG_WAIT_MILLIS = 1500;
    private static final String MIME_PNG = "image/png";
    private static final int DIALOG_PROGRESS = 1;
    /**
     * Load progress that a configuration change can carry over. loadInProgress is set when an
     * InitPaintView starts and cleared when its handler gets message 2 or 3. loadedResourceId is
     * -1 for asset or file loads and holds the resource id otherwise.
     */
    private static class State {
        public Uri savedImageUri;
        public boolean loadInProgress;
        public int loadedResourceId;
    }

    /**
     * Pairs the paint view's opaque state with this fragment's State. onCreateView restores both
     * when the activity's last non-configuration instance is one of these.
     */
    private static class SavedState {
        public Object paintViewState;
        public State paintActivityState;
    }

    private DisplayImageOptions optionsPictures;
    private ImageLoader imageLoader;
    private View progressBar;
    private View savingDialog;
    public ImageViewDrawableOverlay mImageView;
    private ViewGroup stickersPanel;
    private View btnBack;

    private PreviewView previewView;

    private View btnRedo;
    private View btnUndo;

    private View btnSave;

    private ImageView btnStickers;
    private ImageView btnBrushMenu;
    private ViewGroup brushMenu;
    private View brush0;
    private List<View> brushes;
    private View dragLayer;
    private ImageView btnSound;
    private OnReplaceFragment onReplaceFragment;
    private View btnShare;
    private View topMenu;
    private View btnRemoveAds;
    /**
     * The current palette selection, passed to every bound palette page so it can mark the active
     * swatch. currentGlitter changes on each colour choice.
     */
    private int currentColor;
    private boolean currentGlitter = false;
    private CircleColorsAdapter circleColorsAdapter;
    private RecyclerView circleColorsPager;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReplaceFragment) {
            onReplaceFragment = (OnReplaceFragment) context;
            if (onReplaceFragment != null) onReplaceFragment.onNeedShowInterstitial("video");
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnReplaceFragment");
        }
    }
    /**
     * The view which we paint on.
     */
    protected PaintView paintView;

    /**
     * Shows no dialog despite its name. It saves the preview, points and stickers through
     * PreviewBitmapSaver with returnBack set, and that task's onPostExecute then calls onBack on
     * the host. It does nothing when the fragment is detached.
     */
    public void showConfirmGoBackDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        File dataDirectory = activity.getFilesDir();

        PreviewBitmapSaver saveTask = new PreviewBitmapSaver(
                dataDirectory, getString(R.string.photoFolder), true);
        saveTask.execute();
    }

    /**
     * Builds the whole screen. It depends on onCreate having already set asset and the derived
     * file names, which the trash button and the clear.png check read.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_paint, container, false);

        imageLoader = ImageLoader.getInstance();
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = 4;
        // Display options for the sticker thumbnails: placeholder drawables for loading, empty URI
        // and failure, memory caching, and the 16-bit RGB_565 config, which uses half the memory
        // per pixel of ARGB_8888 and has no alpha channel.
        optionsPictures = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .decodingOptions(decodingOptions)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_load)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();


        mKonfettiView = view.findViewById(R.id.konfettiView);
        topMenu = view.findViewById(R.id.topMenu);
        stickersPanel = view.findViewById(R.id.stickersPanel);
        // Wrap/wrap parameters are for the inner LinearLayout. Match-width parameters are for the
        // scroll view, so the sticker row spans the panel.
        ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mImageView = view.findViewById(R.id.image_overlay);
        mImageView.setDoubleTapEnabled(false);
        mImageView.setScaleEnabled(true);
        dragLayer = view.findViewById(R.id.dragLayer);
        btnStickers = view.findViewById(R.id.btnStickers);
        // Builds the sticker row as a HorizontalScrollView holding one horizontal LinearLayout.
        // prepareStickers adds its buttons to child 0 of the scroll view, so the LinearLayout must
        // already be added. If the asset listing fails, the row is only logged and stays empty.
        try {
            HorizontalScrollView view0 = new HorizontalScrollView(getActivity());
            view0.setLayoutParams(layoutParams2);
            stickersPanel.addView(view0);
            LinearLayout lay = new LinearLayout(getActivity());
            lay.setOrientation(LinearLayout.HORIZONTAL);
            lay.setLayoutParams(layoutParams1);
            view0.addView(lay);
            panels.add(view0);
            prepareStickers(view0, "sd/stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }
        zoomView = view.findViewById(R.id.zoomView);
        savingDialog = view.findViewById(R.id.savingDialog);
        View iv = savingDialog.findViewById(R.id.ivSaving);
        // The saving animation starts once here. It is visible only while a saver shows the
        // savingDialog overlay.
        iv.setBackgroundResource(R.drawable.saving_anim);
        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
        frameAnimation.start();
        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmGoBackDialog();
            }
        });
        currentColor = getResources().getColor(R.color.pencilColor);
        currentGlitter = true;
        paintView = view.findViewById(R.id.paint_view);
        paintView.setZoomView(zoomView);
        paintView.setLifecycleListener(this);
        paintView.setOnPaintReady(this);
        // Needs the host to be an AllInOneActivity; otherwise the cast throws.
        paintView.setGameEngine(((AllInOneActivity) getActivity()).mGameEngine);
        progressBar = view.findViewById(R.id.progressBar);
        // Looks the animation up by name. An id of 0 means no such resource, and the progress bar
        // then stays still.
        int resAnimId = getResources().getIdentifier("progress_anim", "anim", getActivity().getPackageName());
        if (resAnimId != 0) {
            Animation animProgress = AnimationUtils.loadAnimation(getActivity(), resAnimId);
            progressBar.startAnimation(animProgress);
        }

        // After a configuration change, the paint view gets its old state back. If the outline was
        // still loading, a new InitPaintView starts: by resource id when asset is null, otherwise
        // by asset path. With no previous state, the paint view stays invisible until the
        // onPreparedToLoad callback starts a load.
        Object previousState = getActivity().getLastNonConfigurationInstance();
        if(previousState != null && previousState instanceof SavedState) {
            SavedState state = (SavedState) previousState;
            mState = state.paintActivityState;
            paintView.setState(state.paintViewState);

            paintView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if(mState.loadInProgress){
                if (asset == null) {
                    new InitPaintView(mState.loadedResourceId);
                } else {
                    new InitPaintView(asset);
                }
            }
        } else {
            paintView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        // Reads the colors_0 array resource. Only its first entry is used, as the starting paint
        // colour with glitter on, so an empty array would make colors[0] throw.
        int colorsId = getResources().getIdentifier("colors_0", "array", getActivity().getPackageName());
        TypedArray ta_colors = getResources().obtainTypedArray(colorsId);
        int[] colors = new int[ta_colors.length()];
        for(int j=0;j<ta_colors.length();j++) {
            colors[j] = ta_colors.getColor(j,0);
        }
        ta_colors.recycle();
        paintView.setPaintColor(colors[0], true);
        View btn = view.findViewById(R.id.btn_trash);
        // Clears saved work for this asset by deleting its points, paths and stickers files from
        // the preview folder. It then asks the host to recreate the paint fragment for the same
        // asset, which will find nothing to restore. The preview PNG itself is left in place.
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onReplaceFragment != null) {
                    File file = new File(getActivity().getFilesDir(), "/dcim/"
                            + getString(R.string.photoFolder) + "/.preview" + ptsFile);
                    File file2 = new File(getActivity().getFilesDir(), "/dcim/"
                            + getString(R.string.photoFolder) + "/.preview" + pathesFile);
                    File file3 = new File(getActivity().getFilesDir(), "/dcim/"
                            + getString(R.string.photoFolder) + "/.preview" + stickersFile);
                    if(file.exists()) {
                        file.delete();
                    }
                    if(file2.exists()) {
                        file2.delete();
                    }
                    if(file3.exists()) {
                        file3.delete();
                    }
                    onReplaceFragment.onReplace("recreate_paint", asset);
                }
            }
        });
        btnBrushMenu = view.findViewById(R.id.btnBrushMenu);
        brushMenu = view.findViewById(R.id.brushMenu);
        // Opening the brush menu closes the sticker panel and turns off sticker touch and
        // selection, so the two panels never show together.
        btnBrushMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(brushMenu.getVisibility() == View.VISIBLE) {
                    brushMenu.setVisibility(View.GONE);
                    btnBrushMenu.setImageResource(R.drawable.brush_off);
                } else {
                    brushMenu.setVisibility(View.VISIBLE);
                    btnBrushMenu.setImageResource(R.drawable.brush_on);
                    stickersPanel.setVisibility(View.GONE);
                    mImageView.setTouchEnabled(false);
                    btnStickers.setImageResource(R.drawable.stickers_off);
                    mImageView.setSelectedHighlightView(null);
                }
            }
        });
        // Sticker touch is on only while this panel is open. The brush menu is closed in both
        // branches.
        btnStickers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickersPanel.getVisibility() == View.VISIBLE) {
                    stickersPanel.setVisibility(View.GONE);
                    btnStickers.setImageResource(R.drawable.stickers_off);
                    mImageView.setTouchEnabled(false);
                    mImageView.setSelectedHighlightView(null);
                } else {
                    stickersPanel.setVisibility(View.VISIBLE);
                    mImageView.setTouchEnabled(true);
                    btnStickers.setImageResource(R.drawable.stickers_on);
                }
                if(brushMenu.getVisibility() == View.VISIBLE) {
                    brushMenu.setVisibility(View.GONE);
                    btnBrushMenu.setImageResource(R.drawable.brush_off);
                }
            }
        });

        // A helper that turns a brush index and colour into the magic paint the paint view draws
        // with. A brush pick replaces it with a fresh one.
        previewView = new PreviewView(getActivity());
        // List index i holds view brush(i+1), and i becomes its tag. Drawable names are built from
        // i+1, so tag 2 selects brush3_on and the other buttons get plain brushN.
        brushes = new ArrayList<>();
        brushes.add(view.findViewById(R.id.brush1));
        brushes.add(view.findViewById(R.id.brush2));
        brushes.add(view.findViewById(R.id.brush3));
        brushes.add(view.findViewById(R.id.brush4));
        brushes.add(view.findViewById(R.id.brush5));
        brushes.add(view.findViewById(R.id.brush6));
        brushes.add(view.findViewById(R.id.brush7));
        brushes.add(view.findViewById(R.id.brush8));
        brushes.add(view.findViewById(R.id.brush9));
        brushes.add(view.findViewById(R.id.brush10));
        brushes.add(view.findViewById(R.id.brush11));
        brushes.add(view.findViewById(R.id.brush12));
        brushes.add(view.findViewById(R.id.brush13));
        brushes.add(view.findViewById(R.id.brush14));
        brushes.add(view.findViewById(R.id.brush15));
        brushes.add(view.findViewById(R.id.brush16));
        brushes.add(view.findViewById(R.id.brush17));
        brush0 = view.findViewById(R.id.brush0);
        // Highlights the chosen brush, resets the other brushes and the fill button, then sets
        // stroke mode with a fresh preview's paint and brush number. For example, tapping brush4
        // (tag 3) shows brush4_on and sets brush number 3. smoothZooming is set before the zoom
        // back to 1, so onZoomChanged does not switch to fill mode while the animation passes
        // through zoom values above 1.
        View.OnClickListener brushClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer)v.getTag();
                int resId = getResources().getIdentifier("brush" + (tag+1) + "_on", "drawable", getActivity().getPackageName());
                if (resId != 0) {
                    v.setBackgroundResource(resId);
                }
                for(int i=0; i < brushes.size(); i++) {
                    if(brushes.get(i)!=v) {
                        resId = getResources().getIdentifier("brush" + (i+1), "drawable", getActivity().getPackageName());
                        if (resId != 0) {
                            brushes.get(i).setBackgroundResource(resId);
                        }
                    }
                }
                brush0.setBackgroundResource(R.drawable.fill_off);
                previewView = new PreviewView(getActivity());
                previewView.setBrush(tag);
                previewView.setColor(paintView.getPaintColor());
                paintView.setMagicPaint(previewView.getMagicPaint());
                paintView.setBrushNumber(previewView.getBrush());
                paintView.setMode(PaintView.MODE_STROKE);
                smoothZooming = true;
                zoomView.smoothZoomTo(1f, 0f, 0);
                stickersPanel.setVisibility(View.INVISIBLE);
                brushMenu.setVisibility(View.INVISIBLE);
                btnBrushMenu.setImageResource(R.drawable.brush_off);
            }
        };
        // Turns on fill mode and clears the highlight from every brush. Unlike a brush pick, it
        // leaves the zoom and the paint as they are.
        brush0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                brush0.setBackgroundResource(R.drawable.fill_on);
                for(int i=0; i < brushes.size(); i++) {
                    int resId = getResources().getIdentifier("brush" + (i+1), "drawable", getActivity().getPackageName());
                    if (resId != 0) {
                        brushes.get(i).setBackgroundResource(resId);
                    }
                }
                paintView.setMode(PaintView.MODE_FILL);
                brushMenu.setVisibility(View.INVISIBLE);
            }
        });
        for(int i=0; i < brushes.size(); i++) {
            brushes.get(i).setTag(i);
            brushes.get(i).setOnClickListener(brushClickListener);
        }
        // Seeds the preview from the paint view's last paint: its first magic paint supplies the
        // colour and stroke width.
        Paint pp = paintView.getLastPaint().magicPaint.get(0);
        currentColor = pp.getColor();

        previewView.setColor(currentColor);
        previewView.setBrush(paintView.getBrushNumber());
        previewView.setStrokeWidth(pp.getStrokeWidth());

        btnUndo = view.findViewById(R.id.btnUndo);
        btnRedo = view.findViewById(R.id.btnRedo);
        // Undo and redo each call checkUndoRedo afterwards, so the buttons appear only while the
        // paint view reports an available step.
        btnUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.undo(getActivity());
                checkUndoRedo();
            }
        });
        btnRedo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.redo(getActivity());
                checkUndoRedo();
            }
        });

        // An asset whose path contains clear.png is a blank canvas. It starts in stroke mode by
        // clicking brush1 and clears needMagicDialog.
        if(asset.contains("clear.png")) {
            needMagicDialog = false;
            view.findViewById(R.id.brush1).performClick();
        }

        circleColorsAdapter = new CircleColorsAdapter();
        circleColorsPager = view.findViewById(R.id.gridsPager);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        circleColorsPager.setLayoutManager(layoutManager);

        // PagerSnapHelper makes the horizontal palette settle on one page at a time. The same
        // helper lets the page-change helper work out the snapped position.
        snapHelper.attachToRecyclerView(circleColorsPager);
        circleColorsPager.setAdapter(circleColorsAdapter);

        RecyclerViewPageChangeListenerHelper.OnPageChangeListener onPageChangeListener = new RecyclerViewPageChangeListenerHelper.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        };

        RecyclerViewPageChangeListenerHelper recyclerViewPageChangeListenerHelper =
                new RecyclerViewPageChangeListenerHelper(snapHelper, onPageChangeListener);

        circleColorsPager.setOnScrollListener(recyclerViewPageChangeListenerHelper);

        // Starts near the middle of an effectively endless list (getItemCount is
        // Integer.MAX_VALUE) so the user can page both left and right.
        circleColorsPager.getLayoutManager().scrollToPosition(Integer.MAX_VALUE / 2);

        btnSave = view.findViewById(R.id.btnSave);
        btnShare = view.findViewById(R.id.btnShare);
        // saveClick runs only through PermissionUtils.askPermission, with the storage permissions
        // for this API level and request code REQUEST_SAVE.
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionUtils.askPermission(getActivity(), permissions(), AllInOneActivity.REQUEST_SAVE, new Runnable() {
                    @Override
                    public void run() {
                        saveClick();
                    }
                });
            }
        });
        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same permission gate as save, with REQUEST_SHARE, and shareClick as the action.
                PermissionUtils.askPermission(getActivity(), permissions(), AllInOneActivity.REQUEST_SHARE, new Runnable() {
                    @Override
                    public void run() {
                        shareClick();
                    }
                });
            }
        });
        btnSound = view.findViewById(R.id.btnSound);
        btnSound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the sound and music preferences together from their old values. Music is
                // resumed or paused through the host based on the old music value. commit writes
                // synchronously, so updateSoundButton reads the new sound flag.
                boolean isOn = PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getBoolean("sounds.boolean", true);
                boolean isMusicOn = PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getBoolean("music.boolean", true);
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("sounds.boolean", !isOn).commit();

                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putBoolean("music.boolean", !isMusicOn).commit();
                if (onReplaceFragment != null) {
                    if (!isMusicOn) {
                        onReplaceFragment.onResumeMusic();
                    } else {
                        onReplaceFragment.onPauseMusic();
                    }
                }
                updateSoundButton();
            }
        });
        updateSoundButton();
        // Star, circle and heart shapes for onFill's confetti, wrapped with DrawableCompat.
        starDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_star);
        starDrawable = DrawableCompat.wrap(starDrawable);
        circleDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_circle);
        circleDrawable = DrawableCompat.wrap(circleDrawable);
        heartDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_heart);
        heartDrawable = DrawableCompat.wrap(heartDrawable);

        btnRemoveAds = view.findViewById(R.id.btnRemoveAds);


        // If ads are already hidden, a tap just removes the button. Otherwise the host shows its
        // buy dialog.
        btnRemoveAds.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isAdsHidden()) {
                    btnRemoveAds.setVisibility(View.GONE);

                } else {
                    if (onReplaceFragment != null) {
                        onReplaceFragment.onShowBuyDialog();
                    }

                }
            }
        });
        if (isAdsHidden()) {
            btnRemoveAds.setVisibility(View.GONE);
        }
        return view;
    }
    private Drawable starDrawable;
    private Drawable circleDrawable;
    private Drawable heartDrawable;
    @Override
    public void onResume() {
        ColoringBookApp coloringBookApp = (ColoringBookApp) getActivity().getApplication();
        coloringBookApp.setOnPurchaseUpdated(new ColoringBookApp.OnPurchaseUpdated() {

            @Override
            public void update() {
                if (btnRemoveAds != null) {
                    if (isAdsHidden()) {
                        btnRemoveAds.setVisibility(View.GONE);

                    } else {
                        btnRemoveAds.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        coloringBookApp.runOnResume();
        super.onResume();
    }
    public static String[] permissions(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33 : storage_permissions;
    }
    private boolean isPhotoPickerAvailable() {
        // True on API 33 and up, true on API 30 to 32 when the R SDK extension version is at least
        // 2, and false below API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true; // Android 13 or higher.
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 (API level 30) or higher.
            return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
        } else return false;
    }

    /**
     * Ads are hidden when the show_ads resource flag is false, when the package name contains
     * "full", or when a true value is stored under the remove_ads key.
     */
    public boolean isAdsHidden() {
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return true;
        } else {
            return isFullVersion() || isItemPurchased(getActivity(), REMOVE_ADS_PUCHASE_ID);
        }
    }

    private boolean isFullVersion() {
        String packageName = getActivity().getPackageName();
        if (packageName.contains("full")) {
            return true;
        }
        return false;
    }
    /**
     * Reads a stored boolean keyed by the SKU, defaulting to false, so an item counts as bought
     * only once true has been written under that key.
     */
    public static boolean isItemPurchased(Context context, String sku) {
        return SettingsHelper.getBoolean(context, sku, false);
    }
    private ProgressDialog progressDialog;
    /**
     * asset is the outline path from the arguments. The next three fields replace ".png" with
     * ".pts", ".pathes" and ".stickers2", so "/cat.png" gives "/cat.pts", and each name is
     * appended to the hidden preview folder path.
     */
    public String asset;
    public String pathesFile;
    public String ptsFile;
    public String stickersFile;
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    public static final String INTENT_START_NEW = "com.coloringbook.paint.START_NEW";


    public void saveClick() {
        BitmapAndPreviewSaver saveTask = new BitmapAndPreviewSaver(false,
                getActivity().getFilesDir(), getString(R.string.photoFolder));
        saveTask.execute();
    }

    /**
     * Every path ends in a sharing save. When ads are not hidden and the "share" setting is true,
     * a "share" ad placement is shown first, and the save starts once the ad completes or fails to
     * show.
     */
    public void shareClick() {
        if (isAdsHidden()) {
            BitmapAndPreviewSaver saveTask = new BitmapAndPreviewSaver(true,
                    getActivity().getFilesDir(), getString(R.string.photoFolder));
            saveTask.execute();
        } else {
            // share

            if (SettingsHelper.getBoolean(getActivity(), "share", false)) {

                UnityAds.show(getActivity(), "share", new UnityAdsShowOptions(), new IUnityAdsShowListener() {

                    @Override
                    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                        BitmapAndPreviewSaver saveTask = new BitmapAndPreviewSaver(true,
                                getActivity().getFilesDir(), getString(R.string.photoFolder));
                        saveTask.execute();
                    }

                    @Override
                    public void onUnityAdsShowStart(String s) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String s) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        BitmapAndPreviewSaver saveTask = new BitmapAndPreviewSaver(true,
                                getActivity().getFilesDir(), getString(R.string.photoFolder));
                        saveTask.execute();
                    }
                });
            } else {
                BitmapAndPreviewSaver saveTask = new BitmapAndPreviewSaver(true,
                        getActivity().getFilesDir(), getString(R.string.photoFolder));
                saveTask.execute();
            }
        }
    }


    private void updateSoundButton() {
        boolean isOn = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("sounds.boolean", true);
        if (isOn) {
            btnSound.setImageResource(R.drawable.btn_sound);
        } else {
            btnSound.setImageResource(R.drawable.btn_sound_mute);
        }

    }
    /**
     * Passes the asset path in the arguments bundle, where onCreate reads it, so it is there again
     * when the fragment is recreated.
     */
    public static PaintActivity newInstance(String asset) {
        PaintActivity act = new PaintActivity();
        Bundle b = new Bundle();
        b.putString("assetPath", asset);
        act.setArguments(b);
        return act;
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives an empty string. The derived names keep whatever has no ".png",
        // so an asset without that suffix yields three names equal to the asset.
        asset = getArguments().getString("assetPath", "");
        ptsFile = asset.replace(".png", ".pts");
        pathesFile = asset.replace(".png", ".pathes");
        stickersFile = asset.replace(".png", ".stickers2");

    }

    /**
     * True while a programmatic zoom back to 1 runs. A brush pick sets it, and onZoomChanged
     * clears it once the zoom is at or below 1.0001, so zoom changes during that animation do not
     * force fill mode.
     */
    private boolean smoothZooming = false;


    private ZoomView zoomView;
    private boolean needMagicDialog = true;
    @SuppressWarnings("resource")
    synchronized private void loadFromPts() {
        Log.d("AAA", "loadFromPts");
        FragmentActivity activity = getActivity();
        int counter = 0;
        if (ptsFile != null && activity != null) {
            File file = new File(activity.getFilesDir(), "/dcim/"
                    + getString(R.string.photoFolder) + "/.preview" + ptsFile);

            Log.d("AAA", "File Points Load = " + file.getPath());
            try {
                if (file.exists()) {
                    String content = TextUtils.readTextFromFile(file);
                    String[] points = content.split("\n");
                    List<PaintPoint> pts = new ArrayList<PaintPoint>();
                    for(int i=0; i<points.length; i++){
                        String[] point = points[i].split(";");
                        int x = Integer.parseInt(point[0]);
                        int y = Integer.parseInt(point[1]);
                        int brush = Integer.parseInt(point[2]);
                        boolean glitter = point.length > 3 ? Boolean.parseBoolean(point[3]) : false;
                        pts.add(new PaintPoint(x, y, new PaintResult(), brush, glitter, -1L));
                    }
                    paintView.loadPts(getActivity(), pts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs only when the stickers file exists. Each serialized StickerValues, in the order the
        // savers wrote them, becomes a new sticker. After that, the paint view is told that path
        // adding has finished and no sticker is left selected.
        if (stickersFile != null && activity != null) {
            File file = new File(activity.getFilesDir(), "/dcim/"
                    + getString(R.string.photoFolder) + "/.preview" + stickersFile);

            if(file.exists()){

                Log.d("AAA", "File Pathes Load = " + file.getPath());
                try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                    // Reading ends with an exception at the end of the file, which closes it.
                    for (int i = Integer.MAX_VALUE; i > 0; i--) {
                        StickerValues value = (StickerValues)input.readObject();
                        RectF rect = new RectF(value.left, value.top, value.right, value.bottom);
                        Matrix mt = new Matrix();
                        // The nine floats restore the full 3x3 matrix that the savers took from
                        // getRotationMatrix.
                        mt.setValues(value.matrixValues);
                        StickerService service = new StickerService(getActivity());
                        service.addSavedSticker(value.stickerName, rect, mt, value.rotation);
                        counter++;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                Log.d("magic", "load magicPathes.size = " + counter);
                paintView.finishAddMagicPathes();
                mImageView.setSelectedHighlightView(null);
            }
        }


    }

    @Override
    public void onPreparedToLoad() {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (asset == null) {
                    new InitPaintView(StartNewActivity.randomOutlineId());
                } else {
                    new InitPaintView(asset);
                }

            }
        };
        handler.sendEmptyMessage(0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reports a retention event through MarketingHelper on every start.
        MarketingHelper.reportRetantion(getActivity(), null);
    }


    private State mState = new State();

    @Override
    public void paintReady() {
        if (onReplaceFragment != null) {
            onReplaceFragment.onPaintReady();
        }
    }
    /**
     * Incremented on each fill. Its value mod 3 picks the confetti shape: 1 gives a circle, 2 a
     * heart, 0 a star.
     */
    int konfettiCount = 0;



    private KonfettiView mKonfettiView;
    /**
     * Adds one fixed-size button for each file listed under sd/stickers in the assets. A bundled
     * drawable with the same base name, if any, is set first, then the image loader loads the
     * asset file into the same view. Each tag holds path joined with the file name, such as
     * "sd/stickers/star.png", and the tag is what the click handler receives with the view.
     */
    private void prepareStickers(ViewGroup view, String path) throws IOException {
        String[] stickers = getActivity().getAssets().list("sd/stickers");
        int scale = getContext().getResources().getDimensionPixelSize(R.dimen.sticker_button_size);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(scale, scale);
        ImageView iv;
        for(int i=0; i<stickers.length; i++) {
            iv = new ImageView(getActivity());
            iv.setLayoutParams(lp);
            String sticker = stickers[i];
            int resId = getResources().getIdentifier(sticker.replace(".png", ""), "drawable", getActivity().getPackageName());
            if (resId != 0) {
                iv.setImageResource(resId);
            }
            imageLoader.displayImage("assets://sd/stickers/" + sticker, iv, optionsPictures, null);
            sticker = path + "/" + sticker;
            iv.setTag(sticker);
            iv.setOnClickListener(this);
            ((ViewGroup)view.getChildAt(0)).addView(iv);
        }
    }
    /**
     * Removes the highlight only when horVisible is true and hv is non-null, detaching its delete
     * listener first.
     */
    private void onClearCurrent(DrawableHighlightView hv, boolean horVisible) {
        Log.d("sticker", "onClearCurrent");
        if (horVisible && hv != null) {
            hv.setOnDeleteClickListener(null);
            mImageView.removeHighlightView(hv);
        }
    }
    private boolean stickersOnScreen() {
        return mImageView.getHighlightCount() > 0;
    }
    private List<View> panels = new ArrayList<View>();
    private List<ImageView> panelButtons = new ArrayList<ImageView>();
    private void pageSelected(int position) {
    }
    private SnapHelper snapHelper = new PagerSnapHelper();
    /**
     * An endless palette. The item count is Integer.MAX_VALUE, and positions cycle through 18
     * pages, one for each pair of colour set and glitter flag.
     */
    class CircleColorsAdapter extends RecyclerView.Adapter<CircleColorsAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {


            public MyViewHolder(View view) {
                super(view);

            }
        }


        public CircleColorsAdapter() {
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CircleColorView itemView = new CircleColorView(getActivity());

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            CircleColorView img = (CircleColorView) (holder.itemView);

            // Maps any position to 0 to 17. The start position Integer.MAX_VALUE/2 = 1073741823
            // gives (1073741823 + 9) % 18 = 0, which is colour set 0 with glitter. Each set spans
            // two pages with glitter on the even value, so positionInList 5 is set 2 without
            // glitter.
            int positionInList = (position + 9) % 18;
            Log.d("AAA", "positionInList = " + positionInList);
            img.loadColors(positionInList / 2);
            img.setGlitter(positionInList % 2 == 0);
            img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Lets every page mark the current colour and glitter choice.
            img.setPalletteColor(currentColor, currentGlitter);
            img.setOnColor(new CircleColorView.OnColor() {

                @Override
                public void onColorChoosed(int color, boolean isGlitter) {
                    currentGlitter = isGlitter;
                    paintView.setPaintColor(color, isGlitter);
                    if (stickersPanel.getVisibility() == View.VISIBLE) {
                        stickersPanel.setVisibility(View.GONE);
                        btnStickers.setImageResource(R.drawable.stickers_off);
                        mImageView.setTouchEnabled(false);
                        mImageView.setSelectedHighlightView(null);
                    }
                }

                @Override
                public void onPageRight() {
                    // Paging is relative to the first visible item, so a right tap on page n
                    // scrolls to n+1 and a left tap to n-1.
                    circleColorsPager.smoothScrollToPosition(((LinearLayoutManager)circleColorsPager.getLayoutManager()).findFirstVisibleItemPosition() + 1);
                }

                @Override
                public void onPageLeft() {
                    circleColorsPager.smoothScrollToPosition(((LinearLayoutManager)circleColorsPager.getLayoutManager()).findFirstVisibleItemPosition() - 1);
                }
            });
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }
    }
    @Override
    public void onClick(View v) {
        StickerService service = new StickerService(getActivity());
        service.setOnStickerStateChange(new StickerService.OnStickerStateChange() {

            @Override
            public void OnApply() {
                if(stickersPanel.getVisibility() == View.VISIBLE){
                    mImageView.setTouchEnabled(false);
                }
            }
        });
        service.onGridItemClickListener.onClick(v);
        for (int i=0; i<undoViews.size() - 1; i++) {
            undoViews.get(i).dispose();
        }
        undoViews.clear();
        mImageView.setTouchEnabled(true);
        checkUndoRedo();
    }
    private List<DrawableHighlightView> undoViews = new ArrayList<DrawableHighlightView>();

    /**
     * INVISIBLE rather than GONE keeps the buttons' layout space, so the top bar does not shift
     * when undo or redo becomes unavailable.
     */
    private void checkUndoRedo() {
        if (paintView.isUndoActive()) {
            btnUndo.setVisibility(View.VISIBLE);
        } else {
            btnUndo.setVisibility(View.INVISIBLE);
        }
        if (paintView.isRedoActive()) {
            btnRedo.setVisibility(View.VISIBLE);
        } else {
            btnRedo.setVisibility(View.INVISIBLE);
        }


    }
    /**
     * Decodes the outline bitmap on the calling thread in the constructor, then hands it to the
     * paint view on a new worker thread. Message 2 or 3 on its handler ends the load: the paint
     * view shows and the progress bar hides. Only the asset constructor's handler then restores
     * saved points and stickers.
     */
    private class InitPaintView implements Runnable {

        private Bitmap originalOutlineBitmap;
        private Handler handler;

        /**
         * Marks the load in progress and records the resource id, so a configuration change can
         * start the same load again.
         */
        public InitPaintView(int resourceId) {
            paintView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Initialize the state for this task.
            mState.savedImageUri = null;
            mState.loadInProgress = true;
            mState.loadedResourceId = resourceId;

            originalOutlineBitmap = BitmapFactory.decodeResource(getResources(), resourceId);

            handler = new Handler() {
                public void handleMessage(Message msg) {
                    if(msg.what == 2 || msg.what == 3) {
                        mState.loadInProgress = false;
                        paintView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };

            new Thread(this).start();
        }
        public InitPaintView(String asset) {
            Log.d("AAA", "InitPaintView with assetPath = " + asset);
            paintView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Initialize the state for this task.
            mState.savedImageUri = null;
            mState.loadInProgress = true;
            mState.loadedResourceId = -1;

            // Tries the path as an app asset first, then as a plain file path. If both fail, the
            // errors are only logged and the bitmap stays null.
            try (InputStream in = getActivity().getAssets().open(asset)) {
                originalOutlineBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                try (InputStream in = new FileInputStream(new File(asset))) {
                    originalOutlineBitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            handler = new Handler() {
                public void handleMessage(Message msg) {
                    if(msg.what == 2 || msg.what == 3) {
                        mState.loadInProgress = false;
                        paintView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadFromPts();
                    }
                }
            };

            new Thread(this).start();
        }
        @Override
        public void run() {
            // loadFromBitmap gets the handler whose message 2 or 3 finishes the load on the
            // handler's thread.
            paintView.loadFromBitmap(originalOutlineBitmap, handler);
            zoomView.enableDispatch();
            zoomView.setListener(new ZoomView.ZoomViewListener() {

                @Override
                public void onZoomStarted(float zoom, float pivotX, float pivotY) {
                }

                @Override
                public void onZooming(float zoom, float pivotX, float pivotY) {
                    Log.d("AAA", "zoom TouchEnabled = false");
                }

                @Override
                public void onZoomEnded(float zoom, float pivotX, float pivotY) {
                    Log.d("AAA", "zoom TouchEnabled = true");
                }

                @Override
                public void onZoomChanged(float zoom) {
                    // The 1.0001 threshold allows for float error around zoom 1, so a smooth zoom
                    // that ends at 0.99999 or 1.00001 still counts as done.
                    if (smoothZooming && zoom <= 1.0001) {
                        smoothZooming = false;
                    }
                    // Zooming in past 1 while in paint mode switches to fill mode by clicking
                    // the fill button, so brush strokes are only drawn at zoom 1.
                    if (!smoothZooming && zoom > 1.0001) {
                        if (paintView.getMode() == PaintView.MODE_STROKE) {
                            brush0.performClick();
                        }
                    }
                }

            });
        }

    }

    public static final int REQUEST_BUY_SUB = 1100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_BUY_SUB) {
            try {
                if (btnRemoveAds != null) {
                    btnRemoveAds.setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Writes in-progress work to the hidden preview folder: a preview PNG named after the asset,
     * the points file through saveToBitmap, and one serialized StickerValues per sticker in
     * highlight order, which is the format loadFromPts reads back. The constructor runs on the UI
     * thread and shows the saving overlay. onPostExecute hides it and either goes back through the
     * host or shows "Saved".
     */
    private class PreviewBitmapSaver extends AsyncTask<Void, Void, Void> {
        private String childFolder;
        private File file;
        private String filename;
        private File filesDir;
        private boolean returnBack = false;

        public PreviewBitmapSaver(File filesDir, String folder, boolean returnBack) {
            super();
            this.filesDir = filesDir;
            // The asset path is appended directly, so folder "Book" with asset "/cat.png" gives
            // /dcim/Book/.preview/cat.png under filesDir.
            childFolder = "/dcim/" + folder + "/.preview";
            this.returnBack = returnBack;
            savingDialog.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            filename = asset;
            file = new File(filesDir, childFolder + filename);
            File filePts = new File(filesDir, childFolder + filename.replace(".png", ".pts"));
            File fileStickers = new File(filesDir, childFolder + filename.replace(".png", ".stickers2"));
            Bitmap preview = paintView.saveToBitmap(filePts, null);
            // The selection is cleared first, so the overlay writes the preview with no sticker
            // selected.
            mImageView.setSelectedHighlightView(null);
            mImageView.saveToFile(preview, file);


            // The stream header is written even when there are no stickers. A later load then
            // reads no objects and ends at the end of the file.
            try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(fileStickers))) {
                for (int i = 0; i < mImageView.getHighlightCount(); i++) {

                    DrawableHighlightView stickerView = mImageView.getHighlightViewAt(i);
                    StickerValues value = new StickerValues();
                    value.stickerName = stickerView.stickerName;
                    value.bottom = stickerView.getCropRectF().bottom;
                    value.left = stickerView.getCropRectF().left;
                    value.top = stickerView.getCropRectF().top;
                    value.right = stickerView.getCropRectF().right;
                    float[] matrixArray = new float[9];
                    stickerView.getRotationMatrix().getValues(matrixArray);
                    value.matrixValues = matrixArray;
                    value.rotation= stickerView.getRotation();
                    output.writeObject(value);
                }
                output.flush();
            } catch (IOException ex) {
                ex.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (returnBack) {
                if (onReplaceFragment != null) {
                    onReplaceFragment.onBack();
                }
            } else {
                Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
            }
            if (savingDialog != null) {
                savingDialog.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Exports a file to the shared gallery through MediaStore. It inserts a PNG record under
     * DCIM/photoFolder, named with a date stamp plus the source's extension, and streams the file
     * into it. If any step fails, the record is deleted before the exception is rethrown. Only the
     * Q-and-up branch of BitmapAndPreviewSaver calls it, since RELATIVE_PATH exists from API 29.
     */
    private Uri copyBitmap(Context context, String path) throws IOException {
        Uri newImageUri = null;
        String relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);
        // Takes the text after the last dot as the extension, so "/x/img.png" gives "png".
        String fileName = path.substring(path.lastIndexOf(".") + 1);
        String name = Utils.getDateFileName() + "." + fileName;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_PNG);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        final ContentResolver resolver = context.getContentResolver();
        OutputStream stream = null;

        try {
            final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            newImageUri = uri;
            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");

            stream = resolver.openOutputStream(uri);

            if (stream == null)
                throw new IOException("Failed to get output stream.");

            Utils.copy(new File(path), stream);

        } catch (IOException e) {
            if (newImageUri != null) {
                resolver.delete(newImageUri, null, null);
            }

            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return newImageUri;
    }
    /**
     * The full save. It copies the asset into a user_templates folder, writes the finished picture
     * to a new file named by Utils, then rewrites the preview, points and stickers the same way
     * PreviewBitmapSaver does. onPostExecute publishes the picture to the gallery and shares it
     * when needShare is set.
     */
    private class BitmapAndPreviewSaver extends AsyncTask<Void, Void, Void> {
        private String fileName;
        private String assetName;
        private String appFolder;
        private String childFolder;
        private File filesDir;
        private Uri newImageUri;

        public boolean needShare;

        public BitmapAndPreviewSaver(boolean needShare, File filesDir, String folder) {
            super();
            this.needShare = needShare;
            this.filesDir = filesDir;
            this.appFolder = folder;
            childFolder = "/dcim/" + folder + "/.preview";

            savingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Replaces "/.user_templates/" with "/user_templates/" and copies the outline
                // there, creating both parent folders first. A copy failure is only logged, and
                // the save goes on.
                File asset = new File(PaintActivity.this.asset);
                File assetUser = new File(PaintActivity.this.asset.replace("/.user_templates/", "/user_templates/"));
                asset.getParentFile().mkdirs();
                assetUser.getParentFile().mkdirs();
                Utils.copyFile(asset, assetUser);

            } catch (IOException e){
                e.printStackTrace();
            }
            String fileName = newImageFileName();
            this.fileName = fileName;
            File newFile = new File(fileName);
            if (paintView == null) {
                return null;
            }
            // The no-argument call gives the picture saved to the gallery file. The later call
            // with the points file writes the points and gives the preview bitmap.
            Bitmap bmp = paintView.saveToBitmap();
            mImageView.setSelectedHighlightView(null);
            if (mImageView == null) {
                return null;
            }
            mImageView.saveToFile(bmp, newFile);
            assetName = asset;
            File file = new File(filesDir, childFolder + assetName);
            File filePts = new File(filesDir, childFolder + assetName.replace(".png", ".pts"));
            File fileStickers = new File(filesDir, childFolder + assetName.replace(".png", ".stickers2"));
            Log.d("AAA", "pts paint activity file " + file.getPath() + " exist = " + file.exists());
            if (paintView == null) {
                return null;
            }
            Bitmap preview = paintView.saveToBitmap(filePts, null);
            mImageView.setSelectedHighlightView(null);
            if (mImageView == null) {
                return null;
            }
            mImageView.saveToFile(preview, file);

            try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(fileStickers))) {
                for (int i = 0; i < mImageView.getHighlightCount(); i++) {

                    DrawableHighlightView stickerView = mImageView.getHighlightViewAt(i);
                    StickerValues value = new StickerValues();
                    value.stickerName = stickerView.stickerName;
                    value.bottom = stickerView.getCropRectF().bottom;
                    value.left = stickerView.getCropRectF().left;
                    value.top = stickerView.getCropRectF().top;
                    value.right = stickerView.getCropRectF().right;
                    float[] matrixArray = new float[9];
                    stickerView.getRotationMatrix().getValues(matrixArray);
                    value.matrixValues = matrixArray;
                    value.rotation= stickerView.getRotation();
                    output.writeObject(value);
                }
                output.flush();
            } catch (IOException ex) {
                ex.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            String message = "Saved";
            // On API 29 and up, the picture is copied into MediaStore and newImageUri is set, and
            // a failure turns the toast into "Not saved". Below Q, only a media scan of the file
            // URI runs, so newImageUri stays null and no share follows even when needShare is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    newImageUri = copyBitmap(getActivity(), fileName);
                    getActivity().sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    message = "Not saved";
                }
            } else {
                Uri contentUri = Uri.fromFile(new File(fileName));
                getActivity().sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
            }
            if (newImageUri != null && needShare) {
                share(newImageUri);
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            if (savingDialog != null) {
                savingDialog.setVisibility(View.INVISIBLE);
            }

        }


        private String newImageFileName() {
            return Utils.getFullFileName(getActivity(), getString(R.string.photoFolder), "png");
        }


    }
    /**
     * Sends the image through ACTION_SEND as a PNG stream, grants read access to the URI, and adds
     * a text line with a store link built from the package name. A null URI sends nothing.
     */
    private void share(Uri uri) {

        if (uri != null) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            shareIntent.setType(MIME_PNG);
            shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
            shareIntent.putExtra( Intent.EXTRA_TEXT, "Look over here! https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            startActivity( shareIntent );
        }

    }

    @Override
    public boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object activity) {
        if (source == this) {
            return true;
        }
        return false;
    }

    @Override
    public void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object activity) {

    }

    @Override
    public void onFill(float x, float y, int color) {
        checkUndoRedo();
        if (getResources().getBoolean(R.bool.useKonfetti)) {

            Drawable drw = starDrawable;
            float orig_y = y + topMenu.getHeight();
            float[] hsl = new float[3];
            ColorUtils.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsl);
            float[] hsl_colors = new float[3];
            hsl_colors[0] = hsl[0];
            hsl_colors[1] = hsl[1];
            hsl_colors[2] = hsl[2];

            int[] colors = new int[10];

            float diff = 0.05f;

            float hsl_color = hsl[2];
            // Steps lightness by +0.05 from the fill colour's own. When a step reaches 1,
            // lightness drops back to the base and the step turns negative, so later shades get
            // darker. For example, base 0.2 gives 0.25, 0.30 and so on up to 0.70, with hue and
            // saturation unchanged.
            for (int i=0; i<10;i++) {
                hsl_color = hsl_color + diff;
                if (hsl_color >= 1f) {
                    hsl_color = hsl[2];
                    diff = -diff;
                }
                hsl_colors[2] = hsl_color;
                colors[i] = ColorUtils.HSLToColor(hsl_colors);
            }

            int count = ++konfettiCount;
            if ( count % 3 == 0) {
                drw = starDrawable;
            } else if (count % 3 == 1) {
                drw = circleDrawable;
            } else if (count % 3 == 2) {
                drw = heartDrawable;
            }
            // Streams 150 particles per second for 250 ms from a 100-pixel square centred on (x,
            // orig_y), in every direction. Each particle lives 50 ms and fades out, at size 12
            // with mass 5.
            mKonfettiView.build()
                    .addColors(colors[0], colors[1], colors[2], colors[3], colors[4], colors[5], colors[6], colors[7], colors[8], colors[9])
                    .setDirection(0.0, 359.0)
                    .setSpeed(0.7f, 1f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(50L)
                    .addShapes(new VectorShape(drw))
                    .addSizes(new Size(12, 5f))
                    .setPosition(x-50f, x + 50f, orig_y - 50f, orig_y + 50f)
                    .streamFor(150, 250L);
        }
    }

}
