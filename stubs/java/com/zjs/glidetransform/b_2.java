// Stands in for the maker's obfuscated glide-transform BlurTransformation (b_2).
package com.zjs.glidetransform;

import android.content.Context;

public class b_2 extends BlurTransformation {
    public b_2(Context context, int radius) {
        super(context, radius);
    }
}
