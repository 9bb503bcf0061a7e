/*
 * Keeps the user's ad-consent choice and an EEA flag in private SharedPreferences, and drives the
 * dialogs that set or clear that choice. showConsentDialog reads the stored type first. With no
 * choice recorded, it builds a dialog whose two buttons save either full or non-personalized-only
 * consent and then run the caller's runnable, while cancelling saves 0 and finishes the activity.
 * Once a choice exists, it goes straight to the storage permission request.
 * showWithdrawConsentDialog resets the type to 0 and relaunches AllInOneActivity.
 */
package coloring.book.engine.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import coloring.book.engine.activities.AllInOneActivity;
import coloring.book.engine.activities.HomeActivity;

import com.jalsanex.kids.coloring.book.R;

public class Consent {

	/**
	 * These ints are the values stored under "consent_type"; 0 is also the default when nothing
	 * was saved, so a fresh install counts as not accepted.
	 */
	public static final int CONSENT_TYPE_NOT_ACCEPTED = 0;
	public static final int CONSENT_TYPE_ACCEPTED = 1;
	public static final int CONSENT_TYPE_ACCEPTED_ONLY_NPA = 2;

	public static final int getConsentType(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("consent_type", CONSENT_TYPE_NOT_ACCEPTED);
	}

	/**
	 * commit writes to disk before returning, so the choice is persisted even when the activity
	 * finishes right after, as on the cancel and withdraw paths.
	 */
	public static final void setConsentType(Context context, int consentType) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt("consent_type", consentType);
		editor.commit();
	}

	/**
	 * Uses its own preference file, separate from the consent type, and defaults to true, so the
	 * user counts as in the EEA until false is stored.
	 */
	public static final boolean isConsentEEA(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("consent_eea", true);
	}

	public static final void setConsentEEA(Context context, boolean consentEEA) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("consent_eea", consentEEA);
		editor.commit();
	}

	public static void showConsentDialog(final Activity activity, final Runnable askPermissionRunnable) {
		final int consentType = getConsentType(activity);
		// Any stored value other than 1 or 2, including 0 or an unknown int, leads to the dialog.
		if (consentType != CONSENT_TYPE_ACCEPTED && consentType != CONSENT_TYPE_ACCEPTED_ONLY_NPA) {
			final Dialog dialog = new Dialog(activity);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Outside touches are ignored, but the back key still cancels the dialog and reaches
			// the cancel listener below.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.consent_dialog);
			TextView tvConsent = dialog.findViewById(R.id.tvConsent);
			tvConsent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
				}
			});
			View btnConsentYes = dialog.findViewById(R.id.btnConsentYes);
			btnConsentYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setConsentType(activity, CONSENT_TYPE_ACCEPTED);
					// The runnable runs before dismiss and must not be null, or the click throws
					// after the choice is already saved.
					askPermissionRunnable.run();
					dialog.dismiss();
				}
			});
			View tvConsentNo = dialog.findViewById(R.id.tvConsentNo);
			tvConsentNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setConsentType(activity, CONSENT_TYPE_ACCEPTED_ONLY_NPA);
					askPermissionRunnable.run();
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stores 0 and closes the activity, so the user cannot continue
					// without choosing.
					setConsentType(activity, CONSENT_TYPE_NOT_ACCEPTED);
					activity.finish();
				}
			});
			// The dialog is built either way but shown only while HomeActivity.isActivityActive is
			// true; otherwise nothing appears and nothing is saved.
			if (HomeActivity.isActivityActive) {
				dialog.show();
			}
		} else {
			// Here askPermissionRunnable is not used; the storage permission is requested directly
			// with request code 10 and a null last argument.
			PermissionUtils.askPermission(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10, null);
		}
	}

	public static void showWithdrawConsentDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.consent_dialog2);
		dialog.findViewById(R.id.buttonYes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setConsentType(activity, CONSENT_TYPE_NOT_ACCEPTED);
				// Withdrawing resets consent to 0 and restarts the activity that shows the home
				// screen, which lets the consent dialog appear again.
				activity.startActivity(new Intent(activity, AllInOneActivity.class));
				dialog.dismiss();
				activity.finish();
			}
		});
		dialog.findViewById(R.id.buttonNo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining only closes the dialog and leaves the stored consent unchanged.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
