// Stand-in for ActiveAndroid's Select (not served by any registry): starts a query over one Model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
