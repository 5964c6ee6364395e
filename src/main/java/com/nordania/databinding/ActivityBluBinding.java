/*
 * Inflates activity_blu and keeps typed references to its root LinearLayout, its Toolbar and its
 * BluView. An activity can pass getRoot() to setContentView and then use both views without
 * looking them up again.
 */
package com.nordania.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.bravinor.BluView;
import com.bravinor.R;

/**
 * View binding of layout activity_blu, written as the view binding compiler would generate it.
 */
public final class ActivityBluBinding {
    private final LinearLayout rootView;

    public final Toolbar toolbar;

    public final BluView bluView;

    private ActivityBluBinding(LinearLayout rootView, Toolbar toolbar, BluView bluView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.bluView = bluView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityBluBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_blu, null, false);
        // The cast requires the layout's top element to be a LinearLayout; findViewById gives null
        // for a missing id, and the binding keeps that null.
        return new ActivityBluBinding((LinearLayout) root, root.findViewById(R.id.toolbar), root.findViewById(R.id.bluView));
    }
}
