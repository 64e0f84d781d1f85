/*
 * Base for activity-level views. Each keeps a reference to the office activity, handles clicks,
 * and makes itself the activity's active view through activate. It also defines the backend and
 * REST endpoint URLs.
 */
package de.zendero.office.views;

import android.view.View;

import de.zendero.office.OfficeActivity;

public abstract class AbstractView {

    protected static final String BACKEND_URL = "https://backend.example";
    protected static final String BACKEND_REST_URL = BACKEND_URL + "/rest";

    protected OfficeActivity activity;

    public AbstractView(OfficeActivity activity) {
        this.activity = activity;
    }

    public abstract void itemClicked(View view);

    public void activate() {
        activity.setActivatedView(this);
    }
}
