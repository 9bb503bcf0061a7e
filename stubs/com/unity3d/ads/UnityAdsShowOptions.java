// Stand-in for the Unity Ads SDK (not served here): the options the app passes to show.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
