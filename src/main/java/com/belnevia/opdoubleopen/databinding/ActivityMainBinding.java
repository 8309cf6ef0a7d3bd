/*
 * Inflates activity_main, whose root view is itself a RecyclerView, and exposes that one view both
 * as the root and as recyclerView, so the two fields always refer to the same object.
 */
package com.belnevia.opdoubleopen.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnevia.opdoubleopen.R;

/** What view binding generates for activity_main, written by hand (no binding runtime is served). */
public final class ActivityMainBinding {
    @NonNull
    private final RecyclerView rootView;

    @NonNull
    public final RecyclerView recyclerView;

    private ActivityMainBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @NonNull
    public RecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // The cast requires the layout's root to be a RecyclerView, or it throws
        // ClassCastException; a null parent with attachToRoot false returns an unattached view,
        // ready for setContentView.
        RecyclerView root = (RecyclerView) inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root);
    }
}
