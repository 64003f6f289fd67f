// Stand-in for the Unity Ads SDK (com.unity3d.services.banners): a banner failure.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    /**
     * Only the code is kept; the Unity Ads class also carries an errorMessage.
     */
    public BannerErrorCode errorCode;
}
