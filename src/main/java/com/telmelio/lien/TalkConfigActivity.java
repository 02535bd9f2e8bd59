/*
 * Edits one stored talk config row, which holds time visibility, whether the bot is enabled and
 * whether spontaneous messages are enabled, plus a background image. onCreate loads the row by the
 * long under TalkActivity.CONFIG_ID and copies its values into three switches. onChange writes all
 * three switch states back and saves them together, so a change to any one switch also rewrites
 * the other two from their current positions. The background is picked with the document picker
 * and stored in onActivityResult, and clearing it saves the row at once.
 */
package com.telmelio.lien;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Model.TalkConfig;

/**
 * Talk settings: time visibility, background image and the bot switches. Each change is saved at
 * once.
 */
public class TalkConfigActivity extends AppCompatActivity {

    /**
     * Only this request code is handled in onActivityResult.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1001;

    private TalkConfig config;
    private Switch timeVisibility;
    private Switch botEnable;
    private Switch spontaneousEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_config);

        // With no extra, the id falls back to 0.
        config = TalkConfig.load(TalkConfig.class, getIntent().getLongExtra(TalkActivity.CONFIG_ID, 0L));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("トーク設定");
        setSupportActionBar(toolbar);

        timeVisibility = findViewById(R.id.time_visibility);
        botEnable = findViewById(R.id.bot_enable);
        spontaneousEnable = findViewById(R.id.spontaneous_enable);

        // The switches mirror the stored row. isTimeVisible turns the stored visibility constant
        // into the boolean a switch needs.
        timeVisibility.setChecked(config.isTimeVisible());
        botEnable.setChecked(config.bot_enable);
        spontaneousEnable.setChecked(config.spontaneous_enable);
    }

    /**
     * Called by each of the three switches; all three are read and saved together.
     */
    public void onChange(View v) {
        // An unchecked switch stores TIME_VISIBILITY_HIDE.
        config.timeVisibility = timeVisibility.isChecked() ? TalkConfig.TIME_VISIBILITY_VISIBLE : TalkConfig.TIME_VISIBILITY_HIDE;
        config.bot_enable = botEnable.isChecked();
        config.spontaneous_enable = spontaneousEnable.isChecked();
        config.save();
    }

    public void onPickBackground(View v) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
    }

    public void onClearBackground(View v) {
        config.clearBackgroundImage(this);
        config.save();
        Toast.makeText(this, "背景画像を削除しました", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker gives a non-OK code or null data, and then nothing is stored.
        if (requestCode == RESULT_PICK_IMAGE_FILE && resultCode == RESULT_OK && resultData != null) {
            // setBackgroundImage has already removed the old file, so the row is saved either way.
            boolean success = config.setBackgroundImage(this, BitmapUtility.decodeUri(this, resultData.getData(), 1000, 1000));
            config.save();
            if (success) {
                Toast.makeText(this, "背景画像を設定しました", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "背景画像を保存できませんでした", Toast.LENGTH_SHORT).show();
            }
        }

        // Called for every request code, so other results still reach the default handling.
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
