package com.telmelio.lien;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Form for a new friend: a name and a status message.
 */
public class CreateUserActivity extends AppCompatActivity {

    private EditText editName;
    private EditText editStatusMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("友だち追加");
        setSupportActionBar(toolbar);

        editName = findViewById(R.id.edit_name);
        editStatusMessage = findViewById(R.id.edit_status_message);
    }

    public void onSave(View v) {
        String name = editName.getText().toString();
        if (StringUtils.isBlank(name)) {
            Toast.makeText(this, "名前がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user is saved first so the Talk's user column gets its id. TalkActivity opens a
        // friend only through this Talk.
        User user = new User(name, User.ROLE_TYPE_OTHER);
        user.status_message = editStatusMessage.getText().toString();
        user.save();

        Talk talk = new Talk();
        talk.user = user;
        talk.save();

        finish();
    }
}
