/*
 * Construction has to come before any activity is built, so that bindService finds the registered
 * binders, and the host port is already listening when the screens fetch. After that, callers
 * alternate app actions with run(), which repeatedly idles every looper and hands queued
 * startService intents to their services. stop() must always be called, because it is the only
 * thing that closes the host and frees its fixed port.
 */
package com.galrivio.saudshuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;

import podcasthost.PodcastHost;

/**
 * Does the device's part for the app under Robolectric: serves the podcast host's folder on the
 * feed's loopback address, hands the bound services to bindService, delivers every started
 * service intent to its service (the bound instance for the two bound services, a new one for
 * the rest) and runs the loopers until no intent is left.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final PodcastHost podcastHost;
    final AudioService audioService;
    final AudioCacheService audioCacheService;
    /**
     * A single counter shared by all deliveries, so each start gets a new, increasing startId
     * whichever service receives it.
     */
    private int startId;

    AppHost(File hostFolder) throws IOException, InterruptedException {
        // The port is taken from the app's own feed URL string, so the app's requests to that URL
        // reach this host.
        podcastHost = startHost(new URL(app.getString(R.string.podcast_feed_url)).getPort(), hostFolder);

        // the device's shared storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background work runs at once, so a run ends with nothing left in flight
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        audioService = Robolectric.buildService(AudioService.class).create().get();
        audioCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screens bind with these intents
        bind(new Intent("com.galrivio.saudshuraim.audio.action.START", null, app, AudioService.class),
                audioService);
        bind(new Intent("com.galrivio.saudshuraim.AudioCache.action.START", null, app, AudioCacheService.class),
                audioCacheService);
    }

    private void bind(Intent intent, Service service) {
        // onBind is called once here, so every bindService with this intent gets the binder of the
        // instance created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * The host's fixed port may still be held by another run on this machine for a moment.
     */
    static PodcastHost startHost(int port, File folder) throws IOException, InterruptedException {
        // Each attempt builds a new host; there are up to 101 tries 300 ms apart, about 30
        // seconds, before the BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            PodcastHost host = new PodcastHost(port, folder);
            try {
                host.start();
                return host;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    /**
     * Runs the app until it waits for nothing: the loopers, then each started service intent.
     */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        // The 200-round cap ends a chain of services that keep starting each other; the method
        // then returns with intents still queued.
        for (int round = 0; round < 200; round++) {
            idleLoopers();
            // Loopers are idled before each intent is taken, so work posted by the previous start
            // can queue further starts first.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }

            String className = intent.getComponent().getClassName();
            // Intents for the two bound services go to the same instances that bindService hands
            // out, so the screens see the state those starts change.
            if (className.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (className.equals(AudioCacheService.class.getName())) {
                audioCacheService.onStartCommand(intent, 0, ++startId);
            } else {
                // Any other service is created afresh for each intent; the unchecked cast assumes
                // the component names a Service subclass.
                Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent)
                        .create().startCommand(0, ++startId);
            }
        }
    }

    private static void idleLoopers() {
        // Three passes, because idling one looper can post work to a looper that was already idled
        // in the same pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    void stop() {
        podcastHost.stop();
    }
}
