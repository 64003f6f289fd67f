// Stand-in for the Columbus ads SDK: the base of its native ads, as its media view takes them.
package com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c;

public abstract class cioccoiococ {
}
