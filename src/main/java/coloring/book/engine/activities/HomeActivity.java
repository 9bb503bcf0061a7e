/*
 * A home-screen Fragment whose buttons mostly hand work to its host activity through
 * OnReplaceFragment, which onAttach requires. onCreateView inflates the layout and fills the
 * more-apps panel with clickable link images. It also wires buttons for rating, privacy policy,
 * play, a sound toggle and remove-ads. Sound state lives in default shared preferences under
 * "sounds.boolean" and "music.boolean". The remove-ads button is hidden whenever isAdsHidden
 * holds, and a purchase callback registered on each resume keeps it in sync.
 */
package coloring.book.engine.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import coloring.book.engine.util.PermissionUtils;
import coloring.book.engine.util.SettingsHelper;

import com.jalsanex.kids.coloring.book.ColoringBookApp;
import com.jalsanex.kids.coloring.book.R;
import com.smsbackupandroid.lib.MarketingHelper;

public class HomeActivity extends Fragment {
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	
    private View btnRemoveAds;
    private ImageView btnSound;
    private ImageButton btnPrivacyPolicy;


    private static MarketingHelper marketingHelper;

	private ViewGroup moreAppsPanel;
	public String[] links;

	
	private LayoutInflater inflater;

	private int[] images;
	
	/**
	 * Static, so it is shared by every instance; it is true between onResume and onPause.
	 */
	public static boolean isActivityActive = false;
	private OnReplaceFragment onReplaceFragment;

	@Override
	public void onAttach(Context appContext) {
		super.onAttach(appContext);
		// Attaching to a host that does not implement OnReplaceFragment fails with
		// ClassCastException, so every later host call can rely on the listener.
		if (appContext instanceof OnReplaceFragment) {
			onReplaceFragment = (OnReplaceFragment) appContext;
		} else {
			throw new ClassCastException(appContext.toString() + " must implement OnReplaceFragment");
		}

		// An interstitial is requested with placement "homescreen" on every attach, not only the
		// first.
		if (onReplaceFragment != null)
			onReplaceFragment.onNeedShowInterstitial("homescreen");
	}

	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       	 View view = 
       			 inflater.inflate(R.layout.activity_home, container, false);

         moreAppsPanel = view.findViewById(R.id.moreAppsPanel);
         // Must run after moreAppsPanel is assigned, because the link items are added to that
         // panel.
         formMoreLinks();

         final View btnRate = view.findViewById(R.id.btnRate);
         final View btnPlay = view.findViewById(R.id.btnPlay);
  
