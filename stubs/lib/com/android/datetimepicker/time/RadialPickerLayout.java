/*
 * Stand-in for the outside library com.android.datetimepicker (time picker layout), which no
 * registry serves. Here it is only the frame that holds the platform TimePicker; callers see it
 * as the first parameter of OnTimeSetListener.onTimeSet.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
