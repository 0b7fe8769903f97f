/*
 * Robolectric tests of MainActivity: screen setup, splash, banner, interstitials, the rating
 * dialog, remote switches, the promotion dialog and Back. Each test writes the "appconfig"
 * preferences first, may start a local HTTP server and store its address there, and only then
 * calls start(), so the activity sees them when it starts. The ad stubs report loads, openings and
 * closings as posted main-looper tasks, so tests advance the looper with idle() or waitFor()
 * before asserting. Interstitial closings are counted as log entries under the AdClose tag.
 * tearDown() destroys the activity and stops the server after each test.
 */
package com.velvotor.four.color.card;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Robolectric gives each test a fresh application, so preferences and captured logs start empty in
 * each one and the counts below are per test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact message of the rating dialog that offers to remove ads; alertMessage() results are
     * compared with it.
     */
    private static final String RATE_TO_REMOVE = "Give us 5 ★★★★★ review to remove the fullscreen ads?";
    /**
     * Promotion list served as androidtuiguang.json: both numeric fields are 1, and one of the
     * three packages is the app's own, which the dialog must leave out.
     */
    private static final String PROMOTION = "{\"xianshituiguang\":1,\"tuiguanggailv\":1,\"applist\":"
            + "[\"com.example.solitaire\",\"com.velvotor.four.color.card\",\"com.example.mahjong\"]}";

    private ActivityController<MainActivity> controller;
    private HttpServer server;
    /**
     * Paths asked of the server, added on the server's thread and read on the test thread, so a
     * thread-safe list is used.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // The launch-loop test destroys its activities itself, and the controller stays null when
        // start() was never reached.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // stop(0) closes the server at once without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", 0);
    }

    /** Serves the given files from 127.0.0.1, as the ad-config server would, and points the app at it. */
    private void serve(Map<String, String> files) throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back below for
        // the preference.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash is the file name: /androidtuiguang.json gives
            // androidtuiguang.json.
            String name = exchange.getRequestURI().getPath().substring(1);
            requested.add(name);
            byte[] body = files.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
            // Unknown names get 404; an empty body is sent with length -1, which tells HttpServer
            // there is no body, because 0 would mean a chunked body.
            exchange.sendResponseHeaders(files.containsKey(name) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Stored before start() so the activity fetches its files from this server.
        prefs().edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    private MainActivity start() {
        if (server == null) // nothing listens there: the ad-config server is out of reach
            prefs().edit().putString("server", "http://127.0.0.1:9/").commit();
        // setup() runs create, start, postCreate, resume and visible, so the activity's start code
        // has run when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task due in that
     * time; idle(0) runs only what is due now.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, draining the main looper after each sleep
     * so results posted back from background threads are applied, then fails the test if the
     * condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int interstitialsClosed() {
        return ShadowLog.getLogsForTag("AdClose").size();
    }

    /**
     * Null when no alert dialog has been shown in this test.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startsFullScreenLandscapeWithPageSplashAndBanner() {
        MainActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SystemWebView web = activity.findViewById(R.id.cordovaWebView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(0xff1b5e20, shadowOf(web).getBackgroundColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner.getParent() instanceof RelativeLayout);
        // getRules() is indexed by rule verb; RelativeLayout.TRUE at ALIGN_PARENT_BOTTOM means the
        // banner is pinned to the bottom edge.
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void bannerWrapsItsContentOnceLoaded() {
        MainActivity activity = start();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.findViewById(R.id.adView).getLayoutParams().height);
    }

    @Test
    public void launchStepShowsInterstitialThenHidesSplash() {
        prefs().edit().putBoolean("showfull", true).commit();
        View splash = start().findViewById(R.id.splashView);
        // At 4 s the splash must still be up, and by 6 s the interstitial has opened and closed
        // and the splash is hidden, so the launch step falls in between.
        idle(4);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(2);
        assertEquals(1, interstitialsClosed());
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void launchStepWithoutAdsHidesSplashAndPromptsOnSecondAndFourthLaunch() {
        // Preferences persist across the four activities, so whatever the app keeps there from one
        // launch carries into the next.
        for (int launch = 1; launch <= 4; launch++) {
            View splash = start().findViewById(R.id.splashView);
            idle(6);
            assertEquals(View.INVISIBLE, splash.getVisibility());
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // launch % 2 == 0 holds for launches 2 and 4; a dialog from an earlier launch was
            // dismissed, so isShowing() tells it apart from a new one.
            assertEquals(launch % 2 == 0, prompt != null && prompt.isShowing());
            if (prompt != null) {
                assertEquals("If you like the app, don't forget to rate us.", alertMessage());
                prompt.dismiss();
            }
            // Destroyed here so the next start() builds a new activity; tearDown() then skips the
            // last one as already destroyed.
            controller.pause().stop().destroy();
        }
        assertEquals(0, interstitialsClosed());
    }

    @Test
    public void launchStepWhenRatedShowsNeitherAdNorPrompt() {
        prefs().edit().putBoolean("showfull", true).putBoolean("rated", true).putInt("cnt", 1).commit();
        View splash = start().findViewById(R.id.splashView);
        idle(6);
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertEquals(0, interstitialsClosed());
        assertNull(alertMessage());
    }

    @Test
    public void gamePluginAsksForFullScreenAdsButNotOnceRated() throws Exception {
        prefs().edit().putBoolean("showfull", true).commit();
        MainActivity activity = start();
        PluginManager plugins = ((SystemWebView) activity.findViewById(R.id.cordovaWebView))
                .getCordovaWebView().getPluginManager();
        // Calls the plugin the way the page's JavaScript bridge would, with a callback id and a
        // JSON argument string; idle(0) then runs the stub's posted open and close.
        plugins.exec("GamePlugin", "dosth", "GamePlugin1", "[\"level\"]");
        idle(0);
        assertEquals(1, interstitialsClosed());
        // The "5^" argument must not show an ad, so the count stays at 1.
        plugins.exec("GamePlugin", "dosth", "GamePlugin2", "[\"5^\"]");
        idle(0);
        assertEquals(1, interstitialsClosed());
        assertFalse(plugins.getPlugin("GamePlugin").execute("other", new JSONArray("[\"level\"]"), null));
        // Set after start, so the plugin must read rated at call time for the third call to show
        // nothing.
        prefs().edit().putBoolean("rated", true).commit();
        plugins.exec("GamePlugin", "dosth", "GamePlugin3", "[\"level\"]");
        idle(0);
        assertEquals(1, interstitialsClosed());
    }

    @Test
    public void returningFromBackgroundShowsAnAdWhenSwitchedOn() {
        prefs().edit().putBoolean("showfull", true).putBoolean("showqiehuan", true).commit();
        MainActivity activity = start();
        // A pause and resume alone must not show an ad; only after TRIM_MEMORY_UI_HIDDEN, which
        // Android sends when the app's UI is hidden, does the next resume show one.
        controller.pause().resume();
        idle(0);
        assertEquals(0, interstitialsClosed());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().resume();
        idle(0);
        assertEquals(1, interstitialsClosed());
    }

    @Test
    public void thirdInterstitialClosingAsksForRatingAndRatingRemovesAds() {
        prefs().edit().putBoolean("showfull", true).putBoolean("showrate", true).commit();
        MainActivity activity = start();
        // idle(0) after each show runs the stub's posted open and close and any reload the app
        // asks for, so the next show finds an ad loaded.
        for (int i = 1; i <= 3; i++) {
            assertNull(alertMessage());
            activity.showFullAds();
            idle(0);
        }
        assertEquals(RATE_TO_REMOVE, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // getNextStartedActivity() takes the intent from Robolectric's record of started
        // activities.
        assertEquals(Uri.parse("market://details?id=com.velvotor.four.color.card"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(prefs().getBoolean("rated", false));
        activity.showFullAds();
        idle(0);
        // Once rated, the fourth call shows nothing and the count stays at 3.
        assertEquals(3, interstitialsClosed());
    }

    @Test
    public void unityAdFinishingAtThirdAdCountAsksForRating() {
        prefs().edit().putBoolean("showfull", true).putBoolean("showrate", true).putBoolean("showqiehuan", true).commit();
        MainActivity activity = start();
        activity.showFullAds(); // the interstitial: count 1, then it reloads
        activity.showFullAds(); // not reloaded yet: Unity, count 2
        idle(0);
        assertNull(alertMessage());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().resume(); // back from the background: the interstitial, not counted
        activity.showFullAds(); // not reloaded yet: Unity, count 3
        idle(0);
        assertEquals(2, ShadowLog.getLogsForTag("UnityAds").size());
        // Counted ads reach 3 through one interstitial closing and two Unity finishes, so a Unity
        // finish must also be able to trigger the rating dialog.
        assertEquals(RATE_TO_REMOVE, alertMessage());
    }

    @Test
    public void backExitsWithoutPromotion() {
        prefs().edit().putBoolean("showtuiguang", true).commit(); // switched on, but the list can't be had
        MainActivity activity = start();
        // With no list fetched, Back must finish at once instead of showing a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteSwitchesAreAppliedAndKept() throws Exception {
        // The config file is named after the app's package; this full id and the stored
        // YOUR_ADMOB_FULLSCREEN_ID both have 24 characters, while SHORT_ID in the next test does
        // not.
        serve(Map.of("com.velvotor.four.color.card.json", "{\"quanping\":1,\"quguangen\":1,\"max\":1,\"min\":1,"
                + "\"qiehuan\":1,\"pop1\":1,\"pop2\":2,\"pop3\":4,\"full\":\"REMOTE_ADMOB_FULLSCREEN1\"}"));
        MainActivity activity = start();
        // fullid changing shows that the fetched config was applied, so the other flags can then
        // be checked.
        waitFor(() -> "REMOTE_ADMOB_FULLSCREEN1".equals(prefs().getString("fullid", null)));
        assertTrue(prefs().getBoolean("showfull", false));
        assertTrue(prefs().getBoolean("noadschance", false));
        assertTrue(prefs().getBoolean("showrate", false));
        assertTrue(prefs().getBoolean("showqiehuan", false));
        activity.showFullAds();
        idle(0);
        assertEquals(RATE_TO_REMOVE, alertMessage()); // pop1 = 1: the first closing asks
    }

    @Test
    public void keptRateChanceAndFullIdOfAnotherLengthStay() throws Exception {
        // noadschance is set false beforehand and must stay false after a config that has
        // quguangen = 1.
        prefs().edit().putBoolean("noadschance", false).commit();
        serve(Map.of("com.velvotor.four.color.card.json", "{\"quanping\":0,\"quguangen\":1,\"max\":1,\"min\":1,"
                + "\"qiehuan\":1,\"full\":\"SHORT_ID\"}"));
        start();
        // showqiehuan turning true shows that the config was read; the extra 200 ms lets any
        // remaining writes land before the checks on values that must not change.
        waitFor(() -> prefs().getBoolean("showqiehuan", false));
        Thread.sleep(200);
        assertFalse(prefs().getBoolean("showfull", false));
        assertFalse(prefs().getBoolean("noadschance", true));
        assertFalse(prefs().getBoolean("showrate", false));
        // SHORT_ID is refused, so the stored id stays at YOUR_ADMOB_FULLSCREEN_ID.
        assertEquals("YOUR_ADMOB_FULLSCREEN_ID", prefs().getString("fullid", null));
    }

    private MainActivity startWithPromotion() throws Exception {
        prefs().edit().putBoolean("showfull", true).commit();
        // Only the promotion list is served, so the per-app config request gets a 404.
        serve(Map.of("androidtuiguang.json", PROMOTION));
        MainActivity activity = start();
        // adManager is built on the main thread from the fetched list, so polling it shows that
        // the promotion is ready.
        waitFor(() -> activity.adManager != null);
        return activity;
    }

    private static LinearLayout promotion() {
        // The dialog's content frame holds the promotion layout as its only child: one image per
        // listed app, then the close button.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(0);
    }

    @Test
    public void promotionShowsOtherAppsAndOpensTheirMarketPage() throws Exception {
        MainActivity activity = startWithPromotion();
        activity.showFullAds(); // odds of 1: always the promotion
        LinearLayout content = promotion();
        assertEquals(3, content.getChildCount()); // two apps, own package left out, and the close button
        // Images are fetched on their own threads in no fixed order, so the test waits for one
        // request and then checks the other.
        waitFor(() -> requested.contains("com.example.mahjong_heng.png"));
        assertTrue(requested.contains("com.example.solitaire_heng.png"));
        // The first child is the solitaire image: tapping it must open its market page and close
        // the dialog.
        content.getChildAt(0).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.solitaire"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.mahjong"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checkActivities on, Robolectric fails a start for any intent nothing resolves, and
        // only the web address is registered, so the market link fails and the app must fall back
        // to the Play Store web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.showFullAds();
        promotion().getChildAt(1).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        activity.onBackPressed(); // the tapped promotion is closed: Back shows it again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backShowsPromotionFirstAndClosingItExits() throws Exception {
        MainActivity activity = startWithPromotion();
        // The first Back must show the promotion instead of finishing; its third child is the
        // close button, whose click must then finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        promotion().getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }
}
