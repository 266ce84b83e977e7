/*
 * Generic callback that hands a listener the clicked view and its item of type T.
 */
package com.selnetro.android.adapters;

import android.view.View;

public interface OnItemClickListner<T> {
    void onItemClick(View view, T t);
}
