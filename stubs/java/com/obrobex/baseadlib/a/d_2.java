// Stands in for the maker's obfuscated ad request (d_2): the sources to try, in order, and the listener.
package com.obrobex.baseadlib.a;

import java.util.ArrayList;

public class d_2 extends ArrayList<c_2> {
    public final com.obrobex.baseadlib.a.b.a_2 listener;

    public d_2(com.obrobex.baseadlib.a.b.a_2 listener) {
        this.listener = listener;
    }
}
