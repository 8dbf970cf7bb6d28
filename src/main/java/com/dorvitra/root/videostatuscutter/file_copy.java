package com.dorvitra.root.videostatuscutter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background copy of a picked video from its content URI into a local file. doInBackground derives
 * the file's extension from the MIME type and streams the bytes, publishing a running chunk count
 * to the wait dialog's text view. onPostExecute then starts ProcessActivity with the URI and the
 * local path, dismisses the dialog and finishes the calling activity. The context must be an
 * Activity, and the dialog must already hold a layout with wait_pls_txt_uptd.
 */
public class file_copy extends AsyncTask<String, Integer, Void> {

    private Context context;
    private TextView prog_tv;
    private String inp_path;
    /**
     * Counts reads, not bytes: a 100,000-byte file read in full 40960-byte chunks shows 1, 2 and
     * 3.
     */
    private Integer prog_step = 0;
    private Dialog pls_wait;
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final int EXTERNAL_REQUEST = 138;
    private String extension;
    private String uri_src;

    public file_copy(Context context, Dialog pls_wait) {
        this.context = context;
        this.pls_wait = pls_wait;
        prog_tv = this.pls_wait.findViewById(R.id.wait_pls_txt_uptd);


    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // onProgressUpdate runs on the UI thread, so the TextView can be touched here.
        prog_tv.setText(String.valueOf(values[0]));
    }

    @Override
    protected Void doInBackground(String... params) {

        requestForPermission();

        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        uri_src = params[0];
        String destinationPath = params[1];
        // For "video/mp4" the extension is "mp4"; when MimeTypeMap knows no extension it returns
        // null, and the concatenation below then yields ".null".
        extension = mime.getExtensionFromMimeType(cR.getType(Uri.parse(uri_src)));
        inp_path = destinationPath + "." + extension;
        File inp_fl = new File(inp_path);

        // try-with-resources closes both streams even when a read or write throws.
        try (InputStream in_vid_str = context.getContentResolver().openInputStream(Uri.parse(params[0]));
             OutputStream copy_vid = new FileOutputStream(inp_fl)) {

            byte[] sec_in_buf = new byte[40960];
            int sec_len = 0;

            while ((sec_len = in_vid_str.read(sec_in_buf)) != -1) {
                copy_vid.write(sec_in_buf, 0, sec_len);
                prog_step++;
                publishProgress(prog_step);
            }
        } catch (FileNotFoundException e) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "File Not Found or storage is full!", Toast.LENGTH_SHORT).show());
        } catch (Exception e2) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Something wrong with file or storage is full! ", Toast.LENGTH_LONG).show());
        }
        // Errors end in a toast only; onPostExecute still runs and opens ProcessActivity.
        return null;
    }

    /**
     * Same check as in dload_dir_init: returns false once a prompt is issued, and the copy goes on
     * without waiting for the answer.
     */
    public boolean requestForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result = false;
                ((AppCompatActivity) context).requestPermissions(
                        EXTERNAL_PERMS,
                        EXTERNAL_REQUEST
                );
            }
        }
        return result;
    }

    public boolean canAccessExternalSd() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent fwd_to_proc = new Intent(context, ProcessActivity.class);
        fwd_to_proc.putExtra("sel_vid_uri", uri_src);
        fwd_to_proc.putExtra("vid_inp_path", inp_path);
        context.startActivity(fwd_to_proc);
        // The dialog belongs to this activity, so it is dismissed before finish() tears the window
        // down.
        pls_wait.dismiss();
        ((Activity) context).finish();

    }


}
