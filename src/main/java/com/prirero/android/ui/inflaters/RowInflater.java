/*
 * Plain row inflater that uses the base holder and info types unchanged.
 */
package com.prirero.android.ui.inflaters;

public class RowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {

    protected static final String TAG = RowInflater.class.getSimpleName();
}
