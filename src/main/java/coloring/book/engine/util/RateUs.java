/*
 * Runs a rating prompt whose state lives in shared settings: the boolean "rated" and the int
 * counter "rate_condition". Each call to showLikeOurAppDialog that does not show the prompt adds
 * one to the counter; once it reaches the threshold, the first dialog appears. That dialog leads
 * either to the rating dialog, whose positive button opens a view intent, or to the feedback
 * dialog, which offers an email intent. Close, Later and a back-key cancel in the first two
 * dialogs clear "rated" and reset the counter, so the cycle starts again. A cancel in any of the
 * three dialogs also finishes the host activity.
 */
package coloring.book.engine.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsanex.kids.coloring.book.R;

public class RateUs {

	/**
	 * With the counter at 0, calls one to four each add one and return. The fifth call sees 4 >= 4
	 * and shows the dialog. Showing does not change the counter.
	 */
	public static void showLikeOurAppDialog(final Activity activity) {
		if(!showRate(activity)){
			updateRateCondition(activity);
			return;
		}

		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
		// The no-title feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not dismiss the dialog, so it ends only through its buttons or a
		// cancel such as the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.rateus_likeourapp_dialog);

		TextView tvTitle = dialog.findViewById(R.id.tvTitle);
		tvTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Bold.ttf"));
		TextView tvSubTitle = dialog.findViewById(R.id.tvSubTitle);
		tvSubTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Regular.ttf"));
		// The string resource holds an @AppName placeholder, which is swapped for the app name
		// here.
		tvSubTitle.setText(activity.getString(R.string.rateus_do_you_love_using_appname).replace("@AppName",activity.getString(R.string.app_name)));

		View btnRateUsYes = dialog.findViewById(R.id.btnRateUsYes);
		btnRateUsYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				showRateDialog(activity);
				dialog.dismiss();
			}
		});

		View btnRateUsNo = dialog.findViewById(R.id.btnRateUsNo);
		btnRateUsNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFeedbackDialog(activity);
				dialog.dismiss();
			}
		});


		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing counts as a postponement: rated stays false and the counter restarts
				// from zero, so the prompt returns after four more calls that skip it.
				SettingsHelper.setBoolean(activity,"rated",false);
				resetRateCondition(activity);
				dialog.dismiss();
			}
		});

		// dismiss() does not trigger this listener; only a cancel such as the back key does. It
		// resets like Close and also finishes the host activity.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SettingsHelper.setBoolean(activity,"rated",false);
				resetRateCondition(activity);
				activity.finish();
			}
		});

		dialog.show();
	}

	public static void showRateDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.rateus_rate_dialog);

		TextView tvTitle = dialog.findViewById(R.id.tvTitle);
		tvTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Bold.ttf"));
		TextView tvSubTitle = dialog.findViewById(R.id.tvSubTitle);
		tvSubTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Regular.ttf"));

		View btnRateUsYes = dialog.findViewById(R.id.btnRateUsYes);
		btnRateUsYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target URI is the rateUrlPrefix resource followed by the package name. Rated
				// is stored before startActivity, so it is already set if the launch throws.
				SettingsHelper.setBoolean(activity,"rated",true);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(activity.getString(R.string.rateUrlPrefix) + activity.getPackageName()));
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});

		View btnRateUsNo = dialog.findViewById(R.id.btnRateUsNo);
		btnRateUsNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining also sets rated, which stops the prompt for good, unlike Later, which
				// only restarts the count.
				SettingsHelper.setBoolean(activity,"rated",true);
				dialog.dismiss();
			}
		});

		View btnRateUsLater = dialog.findViewById(R.id.btnRateUsLater);
		btnRateUsLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsHelper.setBoolean(activity,"rated",false);
				resetRateCondition(activity);
				dialog.dismiss();
			}
		});

		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsHelper.setBoolean(activity,"rated",false);
				resetRateCondition(activity);
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SettingsHelper.setBoolean(activity,"rated",false);
				resetRateCondition(activity);
				activity.finish();
			}
		});

		dialog.show();
	}

	/**
	 * Every exit from this dialog, including Close and cancel, sets rated to true, so the prompt
	 * is never offered again after the feedback step.
	 */
	public static void showFeedbackDialog(final Activity activity){
		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.rateus_sendfeedback);

		TextView tvTitle = dialog.findViewById(R.id.tvTitle);
		tvTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Bold.ttf"));
		TextView tvSubTitle = dialog.findViewById(R.id.tvSubTitle);
		tvSubTitle.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/Rubik-Regular.ttf"));

		View btnRateUsYes = dialog.findViewById(R.id.btnRateUsYes);
		btnRateUsYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsHelper.setBoolean(activity,"rated",true);

				// SENDTO with a bare mailto URI targets apps that handle that scheme. The
				// recipient is formatted as "name <address>" from two string resources, and the
				// body is empty.
				Intent mail_intent = new Intent(Intent.ACTION_SENDTO)		
					.setData(new Uri.Builder().scheme("mailto").build())

					.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.developer_name)+" <" + activity.getString(R.string.mail_adress) + ">"})
					.putExtra(Intent.EXTRA_SUBJECT, "Feedback "+activity.getString(R.string.app_name))
					.putExtra(Intent.EXTRA_TEXT, "");
				// resolveActivity returns null when nothing handles the intent. A match with the
				// fallback component is also treated as having no handler.
				ComponentName componentName = mail_intent.resolveActivity(activity.getPackageManager());
				ComponentName fallback = ComponentName.unflattenFromString("com.android.fallback/.Fallback");

				// Only offer the chooser when a real mail app handles the intent
				if (componentName != null && !componentName.equals(fallback)) {
					// If starting the chooser throws ActivityNotFoundException, the exception is
					// swallowed and control falls through to the toast below.
					try {
						Intent chooser = Intent.createChooser(mail_intent, "Send email with");
						activity.startActivity(chooser);
						return;
					} catch (android.content.ActivityNotFoundException ex) {
					}
				}
				// Reached when no usable handler was found or the chooser could not be started.
				Toast.makeText(activity, "Couldn't find an email app and account", Toast.LENGTH_LONG).show();		
				dialog.dismiss();
			}
		});

		View btnRateUsNo = dialog.findViewById(R.id.btnRateUsNo);
		btnRateUsNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				SettingsHelper.setBoolean(activity,"rated",true);
				dialog.dismiss();
			}
		});

		View btnClose = dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsHelper.setBoolean(activity,"rated",true);
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SettingsHelper.setBoolean(activity,"rated",true);
				activity.finish();
			}
		});

		dialog.show();
	}

	/**
	 * Returns false once rated is set; otherwise it returns true when the stored counter is at
	 * least 4, the threshold showLikeOurAppDialog relies on.
	 */
	public static boolean showRate(Context context) {
		boolean rated = SettingsHelper.getBoolean(context, "rated", false);
		if(rated){
			return false;
		}else{
			return isRateCondition(context, 4);
		}
	}

	/**
	 * Same check with a threshold chosen by the caller; a threshold of 0 or less is met even by a
	 * fresh counter.
	 */
	public static boolean showRate(Context context, int rateCondition) {
		boolean rated = SettingsHelper.getBoolean(context, "rated", false);
		if(rated){
			return false;
		}else{
			return isRateCondition(context, rateCondition);
		}

	}

	public static boolean isRateCondition(Context context, int rateCondition) {
		// A missing key reads as 0, so on first run any positive threshold is unmet.
		int rate = SettingsHelper.getInt(context, "rate_condition", 0);
		return rate >= rateCondition;
	}

	public static void updateRateCondition(Context context) {
		int rate = SettingsHelper.getInt(context, "rate_condition", 0);
		SettingsHelper.setInt(context, "rate_condition", rate + 1);
	}

	public static void resetRateCondition(Context context) {
		// Storing 0 reads the same as an unset key, because every read of this key defaults to 0.
		SettingsHelper.setInt(context, "rate_condition", 0);
	}
}
