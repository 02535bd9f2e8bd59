package com.telmelio.lien;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupUser;
import com.telmelio.lien.Model.User;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a group from a name and the friends checked in the list. ModifyGroupActivity extends
 * this screen and sets group to the one being edited.
 */
public class CreateGroupActivity extends AppCompatActivity {

    /**
     * Null while creating; onSave then makes a new group.
     */
    protected Group group;

    protected EditText nameEdit;
    protected ListView memberList;
    /**
     * Row i of memberList shows friends.get(i).
     */
    protected List<User> friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("グループ作成");
        setSupportActionBar(toolbar);

        nameEdit = findViewById(R.id.group_name);

        // メンバーは友だちの中から選ぶ
        friends = User.findByRoleList(User.ROLE_TYPE_OTHER);
        List<String> names = new ArrayList<String>();
        for (User user : friends) {
            names.add(user.name);
        }
        memberList = findViewById(R.id.member_list);
        memberList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    public void onSave(View view) {
        String name = nameEdit.getText().toString();
        if (StringUtils.isBlank(name)) {
            Toast.makeText(this, "名前がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        if (group == null) {
            group = new Group();
        }
        group.name = name;
        group.save();

        // Checked friends not yet in the group are linked, unchecked ones are unlinked. Only
        // friends are touched, so the group's section user stays linked.
        for (int i = 0; i < friends.size(); i++) {
            User user = friends.get(i);
            if (memberList.isItemChecked(i)) {
                if (!group.isContainPersistentMember(user)) {
                    new GroupUser(group, user).save();
                }
            } else {
                group.unLinkMember(user);
            }
        }

        finish();
    }
}
