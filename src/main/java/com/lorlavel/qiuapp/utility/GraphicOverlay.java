package com.lorlavel.qiuapp.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view laid over the camera preview.
 */
public class GraphicOverlay extends View {

    /**
     * It draws nothing of its own. Frames only carry it along to the listener.
     */
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
