// Stand-in for the Unity Ads SDK (com.unity3d.services.banners): why a banner failed.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    /**
     * Only NO_FILL exists here, while the Unity Ads enum has further codes.
     */
    NO_FILL
}
