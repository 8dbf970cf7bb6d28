/*
 * Background task that builds the folder tree StatusCutter, StatusCutter/media and
 * StatusCutter/extras under external storage. On API 23+ it first asks for storage access when
 * write permission is missing. The constructor fixes every path up front and doInBackground does
 * the work. The context must be an AppCompatActivity whenever a request is needed, because it is
 * cast to one.
 */
package com.dorvitra.root.videostatuscutter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class dload_dir_init extends AsyncTask<Void, Void, Void> {

    private String ext_dir;
    private String home_dir;
    private String media_dir;
    private String wtr_dload_url;
    private String extra_dir;
    private String wter_path;
    /**
     * Both permissions go out in one prompt, but only WRITE_EXTERNAL_STORAGE is checked before
     * asking.
     */
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * HomeActivity's onRequestPermissionsResult does not compare this code; it looks only at the
     * first grant result, which is WRITE_EXTERNAL_STORAGE.
     */
    public final int EXTERNAL_REQUEST = 138;

    private Context context;

    public dload_dir_init(Context context) {

        ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        home_dir = ext_dir + "/StatusCutter";
        media_dir = home_dir + "/media";
        extra_dir = home_dir + "/extras";
        wter_path = extra_dir + "/unnihc.png";
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Only asks on API 23+ when write access is missing. The folder steps below run whatever
        // the answer is. HomeActivity runs them again once the grant arrives.
        requestForPermission();
        Resources resources = context.getResources();
        // Kept in a field for the download done in check_wtr_mrk.
        wtr_dload_url = resources.getString(R.string.wter_url);

        // mkdirs also creates missing parents, so each of these calls works on its own, whatever
        // the order.
        dir_checker(home_dir);
        dir_checker(media_dir);
        dir_checker(extra_dir);
        return null;
    }

    /**
     * Returns false as soon as a prompt is issued; the user's answer arrives later in the
     * activity's onRequestPermissionsResult, not through this value.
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

    private void dir_checker(String dir_path) {
        File dir = new File(dir_path);
        boolean doesDirExist = dir.exists();

        // The non-short-circuit | evaluates both tests; a missing path, or one that is not a
        // directory, leads to mkdirs.
        if (!doesDirExist | !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /* Downloads the watermark image when it is not yet stored. */
    private void check_wtr_mrk(String file_path) {
        File wtr_mark = new File(file_path);
        boolean wotr_exists = wtr_mark.exists();

        if (!wtr_mark.isFile() | !wotr_exists) {
            try {
                // The output file is opened before connecting, so a failure after this point
                // leaves a file at file_path, and later calls treat the image as present.
                OutputStream wtr_out = new FileOutputStream(file_path);

                HttpURLConnection conn_wter = (HttpURLConnection) new URL(wtr_dload_url).openConnection();
                conn_wter.connect();

                InputStream wtr_mark_in = conn_wter.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength;

                // Copies 1 KB at a time until read returns -1 at end of stream.
                while ((bufferLength = wtr_mark_in.read(buffer)) != -1) {
                    wtr_out.write(buffer, 0, bufferLength);
                }

                wtr_mark_in.close();
                wtr_out.flush();
                wtr_out.close();

            } catch (MalformedURLException e1) {
                Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();
            } catch (IOException e2) {
                Toast.makeText(context, "Please make sure you are connected to internet!", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
