package com.mivorio.dev283381.app337041;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import station.StationServer;

/**
 * The host's part of running the app under Robolectric, which Android does and Robolectric leaves
 * out: it hands a bound screen the service's own binder, delivers each startService intent to its
 * service, lets the player and the tag reader know the tracks' sources (each plays for a minute),
 * and runs the station stand-in on the port of the app's station setting.
 */
final class Host {
    static StationServer station;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    private Host() {
    }

    static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        station = StationServer.start(Uri.parse(app.getString(R.string.station_stream_url)).getPort());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An asset is opened anew for each use; its place in the app's package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tag reader reads what the files hold: the bundled tunes' and the station's songs' tags.
        for (int screen = 56344; screen <= 56366; screen++) {
            AssetFileDescriptor tune = app.getAssets().openFd("Radio" + screen + "/tune.wav");
            tags(DataSource.toDataSource("asset@" + tune.getStartOffset()), "Station Album", "2012");
            tune.close();
        }
        for (String song : new String[] {"song", "evening", "morning"})
            tags(DataSource.toDataSource(Uri.parse(app.getString(R.string.station_file_url)).buildUpon()
                .path("/files/" + song + ".wav").toString()), null, null);
        // Screens bind to the player with its START intent, or with a PLAY command before that.
        AudioService player = service(AudioService.class);
        for (String action : new String[] {"com.mivorio.dev283381.app337041.audio.action.START", player.getPlayAction()})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, AudioService.class), new ComponentName(app, AudioService.class),
                player.onBind(null));
    }

    private static void tags(DataSource source, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        if (album != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    static void stop() {
        station.stop();
        services.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        if (!services.containsKey(serviceClass))
            services.put(serviceClass, Robolectric.buildService(serviceClass).create().get());
        return (T) services.get(serviceClass);
    }

    /** Runs the main looper and delivers started services' intents until nothing is left. */
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
                deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Pumps until the condition holds, for ten seconds at most. */
    static boolean pumpUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pump();
            if (condition.call())
                return true;
        }
        return false;
    }

    private static void deliver(Intent intent) throws Exception {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        if (service instanceof IntentService) {
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
