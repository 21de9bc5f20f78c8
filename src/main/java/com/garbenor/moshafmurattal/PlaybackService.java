/*
 * Runs a foreground service that plays one local audio file at a time and keeps playing in the
 * background. Commands arrive either as Intents in onStartCommand or as MediaSession callbacks,
 * and both routes call the same pause, resume, seek and stopAll methods. Playback is asynchronous:
 * startPlayback resets the state fields, releases any old player, enters the foreground and calls
 * prepareAsync; onPrepared then sets prepared and starts the audio. After each change the
 * notification is rebuilt from the current player state. The static INSTANCE lets stateJson take a
 * snapshot from outside the service.
 */
package com.garbenor.moshafmurattal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

import java.io.File;

/**
 * خدمة Foreground بتشغّل التلاوة بحيث يكمل التشغيل في الخلفية، مع إشعار تحكم
 * (تشغيل/إيقاف مؤقت/إغلاق) وعرض العنوان.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * onStartCommand dispatches on these actions, and the notification buttons built by action()
     * send PAUSE, RESUME and STOP back here.
     */
    public static final String ACTION_PLAY = "com.garbenor.moshafmurattal.PLAY";
    public static final String ACTION_PAUSE = "com.garbenor.moshafmurattal.PAUSE";
    public static final String ACTION_RESUME = "com.garbenor.moshafmurattal.RESUME";
    public static final String ACTION_SEEK = "com.garbenor.moshafmurattal.SEEK";
    public static final String ACTION_STOP = "com.garbenor.moshafmurattal.STOP";

    /**
     * The file extra is a name relative to an audio directory, not a full path; startPlayback
     * resolves it against each directory in turn.
     */
    public static final String EXTRA_FILE = "file";
    /** الاسم العربي اللي يظهر في إشعار التحكم (مثلاً "سورة البقرة"). */
    public static final String EXTRA_TITLE = "title";
    /**
     * Seek offset in milliseconds; ACTION_SEEK uses 0 when it is absent.
     */
    public static final String EXTRA_MS = "ms";

    /**
     * startForeground and notifyUpdate share this id, so each update replaces the one foreground
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 42;
    /**
     * Channel id; onCreate creates the channel before any notification uses it on API 26+.
     */
    private static final String CHAN = "playback";

    /** مرجع للخدمة الحيّة عشان stateJson يقرأ الحالة. */
    private static volatile PlaybackService INSTANCE = null;

    /**
     * Null between stops and the next PLAY. Calls on it are also guarded by prepared, because the
     * player only accepts start, pause and seek after onPrepared.
     */
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;

    private String currentFile = "";
    private String currentTitle = "المصحف المرتل للشيخ سامي حمدان"; // عنوان ظاهر في إشعار التحكم
    private int duration = 0;
    /**
     * ended is set by completion or error and cleared by seek, resume and a new PLAY. prepared is
     * true only between onPrepared and the next error, stop or PLAY.
     */
    private boolean ended = false;
    private boolean prepared = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // started service فقط — الأوامر بتيجي بـ Intents
    }

    /** حالة التشغيل الحالية كـ JSON للواجهة (لحظي، بدون انتظار callback). */
    public static String stateJson() {
        // The volatile field is read once so the whole snapshot uses one instance even if
        // onDestroy clears INSTANCE meanwhile.
        PlaybackService s = INSTANCE;
        JSONObject obj = new JSONObject();
        try {
            // Covers no service, no player, or a player still preparing. After onError, prepared
            // is false but ended is true, so the UI sees pos 0, playing false and ended true.
            if (s == null || s.player == null || !s.prepared) {
                obj.put("file", s == null || s.currentFile == null ? "" : s.currentFile);
                obj.put("pos", 0);
                obj.put("dur", s == null ? 0 : s.duration);
                obj.put("playing", false);
                obj.put("ended", s != null && s.ended);
            } else {
                obj.put("file", s.currentFile == null ? "" : s.currentFile);
                // The position is clamped so the UI never receives a negative value.
                obj.put("pos", Math.max(0, s.player.getCurrentPosition()));
                obj.put("dur", s.duration);
                obj.put("playing", s.player.isPlaying());
                obj.put("ended", s.ended);
            }
        } catch (Exception ignored) {
            // If a put fails, the numeric and boolean keys fall back to zero/false, and any "file"
            // value already written stays.
            try { obj.put("pos", 0); obj.put("dur", 0); obj.put("playing", false); obj.put("ended", false); } catch (Exception ignore) {}
        }
        return obj.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so stateJson sees the service only while it exists.
        INSTANCE = this;
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createChannel();
        session = new MediaSession(this, "MoshafMurattal");
        session.setActive(true);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopAll(); }
            // The long session position is cast to int milliseconds before reaching seek, which
            // clamps negatives.
            @Override public void onSeekTo(long pos) { seek((int) pos); }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or action does nothing. START_NOT_STICKY means the system will not
        // recreate the service after killing it.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case ACTION_PLAY:
                String file = intent.getStringExtra(EXTRA_FILE);
                String title = intent.getStringExtra(EXTRA_TITLE);
                // A PLAY without a title keeps the previous title in the notification.
                if (title != null) currentTitle = title;
                startPlayback(file);
                break;
            case ACTION_PAUSE: pause(); break;
            case ACTION_RESUME: resume(); break;
            case ACTION_STOP: stopAll(); break;
            case ACTION_SEEK: seek(intent.getIntExtra(EXTRA_MS, 0)); break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the session, and INSTANCE is cleared last.
        releasePlayer();
        if (session != null) { session.release(); session = null; }
        INSTANCE = null;
        super.onDestroy();
    }

    // ===== مكان ملفات الصوت =====
    static File audioDir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead. The mkdirs result is ignored.
        File root = ctx.getExternalFilesDir(null);
        if (root == null) root = ctx.getFilesDir();
        File d = new File(root, "audio");
        if (!d.exists()) { //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        }
        return d;
    }

    // ===== التشغيل =====
    private void startPlayback(String file) {
        // A PLAY without a file acts like STOP.
        if (file == null) { stopAll(); return; }
        currentFile = file;
        ended = false;
        prepared = false;
        duration = 0;
        // The old player is released before anything new is built. The service enters the
        // foreground before the file lookup, so the failure paths below remove the notification
        // again through stopAll.
        releasePlayer();
        startForegroundNow();

        // ابحث عن الملف في كل أماكن الصوت المتاحة
        File f = null;
        // The first directory holding a regular file with that name wins. Directory order comes
        // from audioDirs.
        for (File d : MainActivity.audioDirs(this)) {
            File candidate = new File(d, file);
            if (candidate.isFile()) { f = candidate; break; }
        }
        if (f == null) {
            // الملف مش موجود → سجّل الخطأ وبلّغ المستخدم بدل الصمت
            Log.w(this, "player", "الملف مش موجود: " + file + " في " + audioDir(this).getAbsolutePath(), new Exception("missing-file"));
            MainActivity.notifyPlaybackError("الملف مش موجود على التجهيز. نزّله تاني.");
            stopAll();
            return;
        }

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // The partial wake lock keeps the CPU running for playback while the screen is off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(f.getAbsolutePath());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // Playback starts in onPrepared, not here. Focus is requested right after the prepare
            // is queued.
            player.prepareAsync();
            requestFocus();
        } catch (Exception e) {
            Log.w(this, "player", "فشل التشغيل: " + file, e);
            MainActivity.notifyPlaybackError("مش قادر أشغّل الملف (" + Log.shortErr(e) + ")");
            stopAll();
        }
    }

    private void startForegroundNow() {
        Notification n = buildNotification();
        // The overload that takes a foreground service type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // duration is cached once, so stateJson does not have to query the player for it.
        duration = mp.getDuration();
        mp.start();
        updateSession(true);
        notifyUpdate();
    }

    public void pause() {
        // Does nothing unless playback is actually running, so a repeated PAUSE leaves the
        // notification untouched.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            updateSession(false);
            notifyUpdate();
        }
    }

    public void resume() {
        if (player != null && prepared) {
            // After completion, RESUME restarts from 0. For example, a finished 60000 ms track
            // plays again from the start.
            if (ended) { player.seekTo(0); ended = false; }
            requestFocus();
            player.start();
            updateSession(true);
            notifyUpdate();
        }
    }

    public void seek(int ms) {
        if (player != null && prepared) {
            ended = false;
            // Negative offsets become 0. Seeking does not change play or pause state, so the
            // session state is not updated here.
            player.seekTo(Math.max(0, ms));
            notifyUpdate();
        }
    }

    public void stopAll() {
        // The order is: free the player, clear state so stateJson reports an empty file, drop
        // focus, remove the notification, then stopSelf, which leads to onDestroy clearing
        // INSTANCE.
        releasePlayer();
        currentFile = "";
        prepared = false;
        ended = false;
        duration = 0;
        abandonFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // reset and release are guarded separately, so a failure in reset still lets release
            // run and player become null.
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // prepared stays true, so resume can rewind and replay the same file.
        ended = true;
        updateSession(false);
        notifyUpdate();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ended = true;
        // Clearing prepared makes pause, resume and seek no-ops until a new PLAY. The service
        // stays in the foreground.
        prepared = false;
        Log.w(this, "player", "MediaPlayer error what=" + what + " extra=" + extra, new Exception("mediaplayer-error"));
        MainActivity.notifyPlaybackError("الملف مش بيتشغل (" + what + "/" + extra + "). جرّب تنزّله تاني.");
        notifyUpdate();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // ===== تركيز الصوت (إيقاف مؤقت لما تطبيق تاني ياخد الصوت) =====
    private void requestFocus() {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, so abandonAudioFocusRequest receives the same
            // object that was requested.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this)
                        .build();
            }
            audio.requestAudioFocus(focusRequest);
        } else {
            audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        } else {
            audio.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full and transient losses pause playback. A can-duck loss is ignored, and nothing
        // resumes when focus comes back.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    // ===== الإشعار والوسائط =====
    private void createChannel() {
        // Notification channels exist only from API 26. Below that the builder works without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHAN, "تشغيل التلاوة",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private PendingIntent action(String action, int code) {
        Intent i = new Intent(this, PlaybackService.class);
        i.setAction(action);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31+. Request codes 2, 3
        // and 4 sit alongside 1, used for the open-app intent.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        // Play state is read live from the player on every rebuild rather than from a cached flag.
        boolean playing = player != null && prepared && player.isPlaying();
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHAN)
                : new Notification.Builder(this);
        b.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(currentTitle)
                .setContentText(playing ? "بيشتغل الآن" : "متوقف")
                .setContentIntent(openPi)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "إيقاف مؤقت" : "تشغيل",
                        action(playing ? ACTION_PAUSE : ACTION_RESUME, playing ? 2 : 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", action(ACTION_STOP, 4));

        if (session != null) {
            b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1));
        }
        return b.build();
    }

    private void notifyUpdate() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Failures while posting the notification are swallowed, so playback is never
            // interrupted by them.
            nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    private void updateSession(boolean playing) {
        if (session == null) return;
        PlaybackState.Builder b = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SEEK_TO);
        int pos = 0;
        // The position is read only from a prepared player and stays 0 otherwise.
        try { if (player != null && prepared) pos = player.getCurrentPosition(); } catch (Exception ignored) {}
        b.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, pos, 1f);
        session.setPlaybackState(b.build());
    }
}
