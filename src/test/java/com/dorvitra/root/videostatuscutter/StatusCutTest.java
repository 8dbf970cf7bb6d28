/*
 * Robolectric tests of ProcessActivity's status button, which cuts the copied video into parts of
 * about 30 s in StatusCutter/media, shows progress in a wait dialog, hands the parts to the media
 * scanner, deletes the copy and ends in a Complete dialog. The Demuxer shadow replaces
 * MediaExtractor so that a part's bytes are just the sample indexes it holds, and
 * ShadowMediaMetadataRetriever supplies the duration. openCopy sets up the files and starts the
 * activity, cut then taps the button and waits for the background work, and parts lists what was
 * written. The tests cover part counts and boundaries, a long video, cancel, and sharing.
 */
package com.dorvitra.root.videostatuscutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** The status button cuts the copy into 30-second parts, then share or leave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatusCutTest.Demuxer.class)
public class StatusCutTest {

    /**
     * Stands in for the device's demuxer: one video track whose 4-byte samples hold their own
     * index, one every 0.5 s, with a sync sample every 10 s.
     */
    @Implements(MediaExtractor.class)
    public static class Demuxer {
        /**
         * Half a second per sample, so 20 samples span 10 s and 60 span 30 s.
         */
        static final long STEP_US = 500000;
        /**
         * Set by openCopy before the activity starts; no sample exists at or after this time.
         */
        static long durationUs;
        /**
         * Current sample number for this extractor, 0 until a seek or advance.
         */
        private long index;