         btnRate.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.rate_url)));
				startActivity(intent);
 			}
 		 });
         
         btnPlay.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				startNextActivity();
 			}
 		 });   
   
        btnPrivacyPolicy = view.findViewById(R.id.btnPrivacyPolicy);
         btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
         	
 			@Override
 			public void onClick(View arg0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
 			}
 		});

        btnSound = view.findViewById(R.id.btnSound);
         btnSound.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				// Both flags default to true when unset. Example: with both true, sounds becomes
 				// false, music becomes false, onPauseMusic is called and the icon switches to
 				// mute.
 				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		boolean flag = sp.getBoolean("sounds.boolean", true);
 				// Holds the new music value, already negated, so it is written as is below.
 				boolean flagMusic = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("music.boolean", true);
        		 
 				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("sounds.boolean", !flag).commit();
 				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("music.boolean", flagMusic).commit();
 				
 				// Music is resumed or paused to match the value just stored.
 				if (onReplaceFragment != null)
                	if (flagMusic)
                		onReplaceFragment.onResumeMusic();
                	else
                		onReplaceFragment.onPauseMusic();
 				
 				updateSoundButton();
 			}
         });

        // Sets the icon once on creation; onResume refreshes it again.
        updateSoundButton();
        
        btnRemoveAds = view.findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If ads are already hidden, the click only hides the button and the buy dialog is
				// not shown.
				if (isAdsHidden()) {
					btnRemoveAds.setVisibility(View.INVISIBLE);
					return;
				}

				if (onReplaceFragment != null)
					onReplaceFragment.onShowBuyDialog();
			}
		});

        if (isAdsHidden()) btnRemoveAds.setVisibility(View.INVISIBLE);
        
        return view;
     }

	 private void startNextActivity() {
 		if (onReplaceFragment != null)
            onReplaceFragment.onReplace("gallery", null);
     }  

    private void updateSoundButton() {
    	boolean flag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sounds.boolean", true);
 		if (flag) {
 			btnSound.setImageResource(R.drawable.btn_volume);
 		} else {
 			btnSound.setImageResource(R.drawable.btn_volume_mute);
 		}
	}

	@Override
 	public void onStart() {
 		  super.onStart();
 		  MarketingHelper.reportRetantion(getActivity(), null);
 	}
 	  
 	@Override
 	public void onResume() {
 		isActivityActive = true;

        updateSoundButton();

			((ColoringBookApp) getActivity().getApplication()).setOnPurchaseUpdated(new ColoringBookApp.OnPurchaseUpdated() {
				@Override
				public void update() {
					if (btnRemoveAds != null) {
						if (isAdsHidden())
							btnRemoveAds.setVisibility(View.INVISIBLE);
						else btnRemoveAds.setVisibility(View.VISIBLE);
					}
				}
			});
			((ColoringBookApp)getActivity().getApplication()).runOnResume();

	    super.onResume();
 	}
 	
 	/**
 	 * Ads count as hidden when the show_ads resource is false, when the package name contains
 	 * "full", or when the remove-ads purchase flag is stored.
 	 */
 	public boolean isAdsHidden() {
		if (!getResources().getBoolean(R.bool.show_ads)) return true;
		else
			return isFullVersion() || isItemPurchased(getActivity(), REMOVE_ADS_PUCHASE_ID);
	}

	private boolean isFullVersion() {
		Context context = getActivity();
		String packageName = context.getPackageName();
		return packageName.contains("full");
	}

	/**
	 * Reads the boolean stored under the item id; false when nothing has been saved.
	 */
	public static boolean isItemPurchased(Context context, String itemId) {
		return SettingsHelper.getBoolean(context, itemId, false);
	}

	@Override
 	public void onPause() {
 		isActivityActive = false;
 		super.onPause();
 	}

	private void formMoreLinks() {
		inflater = 	getLayoutInflater();

		// getIdentifier yields 0 for a name with no matching drawable.
		String[] image = getResources().getStringArray(R.array.homescreen_app_images);
		images = new int[image.length];
		for (int i = 0; i < image.length; i++) {
			images[i] = getResources().getIdentifier(image[i], "drawable", getActivity().getPackageName());
		}
			
		links = getResources().getStringArray(R.array.homescreen_app_links);

		// Loops over links but indexes images, so the image array must have at least as many
		// entries as the link array, or images[i] throws.
		for (int i = 0; i < links.length; i++) {
			View view = inflater.inflate(R.layout.item_more_apps_pager_image, moreAppsPanel, false);

			ImageView image_linear = view.findViewById(R.id.image);
			
			// Copied into a final local so each click listener keeps its own index.
			final int position = i;
			image_linear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent loadWeb = new Intent(Intent.ACTION_VIEW);
					loadWeb.setData(Uri.parse(links[position]));
					startActivity(loadWeb);
				}
			});
				image_linear.setImageResource(images[i]);

			// Inserting at index 0 reverses the order: links [a, b, c] appear as c, b, a.
			moreAppsPanel.addView(view, 0);
		}
	}
	
	public static final int REQUEST_BUY_SUB = 1100;

 	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes whether the request code is 10. The denial runnable shows a toast and finishes
		// the host activity.
		PermissionUtils.onRequestPermissionsResult(requestCode == 10, grantResults, null, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		});
	}
 	
 	@Override
   	public void onActivityResult(int requestCode, int resultCode, Intent data) {
       	super.onActivityResult(requestCode, resultCode, data);
           if (requestCode == HomeActivity.REQUEST_BUY_SUB) {
			   // Anything thrown while hiding the button is swallowed.
			   try {
			   		if (btnRemoveAds != null)
					btnRemoveAds.setVisibility(View.INVISIBLE);
			   } catch (Throwable e) {}
           }
 	}
}
