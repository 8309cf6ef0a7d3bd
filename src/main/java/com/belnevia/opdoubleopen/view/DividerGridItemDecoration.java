package com.belnevia.opdoubleopen.view;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** Draws the theme's list divider between the rows. */
public class DividerGridItemDecoration extends DividerItemDecoration {
    public DividerGridItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
