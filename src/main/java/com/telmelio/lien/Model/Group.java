/*
 * Group record holding a name, with members linked through GroupUser rows and messages through
 * GroupContent rows, both found by their _group column. It loads or creates the group's talk
 * config on demand and keeps one shared section-role user linked as a member. It filters members
 * and contents by role and membership, and deletes itself with all linked rows in a single
 * transaction.
 */
package com.telmelio.lien.Model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Table(name = "groups")
public class Group
    extends Model
{

    @Column(name = "name")
    public String name;

    /**
     * Not a column: an in-memory cache filled by groupTalkConfig() and dropped by
     * clearGroupTalkConfigCache().
     */
    private GroupTalkConfig groupTalkConfig;

    /**
     * Returns the cached config, else the stored one whose _group is this id, else a new saved
     * one, so the first call on a group without a config writes a row.
     */
    public GroupTalkConfig groupTalkConfig()
    {
        if (groupTalkConfig == null) {
            groupTalkConfig = new Select()
                    .from(GroupTalkConfig.class)
                    .where("_group = ?", getId())
                    .executeSingle();
        }

        // No stored config yet: create and persist one for this group
        if (groupTalkConfig == null) {
            groupTalkConfig = new GroupTalkConfig();
            groupTalkConfig.group = this;
            groupTalkConfig.save();
        }

        return groupTalkConfig;
    }

    /**
     * Call this after the config row changes elsewhere so the next groupTalkConfig() queries
     * again.
     */
    public void clearGroupTalkConfigCache()
    {
        this.groupTalkConfig = null;
    }

    public List<GroupContent> contents()
    {
        return getMany(GroupContent.class, "_group");
    }

    public List<GroupUser> groupUsers()
    {
        return getMany(GroupUser.class, "_group");
    }

    public Group()
    {
        super();
    }

    public Group(String name)
    {
        super();
        this.name = name;
    }

    /**
     * Returns the single section-role user, creating and saving it on first use, and links it to
     * this group; an existing link is not duplicated.
     */
    public User section()
    {
        if (User.existsByRole(User.ROLE_TYPE_SECTION) == false) {
            User sectionUser = new User("section", User.ROLE_TYPE_SECTION);
            sectionUser.save();

            GroupUser groupUser = new GroupUser(this, sectionUser);
            groupUser.save();

            return sectionUser;
        } else {
            User u = User.findByRole(User.ROLE_TYPE_SECTION);
            if (!GroupUser.existsByGroupMember(this, u)) {
                GroupUser groupUser = new GroupUser(this, u);
                groupUser.save();
            }

            return u;
        }
    }

    public List<User> memberExceptSection()
    {
        List<GroupUser> groupUsers = groupUsers();

        List<User> users = new ArrayList<User>();
        for (GroupUser groupUser : groupUsers) {
            // Section-role users are skipped, so the list holds every other linked user.
            if (groupUser.user.role == User.ROLE_TYPE_SECTION) {
                continue;
            }

            users.add(groupUser.user);
        }

        return users;
    }

    public List<User> member()
    {
        List<GroupUser> groupUsers = groupUsers();

        List<User> users = new ArrayList<User>();
        for (GroupUser groupUser : groupUsers) {
            users.add(groupUser.user);
        }

        return users;
    }

    public List<GroupContent> getContentsByExistsMember()
    {
        List<GroupContent> allContents = contents();
        List<User> allUsers = member();

        List<GroupContent> contents = new ArrayList<GroupContent>();
        for (GroupContent content : allContents) {
            // Keeps a message if its author is still a member or has the owner role, so the
            // owner's messages stay even without a GroupUser link.
            if (allUsers.contains(content.user) || content.user.role == User.ROLE_TYPE_OWN) {
                contents.add(content);
            }
        }

        return contents;
    }

    public boolean isContainPersistentMember(User user)
    {
        List<GroupUser> groupUsers = groupUsers();
        for (GroupUser groupUser : groupUsers) {
            // Compares ids with Objects.equals because getId() returns a boxed Long, where ==
            // would compare references.
            if (Objects.equals(groupUser.user.getId(), user.getId())) {
                return true;
            }
        }

        return false;
    }

    public void unLinkMember(User user)
    {
        List<GroupUser> groupUsers = groupUsers();
        // Deletes every link for this user, so duplicate links all go.
        for (GroupUser groupUser : groupUsers) {
            if (Objects.equals(groupUser.user.getId(), user.getId())) {
                groupUser.delete();
            }
        }
    }

    public static List<Group> findAll()
    {
        return new Select()
                .from(Group.class)
                .execute();
    }

    /**
     * Each GroupContent.deleteAll opens its own transaction nested in this one, so a failure
     * anywhere rolls back the whole group.
     */
    public void deleteAll(Context context)
    {
        ActiveAndroid.beginTransaction();

        try {
            List<GroupContent> contents = contents();
            for (GroupContent content : contents) {
                content.deleteAll(context);
            }

            List<GroupUser> groupUsers = groupUsers();
            for (GroupUser groupUser : groupUsers) {
                groupUser.delete();
            }

            // The group row goes last, after the rows that point at it.
            delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
