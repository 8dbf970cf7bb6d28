/*
 * Robolectric tests of the home screen's create-new flow. Setup registers a fake gallery provider
 * under the authority gallery, writes 100000 seeded random bytes to clip.mp4 in the cache folder,
 * taps the create button and keeps the chooser intent that HomeActivity starts. pick then answers
 * that chooser with a content URI, waits for the copy and checks that HomeActivity finishes after
 * starting ProcessActivity with the URI. The tests cover the chooser's shape, cancelled and empty
 * results, the byte-for-byte copy, an unreadable URI, and ProcessActivity's play and back actions.
 */
package com.dorvitra.root.videostatuscutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Random;

/** Picking a video on the home screen, its copy, and the process screen. */
@RunWith(RobolectricTestRunner.class)
public class PickCopyTest {

    /** Stands in for the phone's gallery app: serves the files of its cache folder as video/mp4. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI is reported as video/mp4, even one whose file does not exist.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the last path segment is used, so PICKED reads clip.mp4 from the same cache
            // folder that tapCreateNew writes into; a missing file makes open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * query, insert, delete and update do nothing, so a query against this provider gets a
         * null cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String PICKED = "content://gallery/clip.mp4";
    /**
     * Filled from Random(1), so the bytes are the same on every run and a wrong copy is unlikely
     * to match by chance.
     */
    private final byte[] video = new byte[100000];
    private HomeActivity home;
    private Intent chooser;

    @Before
    public void tapCreateNew() throws Exception {
        new LaunchTest().grantStorage();
        // Registers Gallery under the authority gallery, which is the host of PICKED.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        home = Robolectric.setupActivity(HomeActivity.class);
        new Random(1).nextBytes(video);
        Files.write(new File(home.getCacheDir(), "clip.mp4").toPath(), video);
        // The tap starts the chooser at once; keeping its intent lets receiveResult answer it
        // later.
        home.findViewById(R.id.crt_new_btn).performClick();
        chooser = shadowOf(home).getNextStartedActivity();
    }

    /** The picker hands back a video; returns the intent that the copy then starts. */
    private Intent pick(String uri) throws Exception {
        // receiveResult delivers onActivityResult for the request this chooser was started with,
        // as a real picker would.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // The start of ProcessActivity and the finish are checked only after the queued background
        // work and its main-thread follow-up have run.
        LaunchTest.awaitTasks();
        assertTrue(home.isFinishing());
        Intent process = shadowOf(home).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        // ProcessActivity gets the original content URI under sel_vid_uri, besides the copy's
        // path.
        assertEquals(uri, process.getStringExtra("sel_vid_uri"));
        return process;
    }

    @Test
    public void buttonOpensVideoChooserAndCancelledPickChangesNothing() throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());

        // A cancelled result and an OK result with no data intent must both be ignored: nothing
        // starts, nothing finishes, and the button and notice stay shown.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        LaunchTest.awaitTasks();
        assertTrue(home.findViewById(R.id.crt_new_btn).isShown());
        assertTrue(home.findViewById(R.id.txt_4_but).isShown());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void pickedVideoIsCopiedThenProcessScreenOpens() throws Exception {
        Intent process = pick(PICKED);
        // The copy lands at extras/porter.mp4, and that path is what is passed on as vid_inp_path.
        File copy = LaunchTest.home("extras/porter.mp4");
        assertEquals(copy.getPath(), process.getStringExtra("vid_inp_path"));
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        // The latest dialog is the copy's wait dialog, whose wait_pls_txt_uptd text must read 3
        // for these 100000 bytes.
        TextView chunks = ShadowDialog.getLatestDialog().findViewById(R.id.wait_pls_txt_uptd);
        assertEquals("3", chunks.getText().toString());
    }

    @Test
    public void unopenablePickShowsToastAndStillOpensProcessScreen() throws Exception {
        // missing.mp4 is not in the cache folder, so openFile throws; the app must still open
        // ProcessActivity after showing its toast.
        pick("content://gallery/missing.mp4");
        assertEquals("File Not Found or storage is full!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void processScreenPlaysPickedVideoAndBackGoesHome() throws Exception {
        // Starts ProcessActivity with the very intent the copy sent, so both extras are present.
        Activity process = LaunchTest.start(pick(PICKED));
        process.findViewById(R.id.thumbnail).performClick();
        Intent play = shadowOf(process).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(PICKED), play.getData());
        assertEquals("video/*", play.getType());

        // Back starts HomeActivity and then finishes, not just a plain finish.
        process.onBackPressed();
        LaunchTest.assertStarted(process, HomeActivity.class);
        assertTrue(process.isFinishing());
    }
}
