package com.lanvedex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import lanvedex.framework.R;

/**
 * Shows pendingView in the common layout. pendingView must be set before this activity starts; it
 * stays set, so a recreated activity (e.g. after a rotation) shows the same view again.
 */
public class ActivityOfAViewFullscreen extends Activity {
    public interface Attachable {
        void attach(ActivityOfAViewFullscreen activity);
    }

    static View pendingView;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        ViewGroup vContainer = findViewById(R.id.view_container);
        // After a recreate the view is still in the previous activity's container.
        if(pendingView.getParent() != null)
            ((ViewGroup)pendingView.getParent()).removeView(pendingView);
        vContainer.addView(pendingView);
        // Attach runs after the view is added, so it is already in this activity's hierarchy.
        if(pendingView instanceof Attachable) {
            ((Attachable)pendingView).attach(this);
        }
    }
}
