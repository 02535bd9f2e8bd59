/*
 * A message a soul can post unprompted, stored in the spontaneous table and deleted or updated
 * along with its soul. findBySoul lists one soul's messages by its id.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "spontaneous")
public class Spontaneous extends Model {

    @Column(name = "soul", onDelete=Column.ForeignKeyAction.CASCADE, onUpdate=Column.ForeignKeyAction.CASCADE)
    public Soul soul;

    @Column(name = "message")
    public String message = "";


    /**
     * soul must be non-null, and its getId() must be non-null too, because that Long is unboxed
     * into the long overload.
     */
    public static List<Spontaneous> findBySoul(Soul soul) {
        return findBySoul(soul.getId());
    }

    public static List<Spontaneous> findBySoul(long soul_id) {
        return new Select().from(Spontaneous.class)
                .where("soul = ?", soul_id).execute();
    }
}
