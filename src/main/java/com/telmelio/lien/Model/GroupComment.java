/*
 * Text body of a group message, stored in group_comments and linked through the group_content
 * column that GroupContent.comment() queries.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "group_comments")
public class GroupComment
        extends Model
{

    @Column(name = "group_content", onDelete = Column.ForeignKeyAction.CASCADE)
    public GroupContent groupContent;

    @Column(name = "body")
    public String body;

    public GroupComment()
    {
        super();
    }

    /**
     * Sets only the body; groupContent must be set before saving.
     */
    public GroupComment(String body)
    {
        super();
        this.body = body;
    }

}
