// Stands in for the maker's obfuscated glide-transform ColorFilterTransformation (a_2).
package com.zjs.glidetransform;

import android.content.Context;

public class a_2 extends ColorFilterTransformation {
    public a_2(Context context, int color) {
        super(context, color);
    }
}
