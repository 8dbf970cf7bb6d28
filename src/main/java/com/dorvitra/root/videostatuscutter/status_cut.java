/*
 * Splits a chosen video into consecutive 30-second MP4 parts on a background thread, then offers
 * to share the parts. doInBackground reads the source duration, works out the part count and, for
 * each part, calls mux_vid_cut to copy the matching audio and video samples without re-encoding.
 * Each finished part is turned into a Uri, collected in cut_vid_arr and registered with the media
 * scanner, while progress is shown as a percentage in the wait dialog. When the work returns,
 * onPostExecute closes that dialog, shows a share prompt and deletes the source file. The task
 * expects its context to be a ProcessActivity.
 */
package com.dorvitra.root.videostatuscutter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class status_cut extends AsyncTask<String, Integer, Void> {
    /**
     * Root folder on external storage; all parts are written under its media/ subfolder.
     */
    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StatusCutter/";
    private String media_dir = home_dir + "media/";
    private Context context;
    private String out_fil;
    private Integer prog_stat;
    private double flot_prog_stat;
    private String vid_inp_path;
    private Long max_vid_tim;
    private Long max_vid_siz;
    /**
     * Length of each part in milliseconds; the split maths and the cut bounds all derive from it.
     */
    private Integer part_len_ms = 30000;
    private Integer max_iterations;
    private Dialog wait_per;
    private TextView tv_per;
    private Button cncl_btn;
    /**
     * Set from the UI thread by the cancel button and read only between parts, so the part being
     * cut always finishes first.
     */
    private Boolean is_cancelled = false;
    /**
     * Uris of the finished parts, in cut order, later sent as the share payload.
     */
    private ArrayList<Uri> cut_vid_arr = new ArrayList<>();
    private String dest_path;
    private static final String shr_dlog_neg = "cancel";
    private static final String shr_dlog_titl = "Complete !";
    private static final String shr_dlog_pos = "share";

    public status_cut(Context context, Dialog wait_per) {
        this.wait_per = wait_per;
        tv_per = this.wait_per.findViewById(R.id.tv_wait);
        cncl_btn = this.wait_per.findViewById(R.id.cncl_btn);
        this.context = context;
        // Cancelling only raises a flag; the task is not cancelled through AsyncTask, so
        // onPostExecute still runs and offers the parts cut so far.
        cncl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_cancelled = true;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //** Initialize process State
        flot_prog_stat = 0;
        prog_stat = (int) flot_prog_stat;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Receives the integer percentage passed to publishProgress after each part.
        tv_per.setText(values[0] + "%");
    }

    @Override
    protected Void doInBackground(String... params) {
        {
            vid_inp_path = params[0];
            // Current time in milliseconds, shared by every part name from this run so the parts
            // sort together.
            out_fil = get_filname();
            requestForPermission();
            //-------------- Meta retriever -------------------
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(vid_inp_path);
            //*****Get Duration for extracted video
            max_vid_tim = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //***** Split video in a loop ***** Video longer than 30 Secs *****

            if (max_vid_tim > part_len_ms) {
                //** Get maximum iterations needed to slice the video in intervals of 30 secs
                max_iterations = (int) (max_vid_tim / part_len_ms);
                //*this loop iterates the video by diving it in parts available from above and executes total parts of out put videos !
                if (max_vid_tim % part_len_ms != 0) {
                    max_iterations = max_iterations + 1;
                }

                for (int i = 0; i < max_iterations; i++) {
                    // Zero-padded index keeps names in order, for example part 2 becomes
                    // STS<millis>_002.mp4.
                    final String out_fil_nam_itr = "STS" + out_fil + "_" + String.format("%03d", i) + ".mp4";
                    // Percentage done after this part; with 3 parts this gives 33.3, 66.7 and 100,
                    // shown as 33, 66 and 100.
                    flot_prog_stat = (i + 1.0) / max_iterations * 100;
                    //***** cut the current part
                    dest_path = media_dir + out_fil_nam_itr;
                    try {
                        // Part i covers i*30000 to (i+1)*30000 ms, so part 1 of the 75 s example
                        // spans 30000 to 60000 ms; the last bound may pass the end, and reading
                        // then stops at end of stream.
                        mux_vid_cut(vid_inp_path, dest_path, part_len_ms * i, part_len_ms * i + part_len_ms, true, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    prog_stat = (int) flot_prog_stat;
                    publishProgress(prog_stat);
                    // From Android N a content Uri from the FileProvider is used instead of a
                    // plain file Uri, so receiving apps can read the part.
                    final Uri part_uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(context, "com.dorvitra.root.videostatuscutter.fileProvider", new File(dest_path))
                            : Uri.fromFile(new File(dest_path));
                    cut_vid_arr.add(part_uri);
                    // Registers the new file so gallery apps can find it.
                    MediaScannerConnection.scanFile(context, new String[]{dest_path}, new String[]{"video/mp4"}, null);
                    if (is_cancelled){
                        return null;
                    }
                }
                return null;
            }
            else {
                final String out_nam = "STS" + out_fil + "_0.mp4";
                dest_path = media_dir + out_nam;
                try {
                    // Short videos are copied whole: -1 bounds skip both the seek and the end
                    // check in mux_vid_cut.
                    mux_vid_cut(vid_inp_path, dest_path, -1, -1, true, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Uri part_uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, "com.dorvitra.root.videostatuscutter.fileProvider", new File(dest_path))
                        : Uri.fromFile(new File(dest_path));
                cut_vid_arr.add(part_uri);
                MediaScannerConnection.scanFile(context, new String[]{dest_path}, new String[]{"video/mp4"}, null);
                return null;
            }
        }
    }

    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Request code echoed back to the activity's permission result callback.
     */
    public final int EXTERNAL_REQUEST = 138;

    /**
     * Returns true when no runtime request is needed; otherwise asks the activity for both storage
     * permissions and returns false right away, since the grant arrives later through the
     * activity.
     */
    public boolean requestForPermission() {
        boolean result = true;
        /*
        This is the version check:
         * Android 6.0 (API 23) and above
         * the normal Java IO & File API is not enough..
         * so if version is Android 6.0 (API 23) and above,
         * we ask for permission at runtime
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {  //If there is no permission then result is false
                result = false;
                //then ask
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);

            }
        }
        return result;
    }

    /**
     * Only the write permission is checked.
     */
    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread once doInBackground returns, including after a cancel.
        wait_per.dismiss();
        shr_dilog();
        // The source video is deleted once the share prompt is shown.
        new File(vid_inp_path).delete();
    }

    /**
     * Both buttons return to HomeActivity and finish the current ProcessActivity; only the
     * positive button also sends the parts.
     */
    private void shr_dilog() {
        final AlertDialog.Builder shr_dialog = new AlertDialog.Builder(context);
        shr_dialog.setTitle(shr_dlog_titl);
        shr_dialog.setCancelable(false);
        shr_dialog.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent home_intent = new Intent(context, HomeActivity.class);
                context.startActivity(home_intent);
                ((ProcessActivity) context).finish();
            }
        });
        shr_dialog.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent home_intent = new Intent(context, HomeActivity.class);
                context.startActivity(home_intent);
                final Intent send_intent = new Intent();
                // Grants receivers read access to the content Uris in the payload.
                send_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                send_intent.setType("video/*");
                // Passes the whole list of part Uris under EXTRA_STREAM for the multiple-send
                // action.
                send_intent.putExtra(Intent.EXTRA_STREAM, cut_vid_arr);
                context.startActivity(send_intent);
                ((ProcessActivity) context).finish();
            }
        });
        shr_dialog.create().show();
    }

    //**** Generate a file name from the current time
    private String get_filname() {
        return (String.valueOf(new Date().getTime()));
    }

    // Copies the selected tracks between startMs and endMs into a new MP4 file
    private static void mux_vid_cut(String sourcePath,
                                    String destinationPath,
                                    int startMs, int endMs, boolean useAudio, boolean useVideo)
            throws IOException {
        // Used when no selected track reports a maximum sample size.
        final Integer defaultBufferSize = 40960;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(sourcePath);
        int trackCount = extractor.getTrackCount();
        // Set up muxer
        MediaMuxer muxer = new MediaMuxer(destinationPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Maps source track indexes to the muxer's track indexes for the sample-writing loop.
        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);
        int bufferSize = -1;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectCurrentFrame = false;
            // A track is kept when its MIME type is audio or video and that kind was requested;
            // other tracks are skipped.
            if (mime.startsWith("audio/") && useAudio) {
                selectCurrentFrame = true;
            } else if (mime.startsWith("video/") && useVideo) {
                selectCurrentFrame = true;
            }
            if (selectCurrentFrame) {
                extractor.selectTrack(i);
                int dstIndex = muxer.addTrack(format);
                indexMap.put(i, dstIndex);
                // The buffer must hold the largest sample of any kept track, so the largest
                // reported size wins.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }
        if (bufferSize < 0) {
            bufferSize = defaultBufferSize;
        }
        // Copy the rotation of the source video to the output video
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sourcePath);
        // Rotation must be set on the muxer before start, so it is read and applied here.
        String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (rotationString != null) {
            int degrees = Integer.parseInt(rotationString);
            if (degrees >= 0) {
                muxer.setOrientationHint(degrees);
            }
        }
        // Times are in microseconds; the extractor lands on the nearest sync sample, so a part may
        // begin slightly before or after startMs.
        if (startMs > 0) {
            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            muxer.start();
            long lastTimeUs = 0;
            while (true) {
                bufferInfo.offset = 0;
                // Reads one sample from whichever selected track comes next, so audio and video
                // stay interleaved in one loop; a negative size means end of stream.
                bufferInfo.size = extractor.readSampleData(buffer, 0);

                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    break;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    // Stops at the first sample past endMs; endMs of zero or less means no upper
                    // bound.
                    if (endMs > 0 && bufferInfo.presentationTimeUs > (endMs * 1000L)) {
                        break;
                    } else {
                        // A timestamp that goes backwards is pushed 1024 us past the previous one,
                        // so the times written stay increasing.
                        if (lastTimeUs > bufferInfo.presentationTimeUs && bufferInfo.size != 0) {
                            bufferInfo.presentationTimeUs = lastTimeUs + 1024;
                        }
                        bufferInfo.flags = extractor.getSampleFlags();
                        int trackIndex = extractor.getSampleTrackIndex();
                        muxer.writeSampleData(indexMap.get(trackIndex), buffer, bufferInfo);
                        lastTimeUs = bufferInfo.presentationTimeUs;
                        extractor.advance();
                    }
                }
            }
            // Finalises the MP4; a malformed source that throws IllegalStateException skips this
            // but still reaches the release calls.
            muxer.stop();
        } catch (IllegalStateException e) {
            // Swallow the exception due to malformed source.
        } finally {
            muxer.release();
            extractor.release();
        }
    }
}
