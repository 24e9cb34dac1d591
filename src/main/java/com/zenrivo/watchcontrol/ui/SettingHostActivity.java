/*
 * Lets the user override the server host, set the IS_REDUCE_AMOUNT flag and turn file logging on
 * or off. The confirm and cancel buttons update both the stored HOST preference and the live host
 * held by DataManager. The recovery and reduce buttons only write the boolean preference. The log
 * switch starts from the stored LogToFile value; when toggled, it saves the new value, applies it
 * to LogWriter and also closes the screen.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.utils.LogWriter;

/**
 * Settings screen for the server host, the traffic-reduction flag and file logging. Every button
 * writes to the shared "com.zenrivo.watchcontrol.preference" file in MODE_MULTI_PROCESS and then
 * closes the screen.
 */
public class SettingHostActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_setting);
        final EditText host = (EditText)findViewById(R.id.nickname_edit);
        TextView confirm = (TextView)findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // An empty or null field counts as no override: the preference gets an empty
                // string, but DataManager is handed the built-in default host, so it receives a
                // non-empty host even though the preference is blank. Any other text, including
                // whitespace only, is stored and applied unchanged.
                if (host.getText() == null || host.getText().length() == 0) {
                    editor.putString("HOST", "");
                    DataManager.getInstance(getApplicationContext()).setHost("im.server.example");
                } else {
                    editor.putString("HOST", host.getText().toString());
                    DataManager.getInstance(getApplicationContext()).setHost(host.getText().toString());
                }
                // commit writes synchronously, so the preference is on disk before finish closes
                // the screen; its boolean result is not checked.
                editor.commit();
                SettingHostActivity.this.finish(); 
            }
        });
        TextView cancel = (TextView)findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Cancel does more than close: it discards any override exactly like confirming an
                // empty field, clearing HOST and resetting DataManager to the default host.
                editor.putString("HOST", "");
                editor.commit();
                DataManager.getInstance(getApplicationContext()).setHost("im.server.example");
                SettingHostActivity.this.finish(); 
            }
        });
        TextView recovery = (TextView)findViewById(R.id.recovery_button);
        recovery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Recovery and reduce are a pair: recovery stores false and reduce stores true
                // under IS_REDUCE_AMOUNT. Neither touches DataManager, so any effect depends on
                // code that reads the preference later.
                editor.putBoolean("IS_REDUCE_AMOUNT", false);
                editor.commit();
                SettingHostActivity.this.finish(); 
            }
        });
        TextView reduce = (TextView)findViewById(R.id.reduce_button);
        reduce.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("IS_REDUCE_AMOUNT", true);
                editor.commit();
                SettingHostActivity.this.finish(); 
            }
        });
        Switch logswitch = (Switch)findViewById(R.id.log_switch);
        SharedPreferences sp = getSharedPreferences("com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
        // LogToFile defaults to false when the key is absent. The checked state is set before the
        // listener is attached, so restoring it here does not trigger a save or close the screen.
        boolean isSave = sp.getBoolean("LogToFile", false);
        logswitch.setChecked(isSave);
        logswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("LogToFile", isChecked);
                editor.commit();
                // The preference keeps the choice across restarts, while setLogToFile applies it
                // to LogWriter right away.
                LogWriter.setLogToFile(isChecked);
                SettingHostActivity.this.finish(); 
            }  
        });
    }

}
