/*
 * Stand-in for Google Play services (maps), which is not served as a jar here and needs Google's
 * map servers: a plain solid area whose map keeps the markers added to it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFB7D7A8);
    }

    public GoogleMap getMap() {
        return map;
    }
}
