// Stand-in for the Unity Ads SDK (not served here): the error a banner listener receives.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public String errorCode;
    public String errorMessage;
}
