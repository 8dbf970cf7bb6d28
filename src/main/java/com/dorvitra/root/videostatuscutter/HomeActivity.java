/*
 * Home screen that shows a banner ad, makes sure the app folders exist and lets the user pick a
 * video. The picked content URI and a fixed base path go to file_copy, which copies the video in
 * the background while a non-cancelable wait dialog shows its progress. file_copy then opens
 * ProcessActivity and finishes this activity. A storage grant arriving later triggers
 * dload_dir_init again.
 */
package com.dorvitra.root.videostatuscutter;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HomeActivity extends AppCompatActivity {

    private TextView notice_tv;
    private Button crt_new;
    private static final int SELECT_VIDEO = 100;
    private Dialog pls_wait;

    /**
     * Base path with no extension; file_copy appends one taken from the picked video's MIME type,
     * so video/mp4 gives ".../extras/porter.mp4".
     */
    private String inp_vid_str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StatusCutter/extras/porter";

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        notice_tv = findViewById(R.id.txt_4_but);

        crt_new = findViewById(R.id.crt_new_btn);

        // Runs on a background thread and may open the storage permission prompt on this activity.
        new dload_dir_init(this).execute();

        pls_wait = new Dialog(this);
        pls_wait.setCancelable(false);
        // requestFeature has to come before setContentView on the dialog, or Android throws.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // This layout holds the wait_pls_txt_uptd view that file_copy looks up in its constructor,
        // so content must be set before any copy starts.
        final View inf_per = getLayoutInflater().inflate(R.layout.wait_pls, null);
        pls_wait.setContentView(inf_per);

        crt_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent vid_get = new Intent();
                vid_get.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                vid_get.setType("video/*");
                vid_get.setAction(Intent.ACTION_PICK);
                // The picker's answer comes back to onActivityResult tagged with SELECT_VIDEO
                // (100).
                startActivityForResult(Intent.createChooser(vid_get, "select a video"), SELECT_VIDEO);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, a null result or another request code leaves the screen as it was.
        if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK && null != data) {
            crt_new.setVisibility(View.INVISIBLE);
            notice_tv.setVisibility(View.INVISIBLE);
            pls_wait.show();
            Uri selectedVideoUri = data.getData();
            // Arguments are the source content URI as a string and the destination base path.
            new file_copy(this, pls_wait).execute(selectedVideoUri.toString(), inp_vid_str);
        }

    }

    /** The storage grant arrives after dload_dir_init has run, so the folders are made again then. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new dload_dir_init(this).execute();
        }
    }
}
