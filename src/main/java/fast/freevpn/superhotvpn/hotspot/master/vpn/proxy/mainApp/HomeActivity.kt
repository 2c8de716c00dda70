/*
 * Runs the home screen's VPN connection in one of two modes chosen by AppConfig: a V2Ray tunnel
 * (mode 1), driven by broadcasts from its service, or OpenVPN (mode 2), driven by VpnStatus
 * listeners and a bound service. Status from either source goes through onStateChanged, which
 * records connectionState and then shows the connected UI, returns to idle, or retries.
 * prepareConnection has to run before a connect: it applies the mode through applyConnectMode,
 * then either builds an OpenVPN profile or imports V2Ray servers from the current server info.
 * Once connected, a timer moves the button to its connected look and opens the result screen,
 * sometimes behind an interstitial. The flags connectTrying, stateChanging and startPending are
 * shared by all these callbacks and decide which branch each reported state takes.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import ads.AdManager
import ads.AdManagerCallback
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import app.AppConfig
import app.TextDecoder
import base.BaseActivity
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import dialogs.ConfirmDialog
import dialogs.RateDialogFragment
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.EConfigType
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.ServerConfig
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.ServersCache
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.V2rayConfig
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.service.V2RayServiceManager
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.AngConfigManager
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.MessageUtil
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.MmkvManager
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Implements the VpnStatus listener interfaces so it can be registered with OpenVPN while in mode
 * 2. applyConnectMode adds those registrations, and detachMode and releaseAndExit remove them.
 */
class HomeActivity : BaseActivity(), VpnStatus.StateListener, VpnStatus.LogListener {

    /**
     * Armed in startConnectedTimer with dcAfter from the ad config, and cancelled before each
     * re-arm and on a manual disconnect.
     */
    private var alarm: Alarm? = null
    /**
     * Switches between ic_button_nc (idle), ic_button_cin (connecting) and ic_button_c
     * (connected), set by showIdleState, showConnectingState and applyConnectedState.
     */
    var connectImage: ImageView? = null
        private set
    var spinner: SpinKitView? = null
        private set
    private var progressIndicator: CircularProgressIndicator? = null
    var btnText: TextView? = null
        private set
    private var connectCard: CardView? = null
    var serversCard: CardView? = null
        private set
    private var countryImage: ImageView? = null
    private var countryName: TextView? = null
    var connectBtnLayout: FrameLayout? = null
        private set

    private var appConfig: AppConfig? = null
    /**
     * Built once in onCreate with the trying text and bound to this activity's lifecycle. Only its
     * getter is public.
     */
    var balloon: Balloon? = null
        private set

    var menuBtn: ImageView? = null
        private set
    private var drawerLayout: DrawerLayout? = null
    private var adManager: AdManager? = null
    private var shareBtn: ImageView? = null

    /**
     * Holds the running tour so that onConnectClicked can finish it when the user presses connect
     * mid-tour.
     */
    private var spotlight: Spotlight? = null

    private var bigNativeFrame: FrameLayout? = null

    // personal ad card
    private var pAdImage: ImageView? = null
    private var pAdTitle: TextView? = null
    private var pAdDesc: TextView? = null
    private var pAdButton: TextView? = null
    private var personalAdCard: CardView? = null

    private var optionCard: CardView? = null

    /**
     * Not-connected dialog opened by back press during an attempt. openResult dismisses it if it
     * is still showing when the result screen opens.
     */
    private var dialog: ConfirmDialog? = null

    /**
     * Rebuilt by prepareConnection each time mode 2 is prepared. launchOpenVpn passes vpnProfile's
     * UUID to LaunchVPN.
     */
    private var configParser: ConfigParser? = null
    private var vpnProfile: VpnProfile? = null
    private var vpnManager: ProfileManager? = null

    // 1 = V2Ray tunnel, 2 = OpenVPN
    private var connectMode: Int? = null

    /**
     * connectTimer is the OpenVPN watchdog from connectOpenVpn, and adTimer is the connected-state
     * delay from startConnectedTimer. openResult and releaseAndExit cancel both.
     */
    private var connectTimer: CountDownTimer? = null
    private var adTimer: CountDownTimer? = null

    /**
     * Ensures message 6 goes to the V2Ray service at most once per connect. applyConnectedState
     * clears it again.
     */
    var msgSent = false

    /**
     * True while ServersActivity is open, so onPause leaves V2Ray running. onActivityResult clears
     * it.
     */
    private var serversOpened = false

    /**
     * Taken from the launching intent's connected extra. When true, onCreate skips
     * prepareConnection, and the first connect click stops V2Ray and prepares again.
     */
    private var wasConnected = false
    /**
     * Set just before a language change relaunches the app. releaseAndExit then returns before it
     * kills the process.
     */
    var restarting = false

    /**
     * Binder handle set and cleared by serviceConnection. It stays null until bindService
     * completes, and in that state disconnectOpenVpn only updates profile flags.
     */
    var vpnService: IOpenVPNServiceInternal? = null
    /**
     * Base of the OpenVPN watchdog time. nextTimeout raises it by 1000 per call up to 10000, and
     * resetTimeout puts 6000 back after a clean connect.
     */
    private var timeoutMs = 6000

    /**
     * True while an attempt is in flight: an OpenVPN launch, V2Ray key 31 or a 61 retry.
     * onStateChanged uses it to tell a failed attempt from an ordinary stop.
     */
    private var connectTrying = false

    /**
     * True while a server or mode switch runs under an earlier connection. It sends a Connected
     * report down the delayed path and keeps Stopped from resetting the UI to idle.
     */
    private var stateChanging = false
    /**
     * Set when the user starts a connection. Connected goes straight to onConnected only when this
     * is false, and showResultWithAd shows an interstitial only when it is true, then clears it.
     */
    private var startPending = false

    /**
     * Cleared by showConnectingState and restored by showIdleState or applyConnectedState. While
     * false, onConnectTouch returns false and onConnectClicked does nothing.
     */
    private var buttonEnabled = true

