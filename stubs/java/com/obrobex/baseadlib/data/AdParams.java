// Stands in for the maker's ad request parameters: a unit id plus a Bundle of extras.
package com.obrobex.baseadlib.data;

import android.os.Bundle;

public class AdParams {
    private final String id;
    private final Bundle bundle = new Bundle();

    public AdParams(String id) {
        this.id = id;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