        @Implementation protected void setDataSource(String path) { }
        @Implementation protected int getTrackCount() { return 1; }
        @Implementation protected MediaFormat getTrackFormat(int track) {
            return MediaFormat.createVideoFormat("video/avc", 320, 240);
        }
        @Implementation protected void selectTrack(int track) { }
        @Implementation protected void seekTo(long timeUs, int mode) {
            // Seeks snap to the nearest 10 s mark, always a sync sample, and ignore the mode: 30 s
            // gives round(3.0)*20 = 60, 34 s also gives 60, and 35 s gives 80; negative times
            // clamp to 0.
            index = Math.max(0, Math.round(timeUs / 10e6)) * 20;
        }
        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            // Returns -1 past the end, as the real extractor does when no sample is left.
            if (index * STEP_US >= durationUs) return -1;
            // Absolute put at offset, so the buffer's position does not move; samples() reads it
            // back as a big-endian int.
            buffer.putInt(offset, (int) index);
            return 4;
        }
        @Implementation protected long getSampleTime() { return index * STEP_US; }
        /**
         * Every 20th sample, one per 10 s, is a sync frame.
         */
        @Implementation protected int getSampleFlags() { return index % 20 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }
        @Implementation protected int getSampleTrackIndex() { return 0; }
        /**
         * Steps one sample and reports whether it is still before the end; at 65 s the last sample
         * is index 129, since 130 * 0.5 s is not below 65 s.
         */
        @Implementation protected boolean advance() { return ++index * STEP_US < durationUs; }
    }

    private ProcessActivity process;
    private Dialog waitDialog;
    private File copy;

    /** Opens the process screen on a copy, as file_copy leaves it, of a video of this length. */
    private void openCopy(long durationMs) throws Exception {
        new LaunchTest().grantStorage();
        // FileProvider keeps the roots of an earlier test's external storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        LaunchTest.home("media").mkdirs();
        copy = LaunchTest.home("extras/porter.mp4");
        copy.getParentFile().mkdirs();
        // Demuxer ignores the path and ShadowMediaMetadataRetriever answers by path, so one
        // placeholder byte is enough for the file to exist.
        Files.write(copy.toPath(), new byte[] {1});
        // The duration is keyed on this exact path, so the activity must read metadata from the
        // same path it gets in vid_inp_path.
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // The same length in microseconds: 65000 ms gives 65,000,000 us.
        Demuxer.durationUs = durationMs * 1000;
        process = (ProcessActivity) LaunchTest.start(new Intent(RuntimeEnvironment.getApplication(), ProcessActivity.class)
                .putExtra("sel_vid_uri", "content://gallery/clip.mp4").putExtra("vid_inp_path", copy.getPath()));
    }

    private void tapStatus() {
        process.findViewById(R.id.btn_4status).performClick();
        // Taken right after the tap, this is the wait dialog; later dialogs do not replace this
        // reference.
        waitDialog = ShadowDialog.getLatestDialog();
    }

    /** Cuts a video of this length with the status button; returns the parts that it made. */
    private File[] cut(long durationMs) throws Exception {
        openCopy(durationMs);
        tapStatus();
        LaunchTest.awaitTasks();
        return parts();
    }

    /** The parts in StatusCutter/media, by name. */
    private static File[] parts() {
        File[] parts = LaunchTest.home("media").listFiles();
        // listFiles gives no fixed order, so parts are sorted by name to match their numbering; a
        // missing media folder would make it null.
        Arrays.sort(parts);
        return parts;
    }

    private static int[] samples(File part) throws Exception {
        // asIntBuffer sees length / 4 ints, one per sample index Demuxer wrote.
        IntBuffer ints = ByteBuffer.wrap(Files.readAllBytes(part.toPath())).asIntBuffer();
        int[] samples = new int[ints.remaining()];
        ints.get(samples);
        return samples;
    }

    private static AlertDialog completeDialog() {
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes a different latest dialog fail here rather than at a button
        // tap.
        assertEquals("Complete !", shadowOf(done).getTitle());
        return done;
    }

    private static void tap(int button) {
        completeDialog().getButton(button).performClick();
        // AlertDialog button clicks are dispatched as a main-looper message, so idling is needed
        // before any started activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusButtonCutsThirtySecondParts() throws Exception {
        // 65 s should give parts covering 0–30 s, 30–60 s and 60–65 s.
        File[] parts = cut(65000);
        assertEquals(3, parts.length);
        HashSet<String> paths = new HashSet<>();
        for (int i = 0; i < parts.length; i++) {
            // With several parts the number follows _00, here _000 to _002.
            assertTrue(parts[i].getName().matches("STS\\d+_00" + i + "\\.mp4"));
            paths.add(parts[i].getPath());
        }
        int[] first = samples(parts[0]);
        // Each part includes the sample at its end time, so index 60 at 30 s both ends part 0 and
        // starts part 1; the last part stops at 129, the last sample before 65 s.
        assertEquals(0, first[0]);
        assertEquals(60, first[first.length - 1]);
        assertEquals(60, samples(parts[1])[0]);
        assertEquals(129, samples(parts[2])[samples(parts[2]).length - 1]);
        assertEquals("100%", ((TextView) waitDialog.findViewById(R.id.tv_wait)).getText().toString());
        // The media scanner gets exactly the part paths and nothing else.
        assertEquals(paths, ShadowMediaScannerConnection.getSavedPaths());
        assertFalse(copy.exists());
        assertTrue(completeDialog().isShowing());
    }

    @Test
    public void thirtySecondsOrLessGiveOnePart() throws Exception {
        // At 30 s advance stops before index 60, so the single part holds indexes 0 to 59, and its
        // name carries just _0.
        File[] parts = cut(30000);
        assertEquals(1, parts.length);
        assertTrue(parts[0].getName().matches("STS\\d+_0\\.mp4"));
        assertEquals(60, samples(parts[0]).length);
    }

    @Test
    public void videoPastThirtyFiveMinutesGivesNoEmptyPart() throws Exception {
        // 2400 s is exactly 80 times 30 s, so an extra empty part would break the count; each part
        // holds 61 samples give or take one, the last having 60.
        File[] parts = cut(2400000);
        assertEquals(80, parts.length);
        for (File part : parts) {
            assertEquals(part.getName(), 61, samples(part).length, 1);
        }
    }

    @Test
    public void cancelStopsAfterCurrentPartAndDialogCancelGoesHome() throws Exception {
        PausedExecutorService queue = new PausedExecutorService();
        // The paused executor holds the cutting task until runAll, so cancel is pressed before any
        // cutting begins.
        ShadowPausedAsyncTask.overrideExecutor(queue);
        openCopy(65000);
        tapStatus();
        waitDialog.findViewById(R.id.cncl_btn).performClick();
        queue.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Even with cancel pressed first, one part is still written before the cutting stops.
        assertEquals(1, parts().length);

        tap(DialogInterface.BUTTON_NEGATIVE);
        LaunchTest.assertStarted(process, HomeActivity.class);
        // The negative button goes home and starts nothing else.
        assertNull(shadowOf(process).getNextStartedActivity());
        assertTrue(process.isFinishing());
    }

    @Test
    public void shareSendsEveryPartAndGoesHome() throws Exception {
        File[] parts = cut(65000);
        tap(DialogInterface.BUTTON_POSITIVE);
        // The share intent is started first and HomeActivity after it, as the order of these two
        // reads requires.
        Intent send = shadowOf(process).getNextStartedActivity();
        LaunchTest.assertStarted(process, HomeActivity.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(parts.length, uris.size());
        for (int i = 0; i < parts.length; i++) {
            // Each part is shared through this FileProvider authority, in sorted part order, with
            // its file name as the last segment.
            assertEquals("com.dorvitra.root.videostatuscutter.fileProvider", uris.get(i).getAuthority());
            assertEquals(parts[i].getName(), uris.get(i).getLastPathSegment());
        }
        assertTrue(process.isFinishing());
    }
}
