/*
 * Hosts every screen of the coloring book as fragments in one container, plus a touch-effect game
 * layer, background music and Unity ads. onCreate wires the sound manager, image loader, ad SDK
 * and the first home fragment, and posts creation of the game engine to the game view. Fragments
 * call back through the OnReplaceFragment methods to navigate, play or pause music, request
 * interstitials and report that painting is ready, which starts the game once per opened paint
 * screen. Touches on the game view then draw short-lived sprites taken from a small reusable pool.
 * Every ad path first asks IsAdsHidden, so purchase, trial, package and resource flags suppress
 * all ads.
 */
package coloring.book.engine.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import obtevia.BalloonsSoundManager;
import obtevia.GameController;

import coloring.book.engine.util.PermissionUtils;
import coloring.book.engine.util.SettingsHelper;

import com.android.billingclient.api.ProductDetails;
import com.jalsanex.kids.coloring.book.ColoringBookApp;
import com.jalsanex.kids.coloring.book.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.smsbackupandroid.lib.MarketingHelper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.ArrayList;
import java.util.List;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class AllInOneActivity extends AppCompatActivity implements OnReplaceFragment,
    View.OnTouchListener, IUnityAdsInitializationListener{

    /**
     * Native entry points from the "processing" library loaded below; they fail with
     * UnsatisfiedLinkError if that library did not load.
     */
    public static native byte[] processing2(Context ctx, int[] srcPixels, long opId,
        long tools);

    public static native int[] processing1(Context ctx, int[] srcPixels, long opId,
        long tools);

    public static native float[] processing3(Context ctx, int viewWidth, int viewHeight, float halfWidth,
        float halfHeight,
        int bitmapWidth, int intrinsicWidth);

    /**
     * Permission request codes; onRequestPermissionsResult compares against them to tell a save
     * request from a share request.
     */
    public static int REQUEST_SAVE = 10;
    public static int REQUEST_SHARE = 20;
    static {
        // The Error is caught so the class still loads without the native library; only the native
        // calls then fail.
        try {
            System.loadLibrary("processing");
        }catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of touch sprites created per game start, which caps how many can be on screen at
     * once.
     */
    private static final int DUMMY_OBJECT_POOL_SIZE = 10;

    /**
     * Free touch sprites; onTouch takes from the front and each sprite puts itself back when the
     * engine removes it.
     */
    private List<DummyObject>mDummyObjectPool = new ArrayList<>();

    private GameController gameController;
    public GameEngine mGameEngine;
    private StandardGameView gameView;
    private boolean gameStarted = false;

    private BannerView banner;
    private View bannerView;

    private boolean stopped = false;

    private SoundManager mSoundManager;

    /**
     * Used for interstitials requested through displayInterstitialAd: the ad is shown as soon as
     * it loads, with the hidden-ads check repeated because a purchase may have happened during the
     * load.
     */
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            if (!IsAdsHidden()) {
                UnityAdsShowOptions options = new UnityAdsShowOptions();

                UnityAds.show(AllInOneActivity.this, placementId, options, showListener);
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        }
    };
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

        }

        @Override
        public void onUnityAdsShowStart(String placementId) {

        }

        @Override
        public void onUnityAdsShowClick(String placementId) {

        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

        }
    };

    /**
     * Factory for the sound manager, kept protected so a subclass can supply another one; onCreate
     * calls it before the engine is built so the engine receives it.
     */
    protected SoundManager createSoundManager() {
        return new BalloonsSoundManager(getApplicationContext());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The privacy metadata is committed before UnityAds.initialize below so the SDK sees it
        // from the start.
        MetaData metaData = new MetaData(this);
        metaData.set("privacy.mode", "app");
        metaData.commit();

        setContentView(R.layout.activity_allinone);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initImageLoader(getApplicationContext());

        mSoundManager = createSoundManager();

        gameView = this.findViewById(R.id.gameView);

        // Deferred with post so the engine is built on the UI thread after the view is attached,
        // not during onCreate; until then mGameEngine is null, which is why onDestroy checks it.
        gameView.post(new Runnable() {
            @Override
            public void run() {
                mGameEngine =
                    new GameEngine(AllInOneActivity.this, gameView, 4);
                mGameEngine.setSoundManager(mSoundManager);
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        HomeActivity homeFragment = new HomeActivity();
        ft.add(R.id.fragment_container, homeFragment, "home");
        // State loss is allowed so the commit does not throw if the activity state was already
        // saved.
        ft.commitAllowingStateLoss();

        UnityAds.initialize(this, getString(R.string.adUnityGameId),
            getResources().getBoolean(R.bool.test_unity_ads), this);

        // The banner is built and attached only when ads are not hidden; otherwise the banner
        // field stays null.
        if(!IsAdsHidden()) {
            banner = new BannerView(self(), "Banner_Android", new UnityBannerSize(320, 50));
            banner.setListener(bannerListener);

            RelativeLayout rl = findViewById(R.id.adViewContainer);
            loadBannerAd(banner, rl);
        }
    }

    /**
     * Sets up the shared image loader once per call; thread priority is NORM_PRIORITY - 2, that is
     * 5 - 2 = 3, and LIFO loading serves the most recently requested image first, with disk cache
     * files named by MD5.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .discCacheFileNameGenerator(new Md5FileNameGenerator())
            .writeDebugLogs()
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }


    @Override
    public void onResumeMusic() {
        if(mSoundManager != null) {
            mSoundManager.resumeBgMusic();
        }
    }

    @Override
    public void onPauseMusic() {
        if(mSoundManager != null) {
            mSoundManager.pauseBgMusic();
        }
    }

    @Override
    public void onBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Popping after the state has been saved would throw IllegalStateException, so the back
        // action is dropped in that case.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment =
            getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // On the paint screen the back key asks for confirmation instead of popping the fragment
        // directly.
        if (currentFragment instanceof PaintActivity) {
            ((PaintActivity) currentFragment).showConfirmGoBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onReplace(String name, String param) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // One listener at a time, else each navigation adds another gallery refresh.
        if (backStackListener != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                GalleryActivity fragment =
                    (GalleryActivity) fragmentManager.findFragmentByTag("gallery");
                if (fragment != null && fragment.isVisible()) {
                    fragment.updateGallery();
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);

        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (name.equals("home")) {
            ft.add(R.id.fragment_container, new HomeActivity(), "home");
        } else if (name.equals("gallery")) {
            ft.add(R.id.fragment_container, new GalleryActivity(), "gallery");
        } else if (name.equals("paint")) {
            // Reset so onPaintReady starts the game for this new paint screen.
            gameStarted = false;
            ft.add(R.id.fragment_container, PaintActivity.newInstance(param), "paint");
        } else if (name.equals("recreate_paint")) {
            // Drops the current paint entry before adding a fresh one with the new parameter;
            // gameStarted is left as is, so a recreated paint screen does not restart the game,
            // toast or interstitial.
            fragmentManager.popBackStack();
            ft.add(R.id.fragment_container, PaintActivity.newInstance(param), "paint");
        }

        // Any name, even one not matched above, still produces a back-stack entry.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onNeedShowInterstitial(String placementId) {
        if(!IsAdsHidden()) {
            displayInterstitialAd(placementId);
        }
    }

    @Override
    public void onPaintReady() {
        if(!gameStarted) {
            onNeedShowInterstitial("coloring");
            gameStarted = true;
            showCustomToast();
            prepareAndStartGame();
        }
    }

    @Override
    public void onShowBuyDialog() {
        // The purchase flow starts only when the application has at least one in-app product
        // loaded.
        if(((ColoringBookApp)getApplication()).productDetailsInAppList != null
            && ((ColoringBookApp)getApplication()).productDetailsInAppList.size()>0)
            ((ColoringBookApp)getApplication()).buyInApp(this);
    }

    /**
     * True between onResume and onPause, readable from other classes without an activity
     * reference.
     */
    public static boolean active;

    @Override
    public void onResume() {
        active = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Music resumes only if the "sounds.boolean" preference is on, defaulting to on; onPause
        // pauses it unconditionally.
        boolean isSound = preferences.getBoolean("sounds.boolean", true);
        if(isSound) {
            mSoundManager.resumeBgMusic();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        active = false;
        mSoundManager.pauseBgMusic();
        super.onPause();
    }

    /**
     * Removes any previous controller from the engine before adding a new one, so a second game
     * start does not leave two controllers running.
     */
    private void prepareAndStartGame() {
        if(gameController != null) {
            gameController.removeFromGameEngine(mGameEngine);
        }
        gameController = new GameController(mGameEngine);
        gameController.addToGameEngine(mGameEngine, 2);

        gameController.setOnStopGame(new GameController.OnStopGame() {
            @Override
            public void onStop() {
                // The stop callback is wrapped in runOnUiThread so the engine stop and the view
                // change happen on the UI thread whatever thread calls it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopped = true;
                        mGameEngine.stopGame();
                        gameView.setVisibility(View.GONE);
                    }
                });
            }
        });

        mGameEngine.startGame();

        gameView.setVisibility(View.VISIBLE);
        gameView.postInvalidate();

        // The pool is refilled from empty with fresh sprites bound to the current engine each time
        // a game starts.
        mDummyObjectPool.clear();

        for(int i=0; i < DUMMY_OBJECT_POOL_SIZE; ++i) {
            mDummyObjectPool.add(new DummyObject(mGameEngine));
        }

        findViewById(R.id.gameView).setOnTouchListener(this);
    }

    /**
     * Only loads the placement; the show happens later in loadListener once loading succeeds.
     */
    public void displayInterstitialAd(String type) {
        if(!IsAdsHidden()) {
            UnityAds.load(type, loadListener);
        }
    }

    /**
     * Touch feedback sprite that removes itself once its accumulated update time passes 200 ms and
     * then returns to the pool.
     */
    public class DummyObject extends Sprite {

        private long mTotalMilis;

        public DummyObject(GameEngine gameEngine) {
            super(gameEngine, R.drawable.touch_visual, BodyType.Circular);
        }

        @Override
        public void startGame(GameEngine gameEngine) {
        }

        @Override
        public void onUpdate(long elapsedMilis, GameEngine gameEngine) {
            // With updates every 16 ms, the total reaches 208 after 13 updates, which is the first
            // value above 200, so the sprite lives about 13 frames.
            mTotalMilis += elapsedMilis;

            if(mTotalMilis > 200) {
                gameEngine.removeGameObject(this);
            }
        }

        @Override
        public void onRemovedFromGameEngine() {
            super.onRemovedFromGameEngine();

            // Returning to the pool here, not in onTouch, keeps a sprite out of the pool for as
            // long as it is in the engine.
            AllInOneActivity.this.mDummyObjectPool.add(this);
        }

        /**
         * Uses the action index so a second finger going down places the sprite at that finger,
         * not at the first pointer.
         */
        public void init(MotionEvent event) {
            this.mX = event.getX(event.getActionIndex());
            this.mY = event.getY(event.getActionIndex());

            // Reset because pooled sprites are reused and would otherwise keep the old elapsed
            // time.
            mTotalMilis = 0;
        }
    }

    /**
     * Fades both views in from 0.1 to 1 over 800 ms, then the end listener swaps in the fade-out,
     * which waits 1500 ms (start offset 0 + 1500) and fades over 800 ms, about 3.1 s in total
     * before they are set invisible.
     */
    public void showCustomToast() {
        final View ivCongratulations = findViewById(R.id.ivCongratulations);
        final View ivShadow = findViewById(R.id.ivShadow);
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(800);
        animation.setFillAfter(true);
        fadeOut.setDuration(800);
        fadeOut.setFillAfter(true);
        // getStartOffset is 0 here since the fade-in has no offset set.
        fadeOut.setStartOffset(animation.getStartOffset() + 1500);
        // The views stay hidden but for the time the two animations run.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivCongratulations.setVisibility(View.INVISIBLE);
                ivShadow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivCongratulations.setAnimation(fadeOut);
                ivShadow.setAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The old animation is cleared first so a repeated call restarts the sequence instead of
        // continuing an earlier one.
        ivCongratulations.clearAnimation();
        ivCongratulations.setVisibility(View.VISIBLE);
        ivShadow.setVisibility(View.VISIBLE);
        ivCongratulations.setAnimation(animation);

        ivShadow.clearAnimation();
        ivShadow.setAnimation(animation);
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        if(!gameStarted) {
            return false;
        }

        if(event.getActionMasked() == MotionEvent.ACTION_DOWN ||
            event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if(!mDummyObjectPool.isEmpty()) {
                DummyObject dummyObject = mDummyObjectPool.remove(0);

                dummyObject.init(event);

                dummyObject.addToGameEngine(this.mGameEngine, 0);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onInitializationComplete() {
        IUnityAdsLoadListener tmpLoadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                SettingsHelper.setBoolean(self(), placementId, true);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

            }
        };

        SettingsHelper.setBoolean(self(), "back", false);
        SettingsHelper.setBoolean(self(), "save", false);
        SettingsHelper.setBoolean(self(), "share", false);

        UnityAds.load("back", tmpLoadListener);
        UnityAds.load("save", tmpLoadListener);
        UnityAds.load("share", tmpLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

    }

    @Override
    protected void onDestroy() {
        if(mGameEngine != null) {
            mGameEngine.stopGame();
        }

        super.onDestroy();
    }

    /**
     * Ads are hidden if the show_ads resource is false, the package name contains "full", the
     * trial period is active, or the "remove_ads" purchase flag is stored; for example a package
     * named "app.full" never shows ads.
     */
    public boolean IsAdsHidden(){
        if(!getResources().getBoolean(R.bool.show_ads)){
            return true;
        }
        return isFullVersion() || MarketingHelper.isTrialPeriod(this) ||
            isItemPurchased(this, "remove_ads");
    }

    /**
     * Purchases are read from a stored boolean keyed by the product name, defaulting to false when
     * nothing is stored.
     */
    public static boolean isItemPurchased(Context context, String name){
        return SettingsHelper.getBoolean(context, name, false);
    }

    /**
     * The banner is loaded before it is added to the container; the listener below only logs the
     * result.
     */
    public void loadBannerAd(BannerView bannerAdView, RelativeLayout layout){
        bannerAdView.load();
        layout.addView(bannerAdView);
    }

    private BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerLoaded(BannerView bannerView) {

            Log.v("UnityAdsBanner", "onBannerLoaded: "+ bannerView.getPlacementId());
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {

            Log.e("UnityAdsBanner", "Unity Ads failed to load banner for " + bannerView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);

        }

        @Override
        public void onBannerClick(BannerView bannerView) {
            Log.v("UnityAdsBanner", "onBannerClick: "+ bannerView.getPlacementId());
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            Log.v("UnityAdsBanner", "onBannerLeftApplication: "+ bannerView.getPlacementId());
        }
    };

    /**
     * Gives anonymous listeners the activity as a Context, where this would refer to the listener
     * itself.
     */
    public Activity self(){
        return this;
    }

    private boolean isFullVersion() {
        return getPackageName().contains("full");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // Each helper call receives whether this result belongs to its request code, then an
        // action that re-runs save or share on the current paint fragment and an action that shows
        // a toast; the fragment is looked up at run time in case the screen changed while the
        // dialog was open.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_SAVE,
            grantResults,
            new Runnable() {
                @Override
                public void run() {
                    Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    if (currentFragment instanceof PaintActivity) {
                        ((PaintActivity) currentFragment).saveClick();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                }
            });

        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_SHARE,
            grantResults,
            new Runnable() {
                @Override
                public void run() {
                    Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    if (currentFragment instanceof PaintActivity) {
                        ((PaintActivity) currentFragment).shareClick();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                }
            });
    }
}
