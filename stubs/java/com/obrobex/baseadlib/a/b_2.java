// Stands in for the maker's obfuscated ad load error (b_2), handed to a failed-load callback.
package com.obrobex.baseadlib.a;

public class b_2 {
    public final String message;

    public b_2(String message) {
        this.message = message;
    }
}
