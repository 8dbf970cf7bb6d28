/*
 * First-launch gate driven by a stored boolean. When the flag is set it forwards straight to
 * HomeActivity and finishes. Otherwise it waits for dload_dir_init to finish, stores the flag and
 * relaunches itself, so the second run takes the forwarding branch.
 */
package com.dorvitra.root.videostatuscutter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences statuscutter_dorvitra_app_prefs;
    private String main_executed;
    private SharedPreferences.Editor statuscutter_dorvitra_app_pref_editor;
    private String prefs_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statuscutter_dorvitra_app_prefs = getSharedPreferences(prefs_name, MODE_PRIVATE);
        // Turning the boolean into a string lets the switch cover exactly its two values, "true"
        // and "false".
        main_executed = String.valueOf(statuscutter_dorvitra_app_prefs.getBoolean("statuscutter_dorvitra_main_executed", false));
        switch (main_executed) {
            case "true":
                Intent homeAct = new Intent(this, HomeActivity.class);
                startActivity(homeAct);
                finish();
                break;
            case "false":
                setContentView(R.layout.activity_main);
                statuscutter_dorvitra_app_pref_editor = statuscutter_dorvitra_app_prefs.edit();
                dload_dir_init init_make = new dload_dir_init(this);
                try {
                    final Intent mainIntent = new Intent(this, MainActivity.class);
                    // get() blocks this thread until doInBackground returns, so the flag is
                    // written only after the folder steps have run.
                    init_make.execute().get();
                    statuscutter_dorvitra_app_pref_editor.putBoolean("statuscutter_dorvitra_main_executed", true);
                    statuscutter_dorvitra_app_pref_editor.apply();
                    statuscutter_dorvitra_app_pref_editor.commit();
                    // The relaunched instance reads the flag as true and goes on to HomeActivity.
                    startActivity(mainIntent);
                    finish();
                } catch (ExecutionException | InterruptedException ee) {
                    Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                }

        }
    }
}
