/*
 * Declares a single callback that receives a View, named for a settings bottom view being shown.
 */
package com.lormenix.anydana.widget;

import android.view.View;

public interface OnSettingBottomViewShowListener {

    void OnBottomViewShow(View view);
}
