package com.garbenor.moshafmurattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** الشاشة والخدمة متوصلين زي التطبيق: الضغط على سورة بيبعت PLAY، والشاشة بتقرا stateJson. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity a;
    private ServiceController<PlaybackService> service;

    /** ملف NNN.mp3 في مجلد الصوت بمدة حقيقية لـ ShadowMediaPlayer. */
    private ShadowMediaPlayer.MediaInfo audio(int n, int durMs) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(PlaybackService.audioDir(ctx), String.format("%03d.mp3", n));
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[64]); }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), info);
        return info;
    }

    private void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** يسلّم أوامر الشاشة للخدمة زي النظام، ويشغّل اللي في الطابور. */
    private JSONObject pump() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(PlaybackService.class, i).create();
            service.get().onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        a.showState();
        return new JSONObject(PlaybackService.stateJson());
    }

    private JSONObject playSecond() throws Exception {
        audio(2, 60000);
        open();
        a.rows[1].performClick();
        return pump();
    }

    @Test
    public void tappingPresentSurahPlaysIt() throws Exception {
        JSONObject st = playSecond();
        assertEquals("002.mp3", st.getString("file"));
        assertTrue(st.getBoolean("playing"));
        assertEquals(60000, st.getInt("dur"));
        assertEquals("سورة البقرة", a.nowTitle.getText().toString());
        assertTrue(a.rows[1].getText().toString().contains("موجودة"));
    }

    @Test
    public void pauseThenResume() throws Exception {
        playSecond();
        a.playPause.performClick();
        assertFalse(pump().getBoolean("playing"));
        a.playPause.performClick();
        assertTrue(pump().getBoolean("playing"));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        playSecond();
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onProgressChanged(a.seekBar, 30000, true);
        int pos = pump().getInt("pos");
        assertTrue(pos >= 30000 && pos < 31000);
    }

    @Test
    public void resumeAfterCompletionStartsFromZero() throws Exception {
        playSecond();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        JSONObject st = pump();
        assertTrue(st.getBoolean("ended"));
        assertFalse(st.getBoolean("playing"));
        a.playPause.performClick();
        st = pump();
        assertTrue(st.getBoolean("playing"));
        assertFalse(st.getBoolean("ended"));
        assertTrue(st.getInt("pos") < 1000);
    }

    @Test
    public void stopClearsStateAndEndsService() throws Exception {
        playSecond();
        a.stop.performClick();
        JSONObject st = pump();
        assertNull(service);
        assertEquals("", st.getString("file"));
        assertEquals("مفيش تشغيل", a.nowTitle.getText().toString());
    }

    @Test
    public void missingFileAndPlayerErrorReachTheScreen() throws Exception {
        open();
        a.rows[2].performClick();
        pump();
        assertTrue(a.status.getText().toString().contains("الملف مش موجود"));
        assertNull(service);
        File log = new File(a.getFilesDir(), "log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("003.mp3"));

        audio(4, 60000).scheduleErrorAtOffset(1000, 1, -1004);
        a.refreshList();
        a.rows[3].performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject st = pump();
        assertTrue(st.getBoolean("ended"));
        assertTrue(a.status.getText().toString().contains("(1/-1004)"));
    }

    @Test
    public void focusLossPausesButCanDuckDoesNot() throws Exception {
        playSecond();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(pump().getBoolean("playing"));
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(pump().getBoolean("playing"));
    }
}
