// Stands in for the maker's obfuscated ad listener (a_2): view loaded, load failed, clicked.
package com.obrobex.baseadlib.a.b;

import android.content.Context;
import android.view.View;

public interface a_2 {
    void a(Context context, View view);

    void a(Context context, com.obrobex.baseadlib.a.b_2 error);

    void c(Context context);
}
