// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not served
// and not rebuilt here: only the members the app calls, with no network and no ads shown. It
// keeps what it was given, so a test can see that the app initialised it and asked for a banner.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    var applicationId: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
        this.applicationId = applicationId
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** A banner's place in a layout; with no ad it has no content, so it takes no room. */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}