    // MMKVs
    private val mmkvDefault: MMKV? by lazy(MainKvStoreFactory)
    /**
     * Raw custom-server JSON, written by importCustomServer under the key that
     * MmkvManager.encodeServerConfig returns.
     */
    private val mmkvServers: MMKV? by lazy(ServerRawKvFactory)
    private val settingKv: MMKV? by lazy(SettingKvFactory)

    // LiveDatas
    val vpnStatusLive: MutableLiveData<Boolean> by lazy(HomeBoolLiveDataFactory)
    /**
     * reloadServerList posts -1 here after every reload.
     */
    val serverIndexLive: MutableLiveData<Int> by lazy(IntLiveDataFactory)

    private val statusLive: MutableLiveData<String> by lazy(StringLiveDataFactory)

    /**
     * Server keys read from MmkvManager when the activity is constructed. reloadServerList
     * replaces the list, and updateCache filters it into serversCache.
     */
    private var serverList: MutableList<String> = MmkvManager.decodeServerList()
    /**
     * An empty value means no filter. Imports use it as the subscription id, and updateCache then
     * keeps servers from every subscription.
     */
    private var subscriptionFilter = ""
    private var remarksFilter = ""
    private val serversCache = mutableListOf<ServersCache>()


    /**
     * Written only in onStateChanged. The touch handlers, toggleConnection, the lifecycle
     * callbacks and releaseAndExit all branch on it.
     */
    var connectionState = ConnectionState.Idle
        private set

    /**
     * Order matters here: wasConnected is read first, AppConfig is reloaded before setupPersonalAd
     * and updateServerView read it, and countryImage must be found before updateServerView
     * dereferences it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to false when the caller sends no connected extra.
        wasConnected = intent.getBooleanExtra("connected", false)

        alarm = Alarm()
        setContentView(R.layout.activity_home)

        appConfig = AppConfig.getInstance(this)
        adManager = AdManager.getInstance(this)

        appConfig?.reload()
        bigNativeFrame = findViewById(R.id.bigNativeFrame)


        setupPersonalAd()

        shareBtn = findViewById(R.id.shareBtn)
        shareBtn?.setOnClickListener({
            shareApp()
        })

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener { menuItem ->

            onNavigationItemSelected(menuItem)

        }

        // native ad
        val builder = adManager?.nativeAdLoader(0)
        // With no AdManager, no builder exists and nothing loads. On success, onNativeAdLoaded
        // puts the ad into bigNativeFrame.
        builder?.forNativeAd { ad ->
            onNativeAdLoaded(ad)
        }
        val videoOptions = VideoOptions.Builder().build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder?.withNativeAdOptions(adOptions)
        val adLoader = builder?.withAdListener(NativeAdFailedListener())?.build()
        adLoader?.loadAd(AdRequest.Builder().build())

        connectImage = findViewById(R.id.connectImage)
        connectCard = findViewById(R.id.connectCard)
        spinner = findViewById(R.id.spinner)

        serversCard = findViewById(R.id.serversBtn)
        btnText = findViewById(R.id.btnText)
        countryImage = findViewById(R.id.countryImage)
        countryName = findViewById(R.id.countryName)
        menuBtn = findViewById(R.id.menuBtn)
        drawerLayout = findViewById(R.id.drawerLayout)


        val balloonBuilder =
            Balloon.Builder(this).apply {
                setArrowSize(15)
                setWidth(Int.MIN_VALUE)
                setHeight(90)
                setTextSize(18f)
                setPadding(15)
                setArrowPosition(0.7f)
                setCornerRadius(4f)
                setAlpha(0.9f)
                setText(getString(R.string.trying))
                setTextColorResource(R.color.blue_connected_btn)
                setTextIsHtml(true)
                setBackgroundColorResource(R.color.white)
                setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                setLifecycleOwner(this@HomeActivity)
            }
        balloon = balloonBuilder.build()

        // A touch listener rather than a click listener: ACTION_DOWN tints the card and ACTION_UP
        // opens the server list.
        serversCard?.setOnTouchListener { v, event ->
            onServersTouch(v, event)
        }


        progressIndicator?.setProgress(100)
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))

        updateServerView()

        connectBtnLayout = findViewById(R.id.connectBtn)

        // The height in pixels is scaled by 0.19/2 and then passed to dpToPx, so density is
        // applied on top of a pixel value. For example, a 2400 px height gives 228, which at
        // density 2.75 becomes 627 px. When the result is below 150, the image falls back to 150
        // dp.
        val btnSize = (screenHeight(this) * 0.19 / 2).toInt()
        val ls = dpToPx(btnSize).toInt()

        Log.i("mtest", "setting size : " + ls)

        if (ls >= 150) {
            connectImage?.layoutParams?.height = ls
            connectImage?.layoutParams?.width = ls
        } else {
            connectImage?.layoutParams?.height = dpToPx(150).toInt()
            connectImage?.layoutParams?.width = dpToPx(150).toInt()
        }
        progressIndicator?.setIndicatorSize((ls * 0.9).toInt())
        // Sets the idle look before prepareConnection can trigger any state change.
        showIdleState()

        // connecting
        if (!wasConnected) {
            // On a normal launch, the configured mode and server are prepared right away, but no
            // connection is started.
            prepareConnection()
        } else {
            // After a relaunch with the connected extra, the screen waits 30 s and stops V2Ray if
            // no Connected state has arrived by then. The delay is posted on menuBtn, so it runs
            // on the UI thread.
            menuBtn?.postDelayed({
                if (connectionState != ConnectionState.Connected) {
                    wasConnected = false
                    stopV2ray()
                }
            }, 30000)
        }

        optionCard?.setOnClickListener {
            onConnectClicked()
        }


        connectBtnLayout?.setOnTouchListener { v, event ->
            onConnectTouch(v, event)
        }

        menuBtn?.setOnClickListener({
            drawerLayout?.openDrawer(Gravity.LEFT)
        })


        // Startup mode 1 with no language stored shows a language dialog that can't be cancelled.
        // Choosing the current language or closing the dialog stores the current language and
        // shows the tour 1 s later.
        if (appConfig?.startupMode() == 1 && !isLanguageSelected(this)) {

            val langDialog = ConfirmDialog(this, ConfirmDialog.Type.Lang, null, object : ConfirmDialog.Callback() {
                override fun onSelected(key: String, value: String) {
                    Log.i("mtest", "lang selected : " + key + " , " + value)
                    // A different language needs a full restart through SplashActivity. restarting
                    // is set first so that releaseAndExit, reached through onDestroy, returns
                    // before killing the process.
                    if (key != getLanguage(this@HomeActivity)) {
                        restarting = true
                        setLanguage(this@HomeActivity, key)
                        startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                        finishAffinity()
                    } else {
                        setLanguage(this@HomeActivity, getLanguage(this@HomeActivity))
                        appConfig?.reload()
                        appConfig?.reload()
                        menuBtn?.postDelayed({ showTour() }, 1000)
                    }
                }
            })

            langDialog.setCancelable(false)
            langDialog.addButton(getString(R.string.close_dialog_update)) {
                setLanguage(this@HomeActivity, getLanguage(this@HomeActivity))
                appConfig?.reload()
                appConfig?.reload()
                langDialog.dismiss()

                menuBtn?.postDelayed({ showTour() }, 1000)
            }
            langDialog.show()
        }

        // Startup mode 2 never asks for a language. It only shows the tour when a language is
        // already stored.
        if (appConfig?.startupMode() == 2) {
            if (isLanguageSelected(this)) {
                menuBtn?.postDelayed({ showTour() }, 1000)
            }
        }

        if (appConfig?.shouldShowRate() == true) {
            RateDialogFragment().show(supportFragmentManager, "")
        }


    }

    /**
     * releaseAndExit runs first. When it reaches killProcess, the unbind and super calls below are
     * not reached.
     */
    override fun onDestroy() {
        Log.d("vtest", "ondestroy called state : " + connectionState + " & changing : " + stateChanging + " & trying : " + connectTrying)

        releaseAndExit()
        // Only mode 2 bound the OpenVPN service, in applyConnectMode.
        if (connectMode == 2) unbindService(serviceConnection)
        super.onDestroy()


    }


