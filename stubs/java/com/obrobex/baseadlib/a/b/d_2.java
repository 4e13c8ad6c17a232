// Stands in for the maker's obfuscated card ad listener (d_2): the same callbacks as a_2.
package com.obrobex.baseadlib.a.b;

public interface d_2 extends a_2 {
}
