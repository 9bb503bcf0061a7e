/*
 * A fullscreen splash screen that plays an optional loading animation and then decides whether to
 * copy bundled assets. Copying runs in a CopyAssetsAsyncTask when the app's version name differs
 * from the stored one, or when the previous copy was recorded as failed. When the copy finishes,
 * its result is stored. On success, older preview files replaced by "removeold" assets are
 * deleted. The app then moves to AllInOneActivity and this activity finishes, whether the copy
 * succeeded or failed. When no copy is needed, it moves on at once.
 */
package coloring.book.engine.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import coloring.book.engine.util.CopyAssetsAsyncTask;
import coloring.book.engine.util.SettingsHelper;

import com.jalsanex.kids.coloring.book.R;
import com.smsbackupandroid.lib.MarketingHelper;

import java.io.File;
import java.io.IOException;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, since
        // requestWindowFeature must come before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // An identifier of 0 means no such animation exists, so the animation is skipped.
        int animateId = getResources().getIdentifier("progress_anim", "anim", this.getPackageName());
        if(animateId != 0){
            Animation animation = AnimationUtils.loadAnimation(this, animateId);
            animation.setDuration(1000);
            this.findViewById(R.id.splash_loading).startAnimation(animation);
        }        

        // The return value is unused; the call creates the app's external files directory if it is
        // missing.
        getApplicationContext().getExternalFilesDir(null);

        // isNewVersion stores the new version as a side effect, and when it is true the stored
        // copy result is not read at all.
        if (isNewVersion() || !getCopyFilesResult()) {
	        CopyAssetsAsyncTask copyTask = new CopyAssetsAsyncTask(getApplicationContext()) {
		        @Override
		        protected void onPostExecute(Boolean result) {
		            super.onPostExecute(result);
		            Log.d("AssetsUtils", "postexecute result = " + result);

		            // Storing a failure makes the next launch retry the copy even if the version
		            // is unchanged.
		            setCopyFilesResult(result);

		            if (result) {
			            try {
				            // assets marked "removeold" replace earlier previews, so the old files are deleted
				            String[] list = getAssets().list("sd");
				            // For an asset named cat_removeold.png this deletes cat_removeold.png,
				            // cat.png, cat_removeold.pts and cat.pts from the previews folder.
				            for (int i = 0; i < list.length; i++) {
					            if (list[i].endsWith("removeold.png")) {
						            File f = new File(getFilesDir(), "/dcim/" + getString(R.string.photoFolder) + "/.previewsd/" + list[i]);
						            if (f.exists()) f.delete();
						            f = new File(getFilesDir(), "/dcim/" + getString(R.string.photoFolder) + "/.previewsd/" + list[i].replace("_removeold", ""));
						            if (f.exists()) f.delete();
						            f = new File(getFilesDir(), "/dcim/" + getString(R.string.photoFolder) + "/.previewsd/" + list[i].replace(".png", ".pts"));
						            if (f.exists()) f.delete();
						            f = new File(getFilesDir(), "/dcim/" + getString(R.string.photoFolder) + "/.previewsd/" + list[i].replace(".png", ".pts").replace("_removeold", ""));
						            if (f.exists()) f.delete();
					            }
				            }
			            } catch (IOException e) {
				            e.printStackTrace();
			            }

			            startMainActivity();
			            finish();
		            } else {
			            // On failure the user is told to free space, but the app still continues
			            // to the main activity.
			            Toast.makeText(getApplicationContext(), "free disk space, please!", Toast.LENGTH_LONG).show();
			            startMainActivity();
			            finish();
		            }
		        };
	        };

	        copyTask.execute();
        } else {
	        startMainActivity();
		    finish();
        }
    }

     @Override
	public void onStart() {
		  super.onStart();
		  MarketingHelper.reportRetantion(this, null);
	}
     
	private void startMainActivity() {
		startActivity(new Intent(this, AllInOneActivity.class));
	}

	/**
	 * Returns true and saves the current version name when it differs from the stored one, which
	 * is empty on first run. If the package lookup fails, it returns true without saving.
	 */
	public  boolean isNewVersion() {
		boolean need = true;
		String oldVersion = SettingsHelper.getString(this, "last_version", "");
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			if(oldVersion.equals(version)) need = false;
			else SettingsHelper.setString(this, "last_version", version);
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

		return need;
	}
    
    public boolean getCopyFilesResult() {
    	SharedPreferences sharedPreferences =
                this.getSharedPreferences("copy_files", MODE_PRIVATE);
    	// Defaults to true, so on a fresh install only the version check triggers the copy.
    	return sharedPreferences.getBoolean("copy_files_result", true);	
    }
    
    public void setCopyFilesResult(boolean b) {
    	 SharedPreferences sharedPreferences =
                 SplashActivity.this.getSharedPreferences("copy_files",
                     Context.MODE_PRIVATE);
    	 SharedPreferences.Editor editor = sharedPreferences.edit();

         // save to preferences
         editor.putBoolean("copy_files_result", b);
         // commit writes synchronously, so the result is persisted before the activity finishes.
         editor.commit();
    }
}
