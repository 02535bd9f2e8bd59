/*
 * Call record stored in the calls table, tied to a Content row and holding the call time as a
 * string.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.R;

@Table(name = "calls")
public class Call
    extends Model
{

    @Column(name = "content", onDelete = Column.ForeignKeyAction.CASCADE)
    public Content content;

    @Column(name = "call_time")
    public String callTime;

    public Call()
    {
        super();
    }

    /**
     * Sets both fields without saving; save() writes the row.
     */
    public Call(Content content, String time)
    {
        super();

        this.content = content;
        this.callTime = time;
    }

    /**
     * Ignores this record's fields: every call decodes the same call icon at the requested size.
     */
    public Bitmap getBitmap(Context context, int width, int height)
    {
        return BitmapUtility.decodeResource(context, R.drawable.ic_action_call_dark, width, height);
    }

}
