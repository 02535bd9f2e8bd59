/*
 * Profile screen for one stored user, loaded by the long under
 * "com.telmelio.lien.TARGET_VIEW_USER_ID". The name and status message go into two edit fields,
 * and showImages draws the icon and background, both at start and after each image change. Images
 * come from the document picker, and the request code tells onActivityResult whether the picked
 * bitmap becomes the icon or the background. An image change saves the row at once, while text
 * edits are stored only by onSave, which refuses a blank name and closes the screen on success.
 */
package com.telmelio.lien;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a user's background, icon, name and status message, and lets each of them be changed.
 */
public class ViewUserActivity extends AppCompatActivity {

    /**
     * The two request codes tell onActivityResult which image the picked file replaces.
     */
    private static final int RESULT_PICK_ICON = 1001;
    private static final int RESULT_PICK_BACKGROUND = 1002;

    private User user;
    private ImageView iconImage;
    private ImageView backgroundImage;
    private EditText editName;
    private EditText editStatusMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user);

        long userId = getIntent().getLongExtra("com.telmelio.lien.TARGET_VIEW_USER_ID", 0L);
        user = User.load(User.class, userId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("プロフィール");
        setSupportActionBar(toolbar);

        iconImage = findViewById(R.id.icon_image);
        backgroundImage = findViewById(R.id.background_image);
        editName = findViewById(R.id.edit_name);
        editStatusMessage = findViewById(R.id.edit_status_message);

        editName.setText(user.name);
        editStatusMessage.setText(user.status_message);
        showImages();
    }

    private void showImages() {
        // The icon is requested at 100 by 100, and the background below at 1000 by 1000.
        iconImage.setImageBitmap(user.getIconImage(this, 100, 100));
        // null when no background is set, which leaves the view empty
        backgroundImage.setImageBitmap(user.getBackgroundImage(this, 1000, 1000));
    }

    /**
     * Opens the image picker for the icon or the background, by the tapped button.
     */
    public void onPickImage(View v) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Any button other than pick_icon opens the picker for the background.
        startActivityForResult(intent, v.getId() == R.id.pick_icon ? RESULT_PICK_ICON : RESULT_PICK_BACKGROUND);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the result code is checked here, so an OK result with any code other than
        // RESULT_PICK_ICON is stored as the background.
        if (resultCode == RESULT_OK && resultData != null) {
            Bitmap bitmap = BitmapUtility.decodeUri(this, resultData.getData(), 1000, 1000);
            if (requestCode == RESULT_PICK_ICON) {
                user.saveIconImage(this, bitmap);
            } else {
                user.saveBackgroundImage(this, bitmap);
            }
            // The save methods only set the file name, so the row is saved here.
            user.save();
            showImages();
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    public void onSave(View v) {
        String name = editName.getText().toString();
        // isBlank treats null, empty and whitespace-only text alike. For example, " " shows the
        // toast and the screen stays open with nothing saved.
        if (StringUtils.isBlank(name)) {
            Toast.makeText(this, "名前がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        user.name = name;
        user.status_message = editStatusMessage.getText().toString();
        // The status message is stored as typed, even when it is empty.
        user.save();

        finish();
    }
}
