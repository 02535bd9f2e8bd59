/*
 * Stand-in for the ActiveAndroid library, written for this project: the start of a query,
 * new Select().from(Model.class).
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
