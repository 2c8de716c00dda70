/*
 * Result screen that shows the IP, latency and server label from AppConfig, loads a native ad into
 * the banner container, and runs a five-second ResultCountdownTimer that sets countdownDone. Until
 * that flag is true, both the back card and the system back are ignored. Tapping like or dislike
 * fades animFrame out and back, swapping mainView for the matching panel and recording
 * selectedAction, which then decides whether the share card opens the store page or a mail
 * chooser. Leaving shows an interstitial first when AdManager has one, and back handling reruns
 * once it is dismissed.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import app.AppConfig
import app.TextDecoder

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.progressindicator.CircularProgressIndicator

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

import ads.AdManager
import ads.AdManagerCallback

class ResultActivity : AppCompatActivity() {
    /**
     * Set to true only by ResultCountdownTimer.onFinish; it gates both onBackButtonTouch and
     * onBackPressed.
     */
    var countdownDone = false
    /**
     * Feedback panels stay hidden until switchPanel shows one of them in place of mainView; all
     * four views are looked up in onCreate.
     */
    var likeView: LinearLayout? = null
    var dislikeView: LinearLayout? = null
    var mainView: RelativeLayout? = null
    var animFrame: FrameLayout? = null
    /**
     * 0 means no choice yet, 1 like, 2 dislike; onShareClick does nothing while it is 0.
     */
    var selectedAction = 0

    /**
     * Assigned in onCreate before any ad work; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adManager: AdManager

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Kept nullable; showOutNumber uses safe calls, so a missing view just skips the animation
        // and text update.
        val ip: TextView? = findViewById(R.id.ip)
        val latency: TextView = findViewById(R.id.latency)
        val location: TextView = findViewById(R.id.location)

        val appConfig = AppConfig.getInstance(this)
        adManager = AdManager.getInstance(this)

        likeView = findViewById(R.id.likeView)
        dislikeView = findViewById(R.id.dislikeView)
        mainView = findViewById(R.id.mainView)
        animFrame = findViewById(R.id.animFrame)

        val likeBtn: ImageView = findViewById(R.id.likeBtn)
        val dislikeBtn: ImageView = findViewById(R.id.dislikeBtn)

        likeBtn.setOnClickListener {
            onLikeClick(it)
        }

        dislikeBtn.setOnClickListener {
            onDislikeClick(it)
        }

        val shareBtn: CardView = findViewById(R.id.shareBtn)
        shareBtn.setOnClickListener {
            onShareClick(it)
        }

        val timerText: TextView = findViewById(R.id.timerText)
        val timerProg: CircularProgressIndicator = findViewById(R.id.timerProg)
        val bannerContainer: FrameLayout = findViewById(R.id.bannerContainer)

        // onIp posts to the UI thread before touching the view, so the caller's thread does not
        // matter.
        appConfig.setIpListener(
            object : AppConfig.IpListener {
                override fun onIp(s: String) {
                    runOnUiThread {
                        showOutNumber(ip, s)
                    }
                }

                private fun showOutNumber(ipText: TextView?, ip: String) {
                    val animation = AlphaAnimation(1f, 0f) // Change alpha from fully visible to invisible

                    // set animation parameters
                    animation.setDuration(200)

                    // One repeat in REVERSE mode gives a fade-out then a fade-in, 400 ms in total;
                    // the text is swapped at the repeat point, when the view is fully transparent.
                    animation.setRepeatCount(1)

                    // animation mode
                    animation.setRepeatMode(Animation.REVERSE)

                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {}
                        override fun onAnimationRepeat(animation: Animation) {
                            ipText?.setText(ip)
                        }
                    })

                    // Start animating the IP text
                    ipText?.startAnimation(animation)
                }
            }
        )

        // With no current server, ping.toString() renders the text null, while a null label leaves
        // the location text empty.
        latency.text = appConfig.currentServer()?.ping.toString()
        location.text = appConfig.currentServer()?.label

        val backBtn: CardView = findViewById(R.id.backBtn)

        // The back card starts in the pressed colour and only switches to blue_btn in
        // ResultCountdownTimer.onFinish.
        backBtn.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))

        // Five-second timer with 50 ms ticks; it drives timerText and timerProg and flips
        // countdownDone at the end.
        ResultCountdownTimer(backBtn, this, timerText, timerProg).start()

        // The loader comes from AdManager; each loaded ad is inflated and placed into
        // bannerContainer.
        val nativeAdsBuilder = adManager.nativeAdLoader(0)
        nativeAdsBuilder.forNativeAd(fun(ad: NativeAd) {
            showNativeAd(bannerContainer, ad)
        })
        // Default video options; no custom video settings are applied.
        val adOptions = NativeAdOptions.Builder().setVideoOptions(
            VideoOptions
                .Builder()
                .build()
        ).build()

        nativeAdsBuilder.withNativeAdOptions(adOptions)

        // Load failures are only logged, so the banner container keeps whatever the layout put
        // there.
        val adLoader: AdLoader = nativeAdsBuilder.withAdListener(ResultNativeAdFailedListener()).build()

        adLoader.loadAd(AdRequest.Builder().build())

        // The listener consumes every event; before countdownDone nothing changes, and after it an
        // ACTION_UP goes through onBackPressed.
        backBtn.setOnTouchListener { view, motionEvent -> onBackButtonTouch(backBtn, view, motionEvent) }
    }

    /**
     * Gives press feedback on the back card: pressed colour on DOWN, blue again on UP or CANCEL,
     * and only UP triggers back navigation. Returning true in every case means the card gets no
     * normal click handling.
     */
    private fun onBackButtonTouch(view: CardView, view1: View, event: MotionEvent): Boolean {
        if (countdownDone) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> view.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
                MotionEvent.ACTION_UP -> {
                    view.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                    onBackPressed()
                }
                MotionEvent.ACTION_CANCEL -> view.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
            }
            return true
        }
        return true
    }

    private fun onLikeClick(view: View) {
        switchPanel(1)
    }

    private fun onDislikeClick(view: View) {
        switchPanel(2)
    }

    /**
     * selectedAction 1 opens the app's store page with ACTION_VIEW, swallowing any failure; 2
     * opens a mail chooser with subject REVIEW; 0 does nothing.
     */
    private fun onShareClick(view: View) {
        when (selectedAction) {
            1 -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fast.freevpn.superhotvpn.hotspot.master.vpn.proxy")))
                }
                catch (e: Exception) {}
            }
            2 -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // The result of TextDecoder.decode is appended after to= as the mail recipient.
                val cs = TextDecoder.decode(
                    "9@EGA?DFAo8>2:=]4@>"
                )
                intent.data =
                    Uri.parse(
                        "mailto:?subject=REVIEW&body=&to=" + cs
                    )
                try {
                    // Only ActivityNotFoundException is caught and logged here, while the store
                    // branch catches every exception.
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    Log.i("mtest", "send mail error $ex")
                }
            }
        }
    }

    /**
     * Same fade-out and fade-in as the IP text; at the 200 ms midpoint it hides mainView, stores
     * which, and shows the matching panel. Values other than 1 or 2 still hide mainView and set
     * selectedAction but show no panel.
     */
    fun switchPanel(which: Int) {
        val animation = AlphaAnimation(1f, 0f) // Change alpha from fully visible to invisible
        animation.setDuration(200)
        animation.setRepeatCount(1)
        animation.setRepeatMode(Animation.REVERSE)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {
                mainView?.visibility = View.GONE
                selectedAction = which
                when (which) {
                    1 -> likeView?.visibility = View.VISIBLE
                    2 -> dislikeView?.visibility = View.VISIBLE
                }
            }
        })

        animFrame?.startAnimation(animation)
    }

    /**
     * Inflates a new native_big layout for each ad, lets AdManager bind the ad to it, then
     * replaces any earlier child of the placeholder.
     */
    private fun showNativeAd(adPlaceholder: FrameLayout?, nativeAd: NativeAd) {
        Log.i("mtestad", "native loaded")
        val adView: NativeAdView = layoutInflater.inflate(R.layout.native_big, null) as NativeAdView

        adManager.populateNativeAd(nativeAd, adView)

        adPlaceholder?.removeAllViews()
        adPlaceholder?.addView(adView)
    }

    /**
     * Ignored until countdownDone. If an interstitial is ready, registers a callback that reruns
     * this method after the ad closes, then shows the ad; otherwise it finishes normally through
     * super.
     */
    override fun onBackPressed() {
        if (countdownDone) {
            if (adManager.interstitial() != null) {
                adManager.setAdCallback(object : AdManagerCallback() {
                    override fun onAdDismissed() {
                        this@ResultActivity.onBackPressed()
                    }
                })
                adManager.interstitial()?.show(this)
            } else {
                super.onBackPressed()
            }
        }
    }
}
