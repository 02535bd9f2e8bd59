/*
 * Edits one stored group-talk config row: the time-visibility check box and the background image,
 * each written to the database as soon as it changes. onCreate loads the row by its id, then fills
 * the check box before attaching its listener. A background is chosen through the system document
 * picker; onActivityResult matches the request code, decodes the picked URI through BitmapUtility,
 * hands the bitmap to the config, saves the row and toasts whether the image was stored. Clearing
 * the background goes through the config and saves the row the same way.
 */
package com.telmelio.lien;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Model.GroupTalkConfig;

/**
 * Settings of one group talk, whose config id arrives as a long under
 * GroupTalkActivity.CONFIG_ID. Every change is saved at once; GroupTalkActivity.onResume reloads
 * the config on return.
 */
public class GroupTalkConfigActivity extends AppCompatActivity {

    /**
     * Request code that links the picker's result back to onActivityResult; a result carrying any
     * other code is only passed to the superclass.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;

    private GroupTalkConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_talk_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("トーク設定");
        setSupportActionBar(toolbar);

        // With no extra, the id falls back to 0.
        config = GroupTalkConfig.load(GroupTalkConfig.class, getIntent().getLongExtra(GroupTalkActivity.CONFIG_ID, 0));

        // The listener is set after the initial state so that showing it saves nothing.
        CheckBox timeVisibility = findViewById(R.id.time_visibility);
        timeVisibility.setChecked(config.isTimeVisible());
        timeVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Maps the check box state onto the two stored constants, so checked is VISIBLE
                // and unchecked is HIDE.
                config.timeVisibility = isChecked ? GroupTalkConfig.TIME_VISIBILITY_VISIBLE : GroupTalkConfig.TIME_VISIBILITY_HIDE;
                config.save();
            }
        });
    }

    public void onPickBackground(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
    }

    public void onClearBackground(View view) {
        config.clearBackgroundImage(this);
        config.save();
        Toast.makeText(this, "背景画像を削除しました", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // All three checks must hold. A cancelled picker gives a non-OK code or null data, and
        // then the config is left untouched.
        if (requestCode == RESULT_PICK_IMAGE_FILE && resultCode == RESULT_OK && resultData != null) {
            Bitmap bitmap = BitmapUtility.decodeUri(this, resultData.getData(), 1000, 1000);
            // setBackgroundImage has already removed the old file, so the row is saved either way.
            boolean success = config.setBackgroundImage(this, bitmap);
            config.save();
            if (success) {
                Toast.makeText(this, "背景画像を設定しました", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "背景画像を保存できませんでした", Toast.LENGTH_SHORT).show();
            }
        }

        // Called for every request code, so results this screen does not handle still reach the
        // default handling.
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
