/*
 * Base for stored rows: holds the row id, -1 until an insert succeeds, and the creation time
 * Database fills from _created.
 */
package jp.melnerex.orm;

import java.util.Date;

public abstract class Model {

    public static final String COL_ID = "_id";

    public static final String CREATE_DATE = "_created";

    private long _id = -1L;

    private Date _created = null;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public Date getCreated() {
        return _created;
    }
}