    /**
     * Leaving the screen stops V2Ray unless it is connected or the server picker is open. Note
     * that the OpenVPN path is not touched here.
     */
    override fun onPause() {
        if (connectionState != ConnectionState.Connected && !serversOpened) {
            stopV2ray()
        }
        super.onPause()
    }


    /**
     * With no parsed server categories, the whole task restarts from SplashActivity before the
     * screen resumes.
     */
    override fun onResume() {

        appConfig = AppConfig.getInstance(this)
        if (appConfig?.parsedServers()?.categories.isNullOrEmpty()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finishAffinity()
        }

        super.onResume()
    }

    /**
     * Every request code is treated as a server pick. On RESULT_OK with a live connection,
     * stateChanging marks a switch, so prepareConnection reconnects to the new server rather than
     * ending at idle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        serversOpened = false
        if (resultCode == RESULT_OK) {
            if (connectionState == ConnectionState.Connected) {
                stateChanging = true
                showConnectingState()
            }
            if (wasConnected) {
                wasConnected = false
                stopV2ray()
            }
            updateServerView()
            prepareConnection()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * During an attempt, back opens a dialog instead. Wait dismisses it, and exit calls
     * releaseAndExit, which kills the process because connectTrying is true.
     */
    override fun onBackPressed() {

        if (connectTrying) {
            Log.d("vtest", "should show alert")
            dialog = ConfirmDialog(this, ConfirmDialog.Type.NotConnected, null, null)
            dialog?.addButton(getString(R.string.btn_wait_more)) {
                dialog?.dismiss()
            }
            dialog?.addButton(getString(R.string.btn_exit_app)) {
                releaseAndExit()
            }


            dialog?.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * countryImage must already be bound, since the !! throws otherwise. The label comes from
     * serverInfo(true) and the flag image from the current server's img.
     */
    fun updateServerView() {

        Glide.with(applicationContext).load(appConfig?.currentServer()?.img)
            .into(countryImage!!)

        countryName?.text = appConfig?.serverInfo(true)
    }

    /**
     * Closes the drawer before acting. Returning true for every item tells NavigationView the
     * selection was handled.
     */
    private fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        drawerLayout?.closeDrawers()
        when (menuItem.itemId) {
            R.id.help -> showTour()
            R.id.language -> {
                val langDialog = ConfirmDialog(this, ConfirmDialog.Type.Lang, null, object : ConfirmDialog.Callback() {
                    override fun onSelected(key: String, value: String) {
                        Log.i("mtest", "lang selected : " + key + " , " + value)
                        if (key != getLanguage(this@HomeActivity)) {
                            restarting = true
                            setLanguage(this@HomeActivity, key)
                            startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                            finishAffinity()
                        }
                    }
                })
                langDialog.addButton(getString(R.string.close_dialog_update)) {
                    langDialog.dismiss()
                }
                langDialog.show()
            }
            // openUrl ignores the case where no app can open the link.
            R.id.privacy -> openUrl(TextDecoder.decode("9EEADi^^5@4D]8@@8=6]4@>^5@4F>6?E^5^`+*CAuKH{v4|52K%<FDuch&c07ef\$\$2gzcADs!C)>J8\"^65:EnFDAlD92C:?8"))
            R.id.rate -> RateDialogFragment().show(supportFragmentManager, "")
            R.id.share -> shareApp()
            R.id.support -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // Opens a chooser for a mailto intent. If no mail app exists, the failure is only
                // logged.
                intent.data = Uri.parse("mailto:?subject=REVIEW&body=&to=" + TextDecoder.decode("9@EGA?DFAo8>2:=]4@>"))
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } catch (e: ActivityNotFoundException) {
                    Log.i("mtest", "send mail error " + e)
                }
            }
            R.id.telegram_channel -> openUrl(TextDecoder.decode("9EEADi^^E]>6^\$FA6Cw@E'!}"))
        }
        return true
    }

    /**
     * Inflates a fresh ad view on each load and clears bigNativeFrame first, so at most one native
     * ad is shown.
     */
    private fun onNativeAdLoaded(nativeAd: NativeAd) {
        Log.i("mtestad", "native loaded")
        val adView = layoutInflater.inflate(R.layout.native_big, null) as NativeAdView
        adManager?.populateNativeAd(nativeAd, adView)
        bigNativeFrame?.removeAllViews()
        bigNativeFrame?.addView(adView)
    }

    /**
     * Returns true for every event so the card keeps receiving them through ACTION_UP.
     * serversOpened is set before the launch so onPause keeps V2Ray up, and wasConnected travels
     * along as the connected extra.
     */
    private fun onServersTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                serversCard?.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
            }
            MotionEvent.ACTION_UP -> {
                serversCard?.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                val intent = Intent(this, ServersActivity::class.java)
                serversOpened = true
                intent.putExtra("connected", wasConnected)
                startActivityForResult(intent, 1)
            }
        }
        return true
    }

    /**
     * Returning false while disabled gives up the whole gesture, so no later events arrive. Colors
     * change only in the Connected and Stopped states, but ACTION_UP calls onConnectClicked in
     * every state.
     */
    private fun onConnectTouch(v: View, event: MotionEvent): Boolean {
        if (!buttonEnabled) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (connectionState == ConnectionState.Connected) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue_btn_clicked))
                } else if (connectionState == ConnectionState.Stopped) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.connect_btn_clicked))
                }
            }
            MotionEvent.ACTION_UP -> {
                if (connectionState == ConnectionState.Connected) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue_connected_btn))
                } else if (connectionState == ConnectionState.Stopped) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
                }
                onConnectClicked()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (connectionState == ConnectionState.Connected) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue_connected_btn))
                } else if (connectionState == ConnectionState.Stopped) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
                }
            }
        }
        return true
    }


    /**
     * shareText from the version config is URL-decoded before it is offered to the share chooser.
     */
    private fun shareApp() {

        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_TEXT, Uri.decode(appConfig?.versionConfig()?.shareText))
        startActivity(Intent.createChooser(i, "Send To"))
    }

    /**
     * Passes the profile to LaunchVPN by UUID string. With no vpnProfile, Kotlin's null toString
     * puts the text "null" in the extra.
     */
    private fun launchOpenVpn() {
        Log.i("mtest", "rtying to connect to OPENVPN")
        val intent = Intent(applicationContext, LaunchVPN::class.java)
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile?.getUUID().toString())
        intent.action = Intent.ACTION_MAIN
        startActivity(intent)
    }

    /**
     * Swallows every failure, including a null url and a missing handler app.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {

        }
    }

    private fun resetTimeout() {
        timeoutMs = 6000
    }

    /**
     * This is the single state sink for both modes. For example, a V2Ray broadcast 12 during an
     * attempt reports Stopped; since Stopped can't stop, connectTrying is true and the mode is 1,
     * the last branch clears connectTrying and toggleConnection calls startV2ray again.
     */
    private fun onStateChanged(
        state: ConnectionState,
        msg: String? = null,
        error: Boolean = false,
    ) {

        Log.i("mtest", "crrent state : " + state + " , changing : " + stateChanging + ", trying : " + connectTrying)

        connectionState = state

        // The companion-level observer, if any is set, hears every state before the branching
        // below.
        stateCallback?.invoke(state)

        // Connected with no pending start and no switch goes straight to onConnected. A
        // user-started connect or a switch takes the branch after this one instead.
        if (state == ConnectionState.Connected && !startPending && !stateChanging) {
            resetTimeout()
            onConnected()
        } else if (state == ConnectionState.Connected) {
            if (connectMode != 1) {
                onConnected(true)
            } else {
                if (!msgSent) {
                    // V2Ray does not count as connected yet. The service answers with broadcast
                    // 61, whose content value chooses between a retry and the delayed connected
                    // path.
                    MessageUtil.sendMsg2Service(this.application, 6, "")
                    msgSent = true
                }
            }
        } else if (state.canStop() || !connectTrying || connectMode != 1) {
            // A Stopped report during a switch or an attempt is part of reconnecting, so the
            // button keeps its waiting state. Only a plain stop resets the UI and the stored flag.
            if (!stateChanging && state == ConnectionState.Stopped && !connectTrying) {
                showIdleState()
                appConfig?.setConnected(false)
            }
        } else {

            // Reached only in mode 1 during an attempt with Idle, Stopping or Stopped.
            // toggleConnection then starts V2Ray again, because none of those states can stop.
            connectTrying = false
            toggleConnection()
        }

        Log.i("mtest", "changing : " + stateChanging + " -- state = " + state)
    }

    /**
     * Idle and Stopped start a connection, Connecting is ignored, and Connected or any other
     * stoppable state asks for confirmation before disconnecting.
     */
    private fun onConnectClicked() {
        Log.d("vtest", "connectclicked -- state : " + connectionState)
        if (buttonEnabled == false) return

        // A connection carried over from a relaunch is stopped and prepared again before the click
        // is handled.
        if (wasConnected) {
            stopV2ray()
            prepareConnection()
            wasConnected = false
        }
        Log.d("vtest", "connectclicked --")
        spotlight?.finish()

        when (connectionState) {
            ConnectionState.Idle, ConnectionState.Stopped -> {
                startPending = true
                showConnectingState()
                toggleConnection()
            }
            ConnectionState.Connecting -> {}
            else -> {
                if (connectionState.canStop()) {
                    val dcDialog = ConfirmDialog(this, ConfirmDialog.Type.DC)
                    dcDialog.addButton(getString(R.string.dc_btn)) {
                        dcDialog.dismiss()
                        showConnectingState()
                        // A manual disconnect cancels the auto-disconnect alarm set in
                        // startConnectedTimer.
                        alarm?.cancelAlarm(this)
                        // loadInterstitial(2) gets 8 s before the check below. If no ad has loaded
                        // by then, the disconnect happens without one, and otherwise it waits for
                        // the ad to be dismissed.
                        adManager?.loadInterstitial(2)
                        btnText?.postDelayed({

                            if (adManager?.interstitial() != null) {
                                adManager?.setAdCallback(object : AdManagerCallback() {
                                    override fun onAdDismissed() {
                                        toggleConnection()
                                    }
                                })
                                adManager?.interstitial()?.show(this)
                            } else {
                                toggleConnection()
                            }
                        }, 8000)
                    }
                    dcDialog.addButton(getString(R.string.cancel)) {
                        dcDialog.dismiss()
                    }
                    dcDialog.show()
                }
            }
        }
    }

    /**
     * Called from onDestroy and from the exit button. It always unregisters the receiver and the
     * OpenVPN listeners. When the state is not fully Connected, or a switch or attempt is running,
     * it also cancels both timers, clears the flags, tears down the current mode and, unless
     * restarting, kills the process.
     */
    private fun releaseAndExit() {
        Log.d("vtest", "detsroy called changelnag = " + restarting)
        unregisterStatusReceiver()
        VpnStatus.removeStateListener(this)
        VpnStatus.removeLogListener(this)
        // Only Stopped clears the stored connected flag. Idle or Connecting leave it unchanged.
        if (connectionState == ConnectionState.Stopped) {
            appConfig?.setConnected(false)
        }
        if (connectionState != ConnectionState.Connected || stateChanging || connectTrying) {
            connectTimer?.cancel()
            adTimer?.cancel()
            startPending = false
            connectTrying = false
            stateChanging = false
            if (connectMode == 2) {
                disconnectOpenVpn()
            } else {
                stopV2ray()
            }
            // A language restart keeps the process alive so that SplashActivity can start.
            if (restarting) return
            Log.d("vtest", "kill pid")
            Process.killProcess(Process.myPid())
            finishAndRemoveTask()

        }
    }


    /**
     * Builds three targets in order: connect button, server card, menu button. Shape sizes come
     * from the views' current sizes, so the views must already be laid out. onCreate posts this 1
     * s late, and the help item calls it directly.
     */
    private fun showTour() {
        val targets = ArrayList<Target>()


        //1st
        var spotTarget = findViewById<View>(R.id.connectBtn)
        var spotView = FrameLayout(this)
        val layout = getLayoutInflater().inflate(R.layout.layout_target, spotView)
        // Only the first overlay's next label is set here. The other two keep the text from the
        // layout.
        layout.findViewById<Button>(R.id.nextTarget).text = getString(R.string.next)

        targets.add(
            Target.Builder()
                .setAnchor(spotTarget)
                .setShape(Circle((spotTarget.height / 2).toFloat() + 30))
                .setOverlay(layout)
                .setOnTargetListener(TourConnectStep(layout, this))
                .build(),
        )

        //2nd
        spotTarget = findViewById<View>(R.id.serversBtn)
        spotView = FrameLayout(this)
        val layout2 = getLayoutInflater().inflate(R.layout.layout_target, spotView)
        targets.add(
            Target.Builder()
                .setAnchor(spotTarget)
                .setShape(RoundedRectangle((spotTarget.height + 30).toFloat(), (spotTarget.width + 30).toFloat(), dpToPx(10)))
                .setOverlay(layout2)
                .setOnTargetListener(TourLocationStep(layout2, this))
                .build()
        )

        //third
        spotTarget = findViewById<View>(R.id.menuBtn)
        spotView = FrameLayout(this)
        val layout3 = getLayoutInflater().inflate(R.layout.layout_target, spotView)
        targets.add(
            Target.Builder()
                .setAnchor(spotTarget)
                .setShape(Circle((spotTarget.height / 2).toFloat() + 50))
                .setOverlay(layout3)
                .setOnTargetListener(TourMenuStep(layout3, this))
                .build()
        )


        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColorRes(R.color.spotlightBackground)
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(EmptyTourCallback())
            .build()

        // The next buttons are wired after start. Each one advances the shared spotlight, and
        // spotlight stays stored so onConnectClicked can finish it.
        spotlight?.let { spot ->
            spot.start()

            layout.findViewById<Button>(R.id.nextTarget).setOnClickListener {
                spot.next()
            }

            layout2.findViewById<Button>(R.id.nextTarget).setOnClickListener {
                spot.next()
            }

            layout3.findViewById<Button>(R.id.nextTarget).setOnClickListener {
                spot.next()
            }
        }
    }


    /**
     * In mode 1, V2Ray stops only when the state can stop (Connecting or Connected). Any other
     * mode, including null, takes the OpenVPN branch, which disconnects on every state except
     * Stopped, so Idle there disconnects. forceStop true always stops.
     */
    private fun toggleConnection(forceStop: Boolean? = false) {
        if (connectMode == 1) {
            if (forceStop == true || connectionState.canStop()) {
                stopV2ray()
            } else {
                startV2ray()
            }
        } else {
            if (forceStop == true || connectionState != ConnectionState.Stopped) {
                disconnectOpenVpn()
            } else {
                connectOpenVpn()
            }
        }
    }


    // personal ad card
    private fun setupPersonalAd() {
        // The card shows only when the ad switch is on and lastVersion is at least 401. A missing
        // lastVersion counts as 0 and keeps the card hidden. Persian fields are URL-decoded, and
        // the others are used as they are.
        pAdButton = findViewById(R.id.pAdButton)
        personalAdCard = findViewById(R.id.personal_ad)
        pAdImage = findViewById(R.id.pAdImage)
        pAdTitle = findViewById(R.id.pAdTitle)
        pAdDesc = findViewById(R.id.pAdDesc)

        val enabledFa = getLanguage(this) == "fa"
        val enabled = appConfig?.versionConfig()?.personalAd?.switch == true
        if (enabled) {
            val configAd = appConfig?.versionConfig()?.personalAd
            val url = configAd?.url
            val verCode = configAd?.lastVersion ?: 0
            if (verCode >= 401) {
                pAdDesc?.text = if (enabledFa) Uri.decode(configAd?.descFa) else configAd?.desc
                pAdTitle?.text = if (enabledFa) Uri.decode(configAd?.titleFa) else configAd?.title
                Glide.with(applicationContext).load(configAd?.image).into(pAdImage!!)
                pAdButton?.text = if (enabledFa) Uri.decode(configAd?.buttonFa) else configAd?.button
                personalAdCard?.setOnClickListener {
                    openUrl(url)
                }
                pAdButton?.setOnClickListener {
                    openUrl(url)
                }

                personalAdCard?.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Resets vpnStatusLive to false and registers for the action only from inside the app
     * (RECEIVER_NOT_EXPORTED). It then sends message 1 to the service.
     */
    fun registerStatusReceiver() {

        Log.d("vtest", "start listen broadccast")

        vpnStatusLive.setValue(false)

        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter("fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        MessageUtil.sendMsg2Service(application, 1, "")
    }

    /**
     * Needs both VPN permission and a non-empty SELECTED_SERVER. With no server stored, it returns
     * without starting anything or changing state.
     */
    fun startV2ray() {

        Log.d("vtest", "start v2")
        val prepareIntent = VpnService.prepare(this)
        // Without VPN permission the system prompt is launched and nothing starts here; its
        // result is handled in vpnPermissionLauncher.
        if (prepareIntent != null) {

            vpnPermissionLauncher.launch(prepareIntent)
            return
        }
        Log.d("vtest", "start v2")

        // SELECTED_SERVER is read from the default store that MmkvManager's import fills.
        val selectedServer = mmkvDefault?.decodeString("SELECTED_SERVER")
        if (selectedServer.isNullOrEmpty()) {
            return
        }

        Log.d("vtest", "start v2-1")
        V2RayServiceManager.startV2Ray(this)

    }

    /**
     * unregisterReceiver throws when the receiver is not registered. Swallowing that lets
     * detachMode and releaseAndExit both call this.
     */
    fun unregisterStatusReceiver() {
        try {
            unregisterReceiver(statusReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Keys 11 and 31 map to Connected, and keys 12, 32 and 41 map to Stopped. Anything else,
     * including a null intent read as 0, maps to Connecting. Key 31 also marks an attempt. Every
     * broadcast ends in onStateChanged with the mapped or overridden state.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {

            if (intent != null)
                Log.d("vtest", "new broadcast " + intent.getIntExtra("key", 0))
            Log.d("vtest", "recieved new : ")

            val key = intent?.getIntExtra("key", 0)

            var status = if (key == 11 || key == 31) {
                ConnectionState.Connected
            } else if (key == 12 || key == 41 || key == 32) ConnectionState.Stopped else ConnectionState.Connecting
            Log.d("vtest", "v2 status " + status + " == " + intent?.getIntExtra("key", 0))

            when (intent?.getIntExtra("key", 0)) {
                11 -> {

                    vpnStatusLive.setValue(true)
                }
                12 -> {
                    vpnStatusLive.setValue(false)
                }

                31 -> {

                    connectTrying = true
                    vpnStatusLive.setValue(true)
                }

                32, 41 -> {
                    vpnStatusLive.setValue(false)
                }

                61 -> {
                    // A content of 0 means retry: the attempt flag is set and AppConfig retries
                    // with the balloon shown. Any other value forces Connected and the 5 s delayed
                    // path.
                    if (intent.getIntExtra("content", 0) == 0) {
                        connectTrying = true
                        appConfig?.retryConnection(BalloonShowCallback(this@HomeActivity))
                    } else {
                        status = ConnectionState.Connected
                        onConnected(true)
                    }
                }

            }
            onStateChanged(status)
        }
    }


    /**
     * Registered as a field so it exists before the activity starts, as the result API requires. A
     * grant restarts V2Ray with startPending set. A refusal forces a stop through the current
     * mode.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        if (result.resultCode == RESULT_OK) {
            Log.d("vtest", "calling v2 after accept")

            startPending = true
            showConnectingState()
            restartV2ray()
        } else {
            toggleConnection(true)
        }
    }


    // Endless rotation around the view's center
    private val spinAnimation = RotateAnimation(
        -360f,
        0f,
        RotateAnimation.RELATIVE_TO_SELF,
        0.5f,
        RotateAnimation.RELATIVE_TO_SELF,
        0.5f
    ).apply {
        duration = 5000
        repeatCount = RotateAnimation.INFINITE
    }


    /**
     * Only CONNECTED and NOPROCESS map to fixed states. Every other OpenVPN state string,
     * including null, counts as Connecting.
     */
    override fun updateState(
        state: String?,
        message: String?,
        resId: Int,
        level: ConnectionStatus?,
    ) {
        Log.i("mtest", "ovepn status : " + state)
        onStateChanged(when {
            state == "CONNECTED" -> {
                ConnectionState.Connected
            }
            state == "NOPROCESS" -> {
                ConnectionState.Stopped
            }
            else -> {
                ConnectionState.Connecting
            }
        })

    }

    override fun newLog(logItem: LogItem?) {

    }

    override fun setConnectedVPN(connected: String?) {
        Log.i("mtest", "ovepn connected : " + connected)
    }

    /**
     * The launch runs on a separate thread. The watchdog waits nextTimeout ms: 7000 on the first
     * call, then 8000, 9000 and 10000 after that. If mode 2 is still not Connected when it ends,
     * AppConfig retries with a balloon callback.
     */
    fun connectOpenVpn() {
        Thread { launchOpenVpn() }.start()
        connectTrying = true

        // Ticks only log. The result is decided in onFinish alone.
        connectTimer = object : CountDownTimer(nextTimeout().toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }
            override fun onFinish() {
                if (connectionState != ConnectionState.Connected && connectMode == 2) {
                    appConfig?.retryConnection(BalloonShowCallbackNoDisable(this@HomeActivity))
                }

            }
        }.also { it.start() }
        Log.i("mtest", "starting timer -----")
    }

    /**
     * Marks the disconnect as user-initiated and the profile as disconnected even when no service
     * is bound. Stop and pause go through the binder only, and a RemoteException is ignored.
     */
    fun disconnectOpenVpn() {
        Log.i("mtest", "dc from open")
        OpenVPNService.userDisconnected = true
        ProfileManager.setConntectedVpnProfileDisconnected(this)

        if (vpnService != null) {
            try {
                vpnService!!.stopVPN(true)
                vpnService!!.userPause(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (_: RemoteException) {
            }
            try {
                Log.i("mtest", "dc from open 3 ")
            } catch (e: Exception) {
            }
        }
    }

    /**
     * When the configured mode differs, it first forces a stop through the old mode, because
     * toggleConnection reads connectMode before it changes. It then detaches the old mode's hooks
     * and attaches the new ones. Values other than 1 and 2 leave connectMode as it was.
     */
    fun applyConnectMode() {
        val newConnectMode = appConfig?.connectMode()
        if (connectMode != newConnectMode) {
            toggleConnection(true)
        }

        when (newConnectMode) {
            1 -> {
                if (connectMode != 1) {
                    detachMode()
                    connectMode = 1
                    // Moves connectionState to Idle through onStateChanged. During an active mode
                    // 1 attempt, that path starts V2Ray again.
                    onStateChanged(ConnectionState.Idle)
                    registerStatusReceiver()
                }
            }
            2 -> {
                if (connectMode != 2) {
                    detachMode()
                    connectMode = 2
                    try {
                        VpnStatus.addStateListener(this)
                        VpnStatus.addLogListener(this)

                        // Bind to the OpenVPN service
                        val intent = Intent(this, OpenVPNService::class.java)
                        intent.action = "de.blinkt.openvpn.START_SERVICE"
                        // BIND_AUTO_CREATE creates the service if needed. vpnService stays null
                        // until onServiceConnected runs, and any failure here is swallowed.
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                    } catch (_: Exception) {}
                }
            }
        }
    }

    /**
     * An interstitial is shown only for a connection the user just started. Switches and retries
     * go straight to the result screen. startPending is cleared in both cases.
     */
    fun showResultWithAd() {
        if (adManager?.interstitial() != null && startPending) {
            adManager?.setAdCallback(object : AdManagerCallback() {
                override fun onAdDismissed() {
                    openResult()
                }
            })
            adManager?.interstitial()?.show(this)
        } else {
            openResult()
        }
        startPending = false
    }


    fun reloadServerList() {
        serverList = MmkvManager.decodeServerList()
        Log.d("vtest", "server list : " + serverList)
        updateCache()

        serverIndexLive.setValue(-1)
    }

    fun importCustomServer(server: String) {

        val profileItem = ServerConfig.create(EConfigType.CUSTOM)

        var link = server.substringAfter("file://")
        link = link.substringBefore("#")

        val shareLink = Utils.decode(link)
        val remarks = server.substringAfter("#")
        Log.d("vtest", "server: " + shareLink)
        profileItem.remarks = remarks
        profileItem.subscriptionId = subscriptionFilter
        profileItem.fullConfig = Gson().fromJson(shareLink, V2rayConfig::class.java)

        // This one key links the stored config, the raw JSON in mmkvServers and the serverList
        // entry.
        val key = MmkvManager.encodeServerConfig("", profileItem)
        mmkvServers?.encode(key, shareLink)
        serverList.add(key)

        serversCache.add(ServersCache(key, profileItem))

        reloadServerList()

    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it from other threads. The
     * button is disabled and shrinks to 80% over 300 ms.
     */
    fun showConnectingState() {
        runOnUiThread {
            buttonEnabled = false
            connectImage?.setImageResource(R.drawable.ic_button_cin)
            spinner?.visibility = View.VISIBLE
            connectBtnLayout?.animate()?.scaleY(0.8f)?.scaleX(0.8f)?.setDuration(300)
            btnText?.text = getString(R.string.wait)
        }
    }

    fun showIdleState() {
        runOnUiThread {
            buttonEnabled = true
            connectImage?.setImageResource(R.drawable.ic_button_nc)
            spinner?.visibility = View.INVISIBLE
            connectBtnLayout?.animate()?.scaleY(1f)?.scaleX(1f)
            btnText?.text = getString(R.string.start)
        }
    }


    /**
     * Stops only when the service last reported running. The 500 ms Rx timer then calls startV2ray
     * on the main thread.
     */
    fun restartV2ray() {
        if (vpnStatusLive.value == true) {
            stopV2ray()
        }

        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe { startV2ray() }
    }


    private fun startConnectedTimer(delayed: Boolean) {

        // With delayed true the result waits 5 seconds and a disconnect alarm is armed from dcAfter,
        // which must not be null. With delayed false the timer has 0 ms and finishes at once.
        val seconds = if (delayed) 5 else 0

        if (delayed) {
            val dcAfter = appConfig?.adConfig()?.dcAfter
            Log.d("vtest", "alaram is " + dcAfter)
            alarm?.cancelAlarm(this)

            alarm?.setAlarm(this, dcAfter!!)
        }
        // loadInterstitial(1) starts now, so an ad may be ready when showResultWithAd checks for
        // one.
        adManager?.loadInterstitial(1)

        // With 0 seconds, onFinish follows immediately. Either way, applyConnectedState runs on
        // the UI thread.
        adTimer = object : CountDownTimer((seconds.toLong() * 1000), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }

            override fun onFinish() {
                runOnUiThread {
                    applyConnectedState(this@HomeActivity)
                }
            }
        }.also { it.start() }
    }

    /**
     * Clears every attempt flag, stores connected as true and shows the stop label. It then opens
     * the result screen 500 ms later through a Handler on the current looper, which is the main
     * one because this runs inside runOnUiThread.
     */
    private fun applyConnectedState(a: HomeActivity) {
        a.buttonEnabled = true
        a.connectTrying = false
        a.stateChanging = false
        a.appConfig?.setConnected(true)
        a.msgSent = false
        a.connectImage?.setImageResource(R.drawable.ic_button_c)
        a.spinner?.visibility = View.INVISIBLE
        a.connectBtnLayout?.animate()?.scaleY(1f)?.scaleX(1f)
        a.btnText?.text = a.getString(R.string.stop)
        // The 500 ms delay lets the restored button appear before the result screen opens.
        Handler().postDelayed({
            openResultScreen(a)
        }, 500)
    }

    private fun openResultScreen(a: HomeActivity) {
        a.showResultWithAd()
    }

    /**
     * For example, 10 at density 3.0 gives 30.0 px.
     */
    fun dpToPx(num: Int): Float = num * resources.displayMetrics.density

    /**
     * API 30 and up read real metrics from the context's display, which include system bars. Older
     * versions use getMetrics, which can report a smaller height.
     */
    private fun screenHeight(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val realMetrics = DisplayMetrics()
            context.display!!.getRealMetrics(realMetrics)
            return realMetrics.heightPixels
        } else {
            val realMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(realMetrics)
            return realMetrics.heightPixels
        }
    }

    fun onConnected(delayed: Boolean = false) {
        Log.d("vtest", "set connected called load ad : " + delayed)

        if (delayed) {
            startConnectedTimer(true)
        } else {
            startConnectedTimer(false)
        }
    }

    fun prepareConnection() {
        val previousMode = connectMode
        val newMode = appConfig?.connectMode()
        applyConnectMode()
        if (connectMode != 1) {
            disconnectOpenVpn()
            if (vpnProfile != null) {
                vpnManager?.getProfiles()?.clear()
                vpnManager?.saveProfileList(this)
            }
            configParser = ConfigParser()
            val bytes = appConfig?.serverInfo()?.trimIndent()?.toByteArray()
            val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(bytes!!)))
            configParser?.parseConfig(reader)
            val profile = configParser?.convertProfile()
            vpnProfile = profile
            profile?.g0 = true
            // A random name, so that getProfileByName below finds this profile and no other.
            profile?.mName = UUID.randomUUID().toString()
            val manager = ProfileManager.getInstance(this)
            vpnManager = manager
            manager?.addProfile(vpnProfile)
            vpnManager?.saveProfileList(this)
            vpnManager?.saveProfile(this, vpnProfile)
            vpnProfile = vpnManager?.getProfileByName(vpnProfile?.mName)
            if (previousMode != null) {
                if (stateChanging || connectTrying) {
                    connectOpenVpn()
                }
            }
        } else {
            MmkvManager.removeAllServer()
            val s = appConfig?.serverInfo()
            Log.d("vtest", "s : " + s)
            // serverInfo must not be null here, or the !! throws.
            if (s!!.startsWith("file://")) {
                importCustomServer(s)
            } else {
                importBatch(s)
            }
            if (previousMode != null) {
                if (stateChanging || connectTrying) {
                    // A changed or unknown mode goes through toggleConnection. The same mode
                    // restarts V2Ray so the freshly imported server is used.
                    if (newMode == null || previousMode != newMode) {
                        toggleConnection()
                    } else if (previousMode == newMode) {
                        restartV2ray()
                    }
                }
                // Set whenever an earlier mode existed, even when no reconnect follows. It stays
                // set until applyConnectedState or releaseAndExit clears it.
                stateChanging = true
            }
        }
    }


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Raises the timeout by 1 s per call and caps it: 6000 becomes 7000, then 8000, 9000 and
     * 10000, after which it stays at 10000.
     */
    private fun nextTimeout(): Int {
        if (timeoutMs < 10000) {
            timeoutMs += 1000
        }
        return timeoutMs
    }


    fun stopV2ray() {
        Utils.stopVService(this)
    }

    /**
     * Cancels both timers so neither fires after ResultActivity has opened.
     */
    fun openResult() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        connectTimer?.cancel()
        adTimer?.cancel()
        startActivity(Intent(this, ResultActivity::class.java))
    }

    /**
     * import config from sub
     *
     * @param subid subscription id
     */
    fun importBatch(list: String?, subid: String = "") {
        // With an empty subid, the current filter is used as the id and the import appends. With a
        // subid given, append is false.
        val subscriptionId = if (subid.isEmpty()) {
            subscriptionFilter
        } else {
            subid
        }
        val append = subid.isEmpty()
        var count = AngConfigManager.importBatchConfig(list, subscriptionId, append)
        // If the plain text imports nothing, it is decoded with Utils.decode and tried again. A
        // null list throws on that second try.
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(list!!), subscriptionId, append)
        }

        if (count > 0) {
            Log.d("vtest", "secuss")
            reloadServerList()
        } else {
            Log.d("vtest", "failure")
        }
    }


    /**
     * Undoes only what the current mode attached. A null mode does nothing.
     */
    fun detachMode() {

        when (connectMode) {
            1 -> {
                unregisterStatusReceiver()
            }
            2 -> {
                VpnStatus.removeStateListener(this)
                VpnStatus.removeLogListener(this)
                unbindService(serviceConnection)
            }
        }
    }

    /**
     * Skips keys with no decodable config. A server is kept when the subscription filter is empty
     * or matches its id, and when its remarks contain remarksFilter, where empty matches
     * everything.
     */
    @Synchronized
    fun updateCache() {
        serversCache.clear()
        for (key in serverList) {
            val serverConfig = MmkvManager.decodeServerConfig(key)
            serverConfig ?: continue

            if (!(subscriptionFilter.isNotEmpty()
                        && subscriptionFilter != serverConfig.subscriptionId)
            ) {
                if (remarksFilter.isEmpty() || serverConfig.remarks.contains(remarksFilter)) {
                    serversCache.add(ServersCache(key, serverConfig))
                }
            }
        }
    }

    /**
     * Only Connecting and Connected can stop. toggleConnection and onConnectClicked use canStop to
     * choose between stopping and starting.
     */
    enum class ConnectionState(private val stoppable: Boolean) {
        Idle(false),
        Connecting(true),
        Connected(true),
        Stopping(false),
        Stopped(false);

        fun canStop(): Boolean = stoppable
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every instance. onStateChanged calls it on
         * each state change whenever it is non-null.
         */
        private var stateCallback: ((ConnectionState) -> Unit)? = null
    }
}
