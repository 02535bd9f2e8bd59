/*
 * A join row that links one Group to one User, removed when either side is deleted.
 * existsByGroupMember answers a membership question by looking for such a row.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "groups_users")
public class GroupUser extends Model {

    @Column(name="_group", onDelete=Column.ForeignKeyAction.CASCADE)
    public Group group;

    @Column(name="user", onDelete=Column.ForeignKeyAction.CASCADE)
    public User user;

    public GroupUser() {
        super();
    }

    public GroupUser(Group _group, User _user) {
        this.group = _group;
        this.user = _user;
    }

    /**
     * Binds group.getId() and user.getId() as the two query parameters, so neither argument may be
     * null.
     */
    public static boolean existsByGroupMember(Group group, User user) {
        return new Select().from(GroupUser.class)
                .where("_group = ?", group.getId())
                .and("user = ?", user.getId())
                .exists();
    }

}
