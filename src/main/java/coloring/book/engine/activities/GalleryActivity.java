/*
 * Shows the coloring pictures bundled under the "sd" assets folder as a horizontally snapping
 * pager of six-tile pages, followed by promo, rate-us and share tiles from "sd/promo".
 * formImageUrls builds the tile URL lists and the page dots, and the adapter maps an effectively
 * endless item position onto a real page by modulo. The current position is kept in the "gallery"
 * preferences, but only after loadCurrPosition has run once. The host activity must implement
 * OnReplaceFragment, which receives back, music, buy-dialog and open-picture requests. A sound
 * button toggles the sound and music preferences, and a remove-ads button hides itself once ads no
 * longer apply.
 */
package coloring.book.engine.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import coloring.book.engine.RecyclerViewPageChangeListenerHelper;
import coloring.book.engine.SquareImageView;
import coloring.book.engine.util.SettingsHelper;
import coloring.book.engine.util.TypefaceManager;

import com.jalsanex.kids.coloring.book.ColoringBookApp;
import com.jalsanex.kids.coloring.book.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.smsbackupandroid.lib.MarketingHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryActivity extends Fragment {

    private final class Dialogs {
        /**
         * Dialog id handed to the activity's showDialog when rate() decides to ask for a rating.
         */
        private static final int RATE = 1;
    }

    /**
     * Preference key under which isItemPurchased looks up the remove-ads purchase flag.
     */
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";

    /**
     * Static and shared by all instances; rate() returns at once while it is null.
     */
    private static MarketingHelper marketingHelper;

    private RecyclerView picturesPager;

    /**
     * Tiles per page; it must match the six image views that MyViewHolder binds.
     */
    private int picturesOnPageCount = 6;

    private DisplayImageOptions optionsPictures;

    private ImageView btnSound;

    private OnReplaceFragment onReplaceFragment;

    private View btnRemoveAds, btnBack;

    /**
     * Stays false until loadCurrPosition has read the stored index, so page events fired before
     * that cannot overwrite the saved position.
     */
    private boolean isIndexLoaded = false;

    private ImageLoader imageLoader;

    /**
     * Request code checked in onActivityResult; when a result arrives with it, the remove-ads
     * button is hidden.
     */
    public static final int REQUEST_BUY_SUB = 1100;

    private Typeface myTypeface;

    private ViewGroup categoryCircles;

    private PicturesPagerAdapter picturesPagerAdapter;

    /**
     * Snaps the horizontal list so that one adapter item, which is one full page, settles in view.
     */
    private SnapHelper snapHelper = new PagerSnapHelper();

    /**
     * Display URL per tile: a preview file in app storage when one exists, otherwise the asset;
     * promo tiles are appended after all pictures.
     */
    public List<String> imagePicturesUrls;

    /**
     * Asset URL per picture only, index-aligned with the picture part of imagePicturesUrls; it
     * gets no promo entries, so it is shorter.
     */
    public List<String> assetsPicturesUrls;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d("Lifecycle","OnAttach");

        try {
            // The cast fails fast when the host activity does not implement OnReplaceFragment,
            // because every navigation and music request goes through it.
            onReplaceFragment = (OnReplaceFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReplaceFragment");
        }

        // Builds the URL lists as early as possible; categoryCircles is still null on a first
        // attach, so no dots are created here.
        formImageUrls();

        // The adapter exists only when the view was created earlier, as on a re-attach, and then
        // it must rebind to the rebuilt lists.
        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Lifecycle","OnCreateView");
        View view = inflater.inflate(R.layout.activity_gallery, container,false);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReplaceFragment != null) {
                    onReplaceFragment.onBack();
                }
            }
        });

        imageLoader = ImageLoader.getInstance();

        categoryCircles = view.findViewById(R.id.categoryCircles);

        myTypeface = TypefaceManager.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Black.ttf");

        picturesPagerAdapter = new PicturesPagerAdapter(getActivity());
        picturesPager = view.findViewById(R.id.picturesPager);
        // Horizontal, non-reversed layout; together with the snap helper, each item fills the
        // pager as one page.
        picturesPager.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(picturesPager);
        picturesPager.setAdapter(picturesPagerAdapter);

        RecyclerViewPageChangeListenerHelper.OnPageChangeListener pageChangeListener = new RecyclerViewPageChangeListenerHelper.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Saves first and then recolors the dots, so the stored index always follows the
                // page the user settled on.
                saveCurrPosition(position);
                pageSelected(position);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        };

        // The helper is given the same snap helper so that it can report which page snapped into
        // place.
        RecyclerViewPageChangeListenerHelper listenerHelper = new RecyclerViewPageChangeListenerHelper(snapHelper, pageChangeListener);
        picturesPager.setOnScrollListener(listenerHelper);

        // Must run before loadCurrPosition below, which divides by the page count derived from
        // imagePicturesUrls; categoryCircles is now set, so the dots get created.
        formImageUrls();

        final BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, which keeps small tile thumbnails cheap in
        // memory.
        o.inSampleSize = 4;

        // RGB_565 drops alpha and halves pixel memory; resetViewBeforeLoading clears a recycled
        // tile so it does not show its previous picture while loading.
        optionsPictures = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .decodingOptions(o)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_load)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // Restores the stored page, or the default middle position on first run; this also sets
        // isIndexLoaded.
        goToPage(loadCurrPosition());

        btnSound = view.findViewById(R.id.btnSound);
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags default to true when unset, so the first tap turns sound and music
                // off.
                boolean isSoundOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sounds.boolean", true);
                boolean isMusicOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("music.boolean", true);

                // sound and music are toggled independently
                isSoundOn = !isSoundOn;
                isMusicOn = !isMusicOn;

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("sounds.boolean", isSoundOn).commit();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("music.boolean", isMusicOn).commit();

                if (onReplaceFragment != null) {
                    // Music playback follows the new music flag, while the button icon follows
                    // only the sound flag in updateSoundButton.
                    if (isMusicOn) {
                        onReplaceFragment.onResumeMusic();
                    } else {
                        onReplaceFragment.onPauseMusic();
                    }
                }

                updateSoundButton();

            }
        });
        updateSoundButton();

        btnRemoveAds = view.findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks on tap because a purchase may have finished since the view was built;
                // the buy dialog is requested only while ads still apply.
                if (isAdsHidden()) {
                    btnRemoveAds.setVisibility(View.INVISIBLE);
                } else {
                    if (onReplaceFragment != null) {
                        onReplaceFragment.onShowBuyDialog();
                    }
                }
            }
        });
        if (isAdsHidden()) {
            btnRemoveAds.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Picks the volume or muted icon from the "sounds.boolean" preference, which defaults to on.
     */
    private void updateSoundButton() {
        boolean isSoundOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sounds.boolean", true);
        if (isSoundOn) {
            btnSound.setImageResource(R.drawable.btn_volume);
        } else {
            btnSound.setImageResource(R.drawable.btn_volume_mute);
        }
    }


    /**
     * Ignored until loadCurrPosition has run once, so the restored index is not replaced by
     * positions reported during setup.
     */
    private void saveCurrPosition(int position) {
        if (isIndexLoaded) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("gallery", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("curr_index", position);
            editor.commit();
        }
    }

    private int loadCurrPosition() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("gallery", Context.MODE_PRIVATE);
        // default position: near the middle of the endless pager, aligned to the first page
        int zero = Integer.MAX_VALUE / 2;

        while (true) {
            if (zero % ((imagePicturesUrls.size() / picturesOnPageCount)) == 0) {
                break;
            }
            zero++;
        }

        // A stored index wins over the computed default.
        int value = sharedPref.getInt("curr_index", zero);
        isIndexLoaded = true;
        return value;
    }

    private void pageSelected(int position) {
        // Maps the endless position onto a dot index; with 4 pages, position 1073741826 gives 2,
        // lighting the third dot.
        int pos = position % ((imagePicturesUrls.size() / picturesOnPageCount));

        // Turns every dot off except the one for the current page; with no dots yet, nothing
        // happens.
        if (categoryCircles.getChildCount() != 0) {
            for (int i = 0; i < categoryCircles.getChildCount(); i++) {
                if (i != pos) {
                    categoryCircles.getChildAt(i).setBackgroundResource(R.drawable.circle_select_off);
                } else {
                    categoryCircles.getChildAt(i).setBackgroundResource(R.drawable.circle_select_on);
                }
            }
        }
    }

    /**
     * Stores the page, jumps to it without animation and recolors the dots, then rebinds so the
     * visible page shows the current lists.
     */
    public void goToPage(int page) {
        saveCurrPosition(page);

        picturesPager.getLayoutManager().scrollToPosition(page);
        pageSelected(page);

        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports retention on each start, then lets rate() decide whether to ask for a rating.
        MarketingHelper.reportRetantion(getActivity(), null);
        rate();
    }

    @Override
    public void onResume() {
        updateSoundButton();

        ((ColoringBookApp) getActivity().getApplication()).setOnPurchaseUpdated(new ColoringBookApp.OnPurchaseUpdated() {
            @Override
            public void update() {
                if (btnRemoveAds != null) {
                    if (isAdsHidden()) {
                        btnRemoveAds.setVisibility(View.INVISIBLE);
                    } else {
                        btnRemoveAds.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ((ColoringBookApp) getActivity().getApplication()).runOnResume();

        super.onResume();
    }

    /**
     * Ads are hidden when the build's show_ads flag is false, when the package name contains
     * "full", or when the remove-ads purchase flag is stored as true.
     */
    public boolean isAdsHidden() {
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }

        return isFullVersion() || isItemPurchased(getActivity(), REMOVE_ADS_PUCHASE_ID);
    }

    private boolean isFullVersion() {
        return getActivity().getPackageName().contains("full");
    }

    public static boolean isItemPurchased(Context context, String skuId) {
        return SettingsHelper.getBoolean(context, skuId, false);
    }

    /**
     * Any Throwable from the marketing helper or the dialog is only printed, so the start of the
     * fragment is never interrupted.
     */
    private void rate() {
        try {
            if (marketingHelper == null) {
                return;
            }
            marketingHelper.updateRateCondition();
            // Asks the helper with a threshold of 10 whether the rating prompt should appear now.
            if (marketingHelper.showRate(10)) {
                getActivity().showDialog(Dialogs.RATE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the lists, rebinds and returns to the stored page; the dot count is not rebuilt
     * once dots exist.
     */
    public void updateGallery() {
        formImageUrls();

        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }

        goToPage(loadCurrPosition());
    }

    private void formImageUrls() {
        try {
            if (imageLoader != null) {
                // Clears both image caches so that previews re-saved under the same path are
                // decoded again instead of served stale.
                imageLoader.clearMemoryCache();
                imageLoader.clearDiscCache();
            }

            imagePicturesUrls = new ArrayList<>();
            assetsPicturesUrls = new ArrayList<>();

            String[] files = getActivity().getAssets().list("sd");

            for (int i = 0; i < files.length; i++) {
                String fileName = files[i];
                // Only the pictures of sd itself: some asset listings (Robolectric's) also name
                // the files of its subfolders, as "promo/1_rateus.png".
                if (fileName.endsWith(".png") && !fileName.contains("/")) {
                    // A preview is used when a file with the same name exists under
                    // files/dcim/<photoFolder>/.previewsd/; otherwise the tile shows the asset
                    // itself.
                    File file = new File(getActivity().getFilesDir(), "/dcim/" + getString(R.string.photoFolder) + "/.previewsd/" + fileName);
                    if (file.exists()) {
                        imagePicturesUrls.add("file://" + file.getPath());
                    } else {
                        imagePicturesUrls.add("assets://sd/" + fileName);
                    }
                    // The asset URL is added for every picture, whether or not a preview exists,
                    // so both lists share indices for pictures.
                    assetsPicturesUrls.add("assets://sd/" + fileName);
                }
            }

            files = getActivity().getAssets().list("sd/promo");
            List<String> promoFiles = new ArrayList<>();

            for (int i = 0; i < files.length; i++) {
                promoFiles.add(files[i]);
            }

            // Sorts by the number before the first underscore, so "2_x.png" comes before
            // "10_y.png"; every promo name must start with digits and an underscore, or parseInt
            // throws a NumberFormatException that the IOException catch below does not handle.
            Collections.sort(promoFiles, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int first = Integer.parseInt(o1.split("_")[0]);
                    int second = Integer.parseInt(o2.split("_")[0]);

                    // Plain subtraction is enough here because the prefixes are small non-negative
                    // numbers.
                    return first - second;
                }
            });

            for (int i = 0; i < promoFiles.size(); i++) {
                imagePicturesUrls.add("assets://sd/promo/" + promoFiles.get(i));
            }

            // Dots are added only while the container is empty, one per full page of six entries;
            // with 26 entries there are 4 dots.
            if (categoryCircles != null && categoryCircles.getChildCount() == 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;

                for (int i = 0; i < imagePicturesUrls.size() / picturesOnPageCount; i++) {
                    ImageView circle = new ImageView(getActivity());
                    circle.setLayoutParams(params);
                    circle.setBackgroundResource(R.drawable.circle_select_off);
                    categoryCircles.addView(circle);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rebinding runs even after an IOException, so the pager shows whatever the lists hold.
        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the painting screen through the host with the "paint" tag and an asset-relative path
     * such as "sd/3.png".
     */
    private void startNextActivity(String filename) {
        if (onReplaceFragment != null) {
            onReplaceFragment.onReplace("paint", filename);
        }
    }

    /**
     * Binds each endless adapter position to one page of six tiles and chooses the tile behavior
     * from the text of its URL.
     */
    class PicturesPagerAdapter extends RecyclerView.Adapter<PicturesPagerAdapter.MyViewHolder>{

        private LayoutInflater inflater;

        /**
         * Collects the six views of every holder ever created, so touch handlers can clear the
         * pressed state on every tile but the one touched.
         */
        private ArrayList<SquareImageView> images = new ArrayList<>();

        public PicturesPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.gallery_pictures, parent, false);
            return new MyViewHolder(view);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * Indexed by slot within the page; slot h shows entry 6 * page + h.
             */
            final SquareImageView[] squareImageViews = new SquareImageView[6];
            ViewGroup promoTitle;
            TextView tvPromoTitle1;
            TextView tvPromoTitle2;
            final View btnLeft;
            final View btnRight;

            public MyViewHolder(View view){
                super(view);

                squareImageViews[0] = view.findViewById(R.id.squareImageView1);
                squareImageViews[1] = view.findViewById(R.id.squareImageView2);
                squareImageViews[2] = view.findViewById(R.id.squareImageView3);
                squareImageViews[3] = view.findViewById(R.id.squareImageView4);
                squareImageViews[4] = view.findViewById(R.id.squareImageView5);
                squareImageViews[5] = view.findViewById(R.id.squareImageView6);

                images.add(squareImageViews[0]);
                images.add(squareImageViews[1]);
                images.add(squareImageViews[2]);
                images.add(squareImageViews[3]);
                images.add(squareImageViews[4]);
                images.add(squareImageViews[5]);

                promoTitle = view.findViewById(R.id.promoTitle);
                tvPromoTitle1 = view.findViewById(R.id.ivPromoTitle1);
                tvPromoTitle2 = view.findViewById(R.id.ivPromoTitle2);
                btnLeft = view.findViewById(R.id.btnLeft);
                btnRight = view.findViewById(R.id.btnRight);
            }
        }

        /**
         * Blanks a tile whose URL begins with "null", removing its image and both click handlers.
         */
        private void actionForNullPicture(SquareImageView squareImageView) {
            squareImageView.setBackgroundColor(Color.TRANSPARENT);
            squareImageView.setImageDrawable(null);
            squareImageView.setOnClickListener(null);
            squareImageView.setOnLongClickListener(null);
        }

        /**
         * Shows a promo tile whose tap opens the store page for the package named in its file
         * name.
         */
        private void actionForPromoApp(final SquareImageView squareImageView, final String url) {
            squareImageView.setBackgroundColor(Color.TRANSPARENT);
            imageLoader.displayImage(url, squareImageView, optionsPictures, null);
            // Marks the touched tile on down and clears it on up while clearing every other tile;
            // returning false lets the click listener still fire. Other tiles pass 0 here and
            // pictures pass 1.
            squareImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((SquareImageView) v).setSelected(0, true);
                    }

                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i) != v) {
                            images.get(i).setSelected(0, false);
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((SquareImageView) v).setSelected(0, false);
                    }

                    return false;
                }
            });
            squareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = url.split("_")[1].replace(".png", "");
                    String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        /**
         * Shows the rate-us tile; a tap stores "rated" as true and then opens the rate URL prefix
         * joined with this app's package name.
         */
        private void actionForRateUs(final SquareImageView squareImageView, final String url) {
            squareImageView.setBackgroundColor(Color.TRANSPARENT);
            imageLoader.displayImage(url, squareImageView, optionsPictures, null);
            squareImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((SquareImageView) v).setSelected(0, true);
                    }

                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i) != v) {
                            images.get(i).setSelected(0, false);
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((SquareImageView) v).setSelected(0, false);
                    }

                    return false;
                }
            });
            squareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsHelper.setBoolean(getActivity(), "rated", true);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getActivity().getString(R.string.rateUrlPrefix) + getActivity().getPackageName()));
                    getActivity().startActivity(intent);
                }
            });
        }

        /**
         * Shows the share tile; a tap opens a chooser for a plain-text recommendation with the app
         * name as subject.
         */
        private void actionForShare(final SquareImageView squareImageView, final String url) {
            squareImageView.setBackgroundColor(Color.TRANSPARENT);
            imageLoader.displayImage(url, squareImageView, optionsPictures, null);
            squareImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((SquareImageView) v).setSelected(0, true);
                    }

                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i) != v) {
                            images.get(i).setSelected(0, false);
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((SquareImageView) v).setSelected(0, false);
                    }

                    return false;
                }
            });
            squareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any failure while building or starting the chooser is swallowed, so the tap
                    // simply does nothing.
                    if (url.contains("share")) {
                        try {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            String shareBody = "\nLet me recommend you this application\n\nhttps://play.google.com/store/apps/details?id=com.jalsanex.kids.coloring.book\n\n";
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent, "choose one"));
                        } catch (Exception e) {
                        }
                    }

                }
            });
        }

        /**
         * Picture tiles get a white background and load the preview-or-asset URL for their index.
         */
        private void actionForPicture(final SquareImageView squareImageView, final String url, final int index) {
            squareImageView.setBackgroundColor(Color.WHITE);
            imageLoader.displayImage(imagePicturesUrls.get(index), squareImageView, optionsPictures, null);
            squareImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((SquareImageView) v).setSelected(1, true);
                    }

                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i) != v) {
                            images.get(i).setSelected(1, false);
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((SquareImageView) v).setSelected(1, false);
                    }

                    return false;
                }
            });
            squareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imagePicturesUrls.size() > index) {
                        startNextActivity(assetsPicturesUrls.get(index).replace("assets://", ""));
                    }
                }
            });

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Every position wraps onto one of count pages; with 4 pages, position 1073741827
            // becomes page 3.
            int count = (imagePicturesUrls.size() / picturesOnPageCount);
            int pageNumber = position % count;

            // Only the last page, which holds the promo tiles when they fill whole pages, shows
            // the promo title in bold.
            if (pageNumber == count - 1) {
                holder.tvPromoTitle1.setTypeface(myTypeface, Typeface.BOLD);
                holder.tvPromoTitle2.setTypeface(myTypeface, Typeface.BOLD);
                holder.promoTitle.setVisibility(View.VISIBLE);
            } else {
                holder.promoTitle.setVisibility(View.INVISIBLE);
            }

            for (int h = 0; h < picturesOnPageCount; h++) {
                int index = picturesOnPageCount * pageNumber + h;

                if (imagePicturesUrls.size() > index) {
                    // The order of checks matters: rate-us and share files also sit in the promo
                    // folder, so they must match before the general "promo" test.
                    if (imagePicturesUrls.get(index).startsWith("null")) {
                        actionForNullPicture(holder.squareImageViews[h]);
                    } else if (imagePicturesUrls.get(index).contains("rateus")) {
                        actionForRateUs(holder.squareImageViews[h], imagePicturesUrls.get(index));
                    } else if (imagePicturesUrls.get(index).contains("share")) {
                        actionForShare(holder.squareImageViews[h], imagePicturesUrls.get(index));
                    } else if (imagePicturesUrls.get(index).contains("promo")) {
                        actionForPromoApp(holder.squareImageViews[h], imagePicturesUrls.get(index));
                    } else {
                        actionForPicture(holder.squareImageViews[h], imagePicturesUrls.get(index), index);
                    }
                }
            }

            holder.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls one item left of the first visible position; with the snap helper,
                    // the item one to the left is the previous page.
                    picturesPager.smoothScrollToPosition(((LinearLayoutManager) picturesPager.getLayoutManager()).findFirstVisibleItemPosition() - 1);
                }
            });

            holder.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls one item right of the first visible position, the next page, which
                    // wraps around through the modulo above.
                    picturesPager.smoothScrollToPosition(((LinearLayoutManager) picturesPager.getLayoutManager()).findFirstVisibleItemPosition() + 1);
                }
            });
        }

        // effectively endless paging; pages wrap around via modulo in onBindViewHolder
        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a purchase flow started with REQUEST_BUY_SUB returns, the button is hidden
        // whatever the result code, and any error from that is ignored.
        if (requestCode == REQUEST_BUY_SUB) {
            try {
                if (btnRemoveAds != null) {
                    btnRemoveAds.setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {

            }
        }
    }
}
