package com.elnonex.monkey.androapp2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elnonex.monkey.androapp2020.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Plays the part of Android's system for the app under Robolectric, which records started
 * services and binds nothing: it delivers each started-service intent to one instance of the real
 * service class (created on first use, destroyed once it stops itself), binds the screen's
 * services through their real onBind, lets IntentService, AsyncTask and main-thread work finish,
 * and gives MediaPlayer and MediaMetadataRetriever what a device's decoder reads from the files
 * (duration, ID3v1 title, artist, album and year). The tests and the start use it alike.
 */
public final class AndroidOs {
    private static final int UNKNOWN_DURATION = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private final Map<Long, String> assetsByOffset = new HashMap<>();
    private final Map<String, Integer> durations = new HashMap<>();
    private final ThreadPoolExecutor asyncTasks = new ThreadPoolExecutor(
            2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;
    private int bindsSeen;

    /** Installs the system for this test: the screen's bound services and the media files. */
    public AndroidOs() {
        // A new process: no receivers left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        DataSource.setFileDescriptorTransform((fd, offset) ->
                assetsByOffset.getOrDefault(offset, fd + "@" + offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durations.getOrDefault(keyOf(source), UNKNOWN_DURATION), 0));
        registerAssets(Paths.get("src/main/assets"));
        bind(AudioService.class, "com.elnonex.monkey.androapp2020.audio.action.START",
                "com.elnonex.monkey.androapp2020.audio.action.PLAY");
        bind(AudioCacheService.class, "com.elnonex.monkey.androapp2020.AudioCache.action.START");
    }

    /**
     * Starts the sample content server (stubs/) on the setting's address and makes its files
     * known to the decoders; the caller stops it.
     */
    public ContentServer startContentServer() throws IOException {
        ContentServer server = ContentServer.fromSetting(new File("."));
        server.start();
        registerRemote(server.getAddress(), Paths.get("stubs/content"));
        return server;
    }

    /** Makes the files under dir known as served at baseUrl, as a decoder reading them would. */
    private void registerRemote(String baseUrl, Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> registerMedia(
                    baseUrl + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/'),
                    file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs the system until nothing is left to do, for at most ten seconds. */
    public void settle() {
        runUntil(null, 10000);
    }

    /**
     * Runs the system until condition holds (with none, until nothing is left to do), or until
     * timeoutMillis has passed; answers whether it got there.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean busy = step();
            if (condition == null ? !busy : condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!busy) {
                sleep();
            }
        }
    }

    /** One round of the system's work; answers whether anything was or still is busy. */
    private boolean step() {
        boolean busy = false;
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        // Robolectric records a bind's intent as started too; a bind starts nothing.
        int binds = shadowOf(app).getBoundServiceConnections().size();
        for (int i = started.size() - 1; i >= 0 && bindsSeen < binds; i--) {
            if (bindIntents.stream().anyMatch(started.get(i)::filterEquals)) {
                started.remove(i);
                bindsSeen++;
            }
        }
        bindsSeen = binds;
        for (Intent each : started) {
            busy = true;
            deliver(each);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                try {
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                } catch (RuntimeException quit) {
                    // A looper that has quit has nothing more to run.
                }
            }
        }
        busy |= asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty();
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        ShadowLooper.idleMainLooper();
        stopFinishedServices();
        return busy;
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(serviceClass);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopFinishedServices() {
        for (Service service : services.values().toArray(new Service[0])) {
            int stopId = shadowOf(service).getStopSelfId();
            if (!bound.containsValue(service) && shadowOf(service).isStoppedBySelf()
                    && (stopId <= 0 || stopId == lastStartIds.getOrDefault(service, 0))) {
                services.remove(service.getClass());
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }

    /** Binds a service for the intents (of these actions) that the screen binds it with. */
    private void bind(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        bound.put(serviceClass, service);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            bindIntents.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, serviceClass), binder);
        }
    }

    private void registerAssets(Path assets) {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (Stream<Path> files = Files.walk(assets)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String name = assets.relativize(file).toString().replace(File.separatorChar, '/');
                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                    assetsByOffset.put(fd.getStartOffset(), "asset:" + name);
                    registerMedia("asset:" + name, file);
                } catch (IOException compressed) {
                    // Only assets stored uncompressed open as file descriptors.
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void registerMedia(String source, Path file) {
        try {
            byte[] data = Files.readAllBytes(file);
            int duration = durationOf(data);
            durations.put(source, duration);
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            int tag = data.length - 128;
            if (tag >= 0 && new String(data, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
                int[][] fields = {{MediaMetadataRetriever.METADATA_KEY_TITLE, 3, 30},
                        {MediaMetadataRetriever.METADATA_KEY_ARTIST, 33, 30},
                        {MediaMetadataRetriever.METADATA_KEY_ALBUM, 63, 30},
                        {MediaMetadataRetriever.METADATA_KEY_YEAR, 93, 4}};
                for (int[] field : fields) {
                    String value = new String(data, tag + field[1], field[2], StandardCharsets.ISO_8859_1)
                            .replace("\0", "").trim();
                    if (!value.isEmpty()) {
                        ShadowMediaMetadataRetriever.addMetadata(source, field[0], value);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Milliseconds of sound: from a WAV header, or from an MPEG-1 layer III frame's bit rate. */
    static int durationOf(byte[] data) {
        if (data.length > 44 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 4).equals("WAVE")) {
            int byteRate = 0;
            for (int at = 12; at + 8 <= data.length; ) {
                int size = le32(data, at + 4);
                if (ascii(data, at, 4).equals("fmt ")) {
                    byteRate = le32(data, at + 16);
                } else if (ascii(data, at, 4).equals("data") && byteRate > 0) {
                    return (int) (size * 1000L / byteRate);
                }
                at += 8 + size + (size & 1);
            }
        }
        int at = 0;
        if (data.length > 10 && ascii(data, 0, 3).equals("ID3")) {
            at = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
        }
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        for (; at + 4 < data.length; at++) {
            if ((data[at] & 0xff) == 0xff && (data[at + 1] & 0xfe) == 0xfa) {
                int rate = kbps[(data[at + 2] & 0xf0) >> 4];
                if (rate > 0) {
                    return (int) ((data.length - at) * 8L / rate);
                }
            }
        }
        return UNKNOWN_DURATION;
    }

    private static String keyOf(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    private static String ascii(byte[] data, int at, int length) {
        return new String(data, at, length, StandardCharsets.ISO_8859_1);
    }

    private static int le32(byte[] data, int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
