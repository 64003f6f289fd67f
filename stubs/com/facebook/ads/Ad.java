// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a loaded ad handed back to its listener.
package com.facebook.ads;

public interface Ad {
}
