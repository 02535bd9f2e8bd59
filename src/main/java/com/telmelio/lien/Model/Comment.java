/*
 * Text body of a message, stored in the comments table and linked to the Content it belongs to.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "comments")
public class Comment
    extends Model
{

    @Column(name = "content", onDelete = Column.ForeignKeyAction.CASCADE)
    public Content content;

    @Column(name = "body")
    public String body;

    public Comment()
    {
        super();
    }

    /**
     * Sets only the body; content must be assigned before saving for Content.comment() to find
     * this row.
     */
    public Comment(String body)
    {
        super();
        this.body = body;
    }
}
