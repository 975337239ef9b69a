package banner

import android.app.Activity

/** The in-app banners of one activity. */
class BannerController(private val activity: Activity)
