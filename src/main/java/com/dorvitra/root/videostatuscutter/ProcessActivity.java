/*
 * Second screen, showing the video that file_copy saved locally. Its thumbnail comes from the
 * local copy. Tapping it plays the original content URI in an outside player. The button hides the
 * screen behind a wait dialog and passes the local path to status_cut. Back starts a fresh
 * HomeActivity, since that activity finished itself when the copy began.
 */
package com.dorvitra.root.videostatuscutter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class ProcessActivity extends AppCompatActivity {

    private ImageView thumb_vw;
    private String sel_vid_uri;
    private String vid_inp_path;
    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StatusCutter";
    private Dialog wait_per;
    private Button stat_cut;
    /**
     * Same watermark path that dload_dir_init builds as wter_path.
     */
    private String wtr_mrk = home_dir + "/extras/unnihc.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        thumb_vw = findViewById(R.id.thumbnail);

        sel_vid_uri = getIntent().getStringExtra("sel_vid_uri");
        // Both extras are put under these keys by file_copy.onPostExecute.
        vid_inp_path = getIntent().getStringExtra("vid_inp_path");

        // ThumbnailUtils returns null when the file cannot be decoded, and setImageBitmap(null)
        // then leaves the view empty.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(vid_inp_path, MediaStore.Video.Thumbnails.MINI_KIND);
        thumb_vw.setImageBitmap(bitmap);

        wait_per = new Dialog(this);
        wait_per.setCancelable(false);
        wait_per.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View inf_perc = getLayoutInflater().inflate(R.layout.wait_per, null);
        wait_per.setContentView(inf_perc);

        stat_cut = findViewById(R.id.btn_4status);

        thumb_vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sel_vid_uri is the picker's content URI, not the local copy.
                Intent vid_play = new Intent(Intent.ACTION_VIEW, Uri.parse(sel_vid_uri));
                vid_play.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                vid_play.setDataAndType(Uri.parse(sel_vid_uri), "video/*");
                startActivity(vid_play);
            }
        });

        stat_cut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                wait_per.show();
                thumb_vw.setVisibility(View.INVISIBLE);
                // Hidden so they can't be tapped again while the job runs behind the dialog.
                stat_cut.setVisibility(View.INVISIBLE);

                new status_cut(ProcessActivity.this, wait_per).execute(vid_inp_path);


            }
        });

    }

    @Override
    public void onBackPressed() {
        // A new HomeActivity is started explicitly because the earlier one was finished once the
        // copy began.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
