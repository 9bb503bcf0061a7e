/*
 * Loads sticker images from files on external storage and places them on an overlay image view as
 * one movable, scalable highlight view. A grid click builds the file path, reserves a free
 * color-change file name in the same folder, and calls addSticker. That method reads the file into
 * memory, wraps it in a StickerDrawable and passes it to the drawable overload for placement. Only
 * one highlight view, hv, is tracked at a time: each new sticker removes the previous one,
 * changeSticker swaps its image in place, and addSavedSticker rebuilds it at a stored position and
 * rotation. Apply and delete callbacks on the view update the overlay and notify an optional
 * listener.
 */
package coloring.book.engine;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import coloring.book.engine.activities.AllInOneActivity;
import coloring.book.engine.sticker.DrawableHighlightView;
import coloring.book.engine.sticker.ImageViewDrawableOverlay;
import coloring.book.engine.util.AssetsUtils;

import com.aviary.android.feather.headless.utils.IOUtils;
import com.aviary.android.feather.library.graphics.drawable.FeatherDrawable;
import com.aviary.android.feather.library.graphics.drawable.StickerDrawable;
import com.aviary.android.feather.library.services.PluginService;
import com.aviary.android.feather.library.tracking.Tracker;
import com.aviary.android.feather.library.utils.MatrixUtils;
import com.jalsanex.kids.coloring.book.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class StickerService {

    protected Activity activity;
    /**
     * Overlay that holds and draws the highlight views; every placement, removal and redraw in
     * this class goes through it.
     */
    protected ImageViewDrawableOverlay mImageView;
    protected DrawableHighlightView.OnDeleteClickListener onDeleteClickListener;
    /**
     * The one highlight view this service manages; it is replaced on each add, changed in place by
     * changeSticker, and can be set from outside through setDrawableHighlightView.
     */
    protected DrawableHighlightView hv;
    /**
     * Held weakly so the cached Resources can be collected; getResourcesSticker resolves them
     * again when the reference is empty.
     */
    protected WeakReference<Resources> resources;
    protected WeakReference<ApplicationInfo> applicationInfo;
    protected String packageName;
    protected PackageManager packageManager;
    /**
     * Path of the most recently loaded sticker, passed to the highlight view and reset to an empty
     * string when the sticker is deleted.
     */
    protected String stickerName;
    protected int categoryCount = 0;
    protected List<String> stickerProductIds;
    private String buttonName;
    private OnStickerStateChange onStickerStateChange;
    /**
     * Set by generateColorChangeName to the first unused hidden color-change file path beside the
     * chosen sticker.
     */
    private String colorChangeFile = "";

    /**
     * The activity's layout must already contain R.id.image_overlay when this runs, otherwise
     * mImageView is null and later placement calls fail.
     */
    public StickerService(Activity activity) {
        this.activity = activity;
        mImageView = activity.findViewById(R.id.image_overlay);
        packageName = this.activity.getPackageName();
        packageManager = this.activity.getPackageManager();
    }

    public void setOnStickerStateChange(OnStickerStateChange onStickerStateChange) {
        this.onStickerStateChange = onStickerStateChange;
    }

    /**
     * The whole file is copied into a byte array first, so the source stream can be closed in
     * finally while the drawable decodes from memory. The rectf argument is not used for
     * placement, because the drawable overload computes its own rect from the view size.
     */
    protected void addSticker(String stickerName, final RectF rectf) {
        this.stickerName = stickerName;
        Log.d("Draw", stickerName);
        InputStream stickerStream = null;
        try {
            stickerStream = openStickerAssetStream(stickerName, PluginService.StickerType.Small);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open the file ends the call without adding anything; a null stream,
            // from missing resources or a missing file, is skipped by the check below.
            return;
        }

        if (stickerStream != null)
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                ByteArrayInputStream is = null;
                try {
                    AssetsUtils.copyFileWithoutSecurity(stickerStream, os);
                    byte[] arr = os.toByteArray();
                    is = new ByteArrayInputStream(arr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                StickerDrawable sDrawable = new StickerDrawable(activity.getResources(), is, stickerName, "custom sticker");
                sDrawable.setAntiAlias(true);
                sDrawable.setDropShadow(false);

                // Any NullPointerException raised while decoding, tracking or placing is
                // swallowed, so the call then ends with no sticker added.
                Tracker.recordTag(stickerName + ": Selected");
                addSticker(sDrawable, rectf);
            } catch (NullPointerException e) {
            } finally {
                IOUtils.closeSilently(stickerStream);
            }
    }

    /**
     * Replaces the image inside the current highlight view instead of creating a new one, so its
     * position, scale and rotation stay as they were; hv must already be set, otherwise the
     * NullPointerException is swallowed and nothing changes.
     */
    protected void changeSticker(String stickerName) {
        this.stickerName = stickerName;
        InputStream stickerStream = null;
        try {
            stickerStream = openStickerAssetStream(stickerName, PluginService.StickerType.Small);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (stickerStream != null)
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                ByteArrayInputStream is = null;
                try {
                    AssetsUtils.copyFileSecurity(stickerStream, os);
                    byte[] arr = os.toByteArray();
                    is = new ByteArrayInputStream(arr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                StickerDrawable sDrawable = new StickerDrawable(activity.getResources(), is, stickerName, "custom sticker");
                sDrawable.setAntiAlias(true);
                sDrawable.setDropShadow(false);
                Tracker.recordTag(stickerName + ": Selected");

                // The alpha is read before changeContent and written back after it, so the new
                // image shows with the same transparency as the old one.
                int alpha = hv.getAlpha();
                hv.changeContent(sDrawable);
                hv.setAlpha(alpha);
            } catch (NullPointerException e) {
            } finally {
                IOUtils.closeSilently(stickerStream);
            }
    }

    public DrawableHighlightView getHighlightView() {
        return hv;
    }

    /**
     * Any earlier highlight view is detached and removed first, so the overlay holds at most one
     * sticker from this service. The sticker must be a StickerDrawable because of the cast below.
     */
    protected void addSticker(final FeatherDrawable sticker, RectF rectF) {
        if (hv != null) {
            hv.setOnDeleteClickListener(null);
            mImageView.removeHighlightView(hv);
        }

        hv = new DrawableHighlightView(mImageView, R.style.AviaryGraphics_StickerHighlightView, sticker, true);
        hv.setOnDeleteClickListener(new DrawableHighlightView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                // The removal runs only while the overlay still reports at least one highlight
                // view, but the sticker name is cleared in every case.
                if (stickersOnScreen()) {
                    hv.setOnDeleteClickListener(null);
                    mImageView.removeHighlightView(hv);
                    mImageView.invalidate();
                }
                stickerName = "";
            }
        });

        hv.setOnFlipClickListener(new DrawableHighlightView.OnFlipClickListener() {
            @Override
            public void onFlipClick() {

            }
        });

        hv.setOnApplyClickListener(new DrawableHighlightView.OnApplyClickListener() {
            @Override
            public void onApplyClick() {
                // Applying deselects the sticker and turns off touch on the overlay, then notifies
                // the listener if one is set; postInvalidate schedules the redraw on the UI
                // thread.
                mImageView.setSelectedHighlightView(null);
                mImageView.setTouchEnabled(false);
                if (onStickerStateChange != null)
                    onStickerStateChange.OnApply();

                mImageView.postInvalidate();
            }
        });

        // The image matrix maps image coordinates to view coordinates; inverting a copy gives the
        // reverse mapping without changing the overlay's own matrix.
        final Matrix mImageMatrix = mImageView.getImageViewMatrix();
        Matrix centerMatrix = new Matrix(mImageMatrix);
        centerMatrix.invert(centerMatrix);

        StickerDrawable sDrawable = (StickerDrawable) sticker;
        // processing3 returns four values read as left, top, right, bottom in view coordinates;
        // the inverse matrix then maps them into image coordinates for setup.
        float[] stickerRect = AllInOneActivity.processing3(activity, mImageView.getWidth(), mImageView.getHeight(), sticker.getCurrentWidth() / 2f, sticker.getCurrentHeight() / 2f, sDrawable.getBitmapWidth(), sDrawable.getIntrinsicWidth());
        MatrixUtils.mapPoints(centerMatrix, stickerRect);

        rectF = new RectF(stickerRect[0], stickerRect[1], stickerRect[2], stickerRect[3]);

        // The view rectangle always starts at the origin and spans the overlay's current size in
        // pixels.
        Rect mImageRect = new Rect(0, 0, mImageView.getWidth(), mImageView.getHeight());

        hv.setup(activity, mImageMatrix, mImageRect, rectF, false);
        hv.setStickerName(stickerName);
        hv.setScaleEnabled(true);

        mImageView.addHighlightView(hv);
        // Unlike addSavedSticker, a newly added sticker is also selected, so its handles show and
        // it can be moved right away.
        mImageView.setSelectedHighlightView(hv);
    }

    /**
     * Restores a stored sticker: the given rectF is used as is instead of being recomputed, and
     * the stored rotation matrix and angle are applied after setup. The restored view is added but
     * not selected.
     */
    public void addSavedSticker(String stickerName, RectF rectF, Matrix mRotateMatrix, float rotate) {
        this.stickerName = stickerName;
        InputStream stickerStream = null;
        try {
            stickerStream = openStickerAssetStream(stickerName, PluginService.StickerType.Small);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (stickerStream != null)
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                ByteArrayInputStream is = null;
                try {
                    AssetsUtils.copyFileWithoutSecurity(stickerStream, os);
                    byte[] arr = os.toByteArray();
                    is = new ByteArrayInputStream(arr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                StickerDrawable sDrawable = new StickerDrawable(activity.getResources(), is, stickerName, "custom sticker");
                sDrawable.setAntiAlias(true);
                sDrawable.setDropShadow(false);

                Tracker.recordTag(stickerName + ": Selected");

                if (hv != null) {
                    hv.setOnDeleteClickListener(null);
                    mImageView.removeHighlightView(hv);
                }

                hv = new DrawableHighlightView(mImageView, R.style.AviaryGraphics_StickerHighlightView, sDrawable, true);
                hv.setOnDeleteClickListener(new DrawableHighlightView.OnDeleteClickListener() {
                    @Override
                    public void onDeleteClick() {
                        if (stickersOnScreen()) {
                            hv.setOnDeleteClickListener(null);
                            mImageView.removeHighlightView(hv);
                            mImageView.invalidate();
                        }
                        StickerService.this.stickerName = "";
                    }
                });

                hv.setOnFlipClickListener(new DrawableHighlightView.OnFlipClickListener() {
                    @Override
                    public void onFlipClick() {

                    }
                });

                hv.setOnApplyClickListener(new DrawableHighlightView.OnApplyClickListener() {
                    @Override
                    public void onApplyClick() {
                        mImageView.setSelectedHighlightView(null);
                        mImageView.setTouchEnabled(false);
                        if (onStickerStateChange != null)
                            onStickerStateChange.OnApply();

                        mImageView.postInvalidate();
                    }
                });

                final Matrix mImageMatrix = mImageView.getImageViewMatrix();
                Matrix centerMatrix = new Matrix(mImageMatrix);
                centerMatrix.invert(centerMatrix);

                Rect mImageRect = new Rect(0, 0, mImageView.getWidth(), mImageView.getHeight());

                hv.setup(activity, mImageMatrix, mImageRect, rectF, false);
                hv.setStickerName(StickerService.this.stickerName);
                // The rotation matrix is assigned after setup, so the stored rotation is the one
                // the view keeps.
                hv.mRotateMatrix = mRotateMatrix;
                hv.setScaleEnabled(true);
                hv.setRotation(rotate);

                mImageView.addHighlightView(hv);
            } catch (NullPointerException e) {
            } finally {
                IOUtils.closeSilently(stickerStream);
            }
    }

    public interface OnStickerStateChange {
        public void OnApply();
    }

    /**
     * Opens the sticker file at the given path; every sticker type reads the same path.
     */
    protected InputStream openStickerAssetStream(String filename, PluginService.StickerType type) throws IOException {
        String assetPath;

        // Every branch gives the file name itself, which is an absolute path built by the grid
        // click listener.
        if (type == PluginService.StickerType.Small) {
            assetPath = filename;
        } else if (type == PluginService.StickerType.Preview) {
            assetPath = filename;
        } else {
            assetPath = filename;
        }
        InputStream stream = null;
        try {
            stream = openAsset(assetPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (type == PluginService.StickerType.Large) {
                try {
                    stream = openAsset(assetPath);
                } catch (FileNotFoundException e2) {
                    stream = openAsset(assetPath);
                }
            }
        }
        return stream;
    }

    /**
     * The name is opened as a file on disk, not from the APK assets, and only once the package
     * Resources can be resolved; otherwise null is returned.
     */
    protected final InputStream openAsset(String assetName) throws IOException {
        if (getResourcesSticker() != null)
            return new FileInputStream(assetName);
        return null;
    }

    /**
     * Resolved through the package manager on first use and again whenever the weak reference has
     * been cleared; null if the application info or its resources cannot be found.
     */
    public final Resources getResourcesSticker() {
        if (null == resources || null == resources.get()) {

            final ApplicationInfo info = getApplicationInfoSticker();
            if (null == info) {
                return null;
            }

            Resources res;
            try {
                res = packageManager.getResourcesForApplication(info);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            resources = new WeakReference<>(res);
        }
        return resources.get();
    }

    /**
     * Looks up this app's own package with no flags and caches it weakly; a failed lookup is
     * printed and gives null.
     */
    public final ApplicationInfo getApplicationInfoSticker() {
        if (null == applicationInfo || null == applicationInfo.get()) {
            try {
                applicationInfo = new WeakReference<>(packageManager.getApplicationInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        return applicationInfo.get();
    }

    /**
     * Each grid button's tag holds a path relative to the "assets" folder under the app's external
     * files directory. A null view falls back to a fixed default sticker in the same folder.
     */
    public final View.OnClickListener onGridItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                String fl = (String) v.getTag();
                buttonName = activity.getExternalFilesDir(null) + "/assets/" + fl;
            } else {
                buttonName = activity.getExternalFilesDir(null) + "/assets/" + "sd/stickers/" + "1_dresses" + "/" + "1.png";
            }
            // The color-change name is reserved before the sticker loads, and it is chosen from
            // the folder of the file just picked.
            generateColorChangeName(buttonName);
            addSticker(buttonName, null);
        }
    };

    /**
     * Only the reference changes; the earlier view stays on the overlay until something removes
     * it.
     */
    public void setDrawableHighlightView(DrawableHighlightView hv) {
        this.hv = hv;
    }

    // Generate sticker color name
    private void generateColorChangeName(String buttonName) {
        // Counts up from 0 until a name is free. For example, if .colorchange0.png and
        // .colorchange1.png exist, the loop tries 0, then 1, then 2, and stores the path ending in
        // .colorchange2.png.
        File f = new File(buttonName);
        String parentPath = f.getParent();
        String fname = parentPath + "/.colorchange" + "0" + ".png";
        int i = 1;
        while (true) {
            File fc = new File(fname);
            if (fc.exists()) {
                fname = parentPath + "/.colorchange" + i + ".png";
                i++;
                continue;
            } else {
                colorChangeFile = fname;
                break;
            }
        }
    }

    private boolean alreadyShowed = false;

    /**
     * True while the overlay holds any highlight view, whether or not it came from this service.
     */
    protected boolean stickersOnScreen() {
        return mImageView.getHighlightCount() > 0;
    }

    public String getName() {
        return "Sticker";
    }

}
