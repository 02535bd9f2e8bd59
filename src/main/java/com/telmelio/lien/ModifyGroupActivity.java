package com.telmelio.lien;

import android.os.Bundle;

import com.telmelio.lien.Model.Group;

/**
 * The group creation screen filled with a stored group, whose id arrives as a long under
 * "com.telmelio.Lien.MainActivity.MODIFY_GROUP_TARGET". Saving is CreateGroupActivity.onSave.
 */
public class ModifyGroupActivity extends CreateGroupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("グループ編集");

        group = Group.load(Group.class, getIntent().getLongExtra("com.telmelio.Lien.MainActivity.MODIFY_GROUP_TARGET", 0));
        nameEdit.setText(group.name);

        // 現在のメンバーにチェックを付ける
        for (int i = 0; i < friends.size(); i++) {
            memberList.setItemChecked(i, group.isContainPersistentMember(friends.get(i)));
        }
    }
}
