/*
 * Callbacks a host activity implements so its fragments can swap screens, control music and
 * request buy or interstitial screens.
 */
package coloring.book.engine.activities;

public interface OnReplaceFragment {
	public void onReplace(String fragmentName, String arg);
	public void onPauseMusic();
	public void onResumeMusic();
    public void onShowBuyDialog();
    public void onNeedShowInterstitial(String placementId);

	public void onPaintReady();
	public void onBack();
}
