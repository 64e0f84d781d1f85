/*
 * Describes one drawer entry: its label as a resource id or a string, the fragment class to show,
 * the instance set once it exists, whether sync is visible, and the secured object name it stands
 * for.
 */
package de.zendero.office.views;

import android.app.Fragment;

public class FragmentListItem {

    private String labelResString;
    private int labelResId;
    private Class fragmentClass;
    private Fragment instance;
    private boolean syncVisible;
    private String soName;

    /**
     * Entry without a secured object name, so name lookups in the adapter never find it.
     */
    public FragmentListItem(int labelResId, Class fragmentClass, boolean syncVisible) {
        this.labelResId = labelResId;
        this.fragmentClass = fragmentClass;
        this.syncVisible = syncVisible;
    }

    public FragmentListItem(int labelResId, Class fragmentClass, String soName) {
        this.labelResId = labelResId;
        this.fragmentClass = fragmentClass;
        this.syncVisible = true;
        this.soName = soName;
    }

    /**
     * Used when the label is a plain string. The adapter prefers this string over labelResId,
     * which stays 0.
     */
    public FragmentListItem(String labelResString, Class fragmentClass, String soName) {
        this.labelResString = labelResString;
        this.fragmentClass = fragmentClass;
        this.syncVisible = true;
        this.soName = soName;
    }

    public String getLabelResString() {
        return labelResString;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public Class getFragmentClass() {
        return fragmentClass;
    }

    public Fragment getInstance() {
        return instance;
    }

    /**
     * Until this is called, getInstance returns null and getItemForFragment cannot find this
     * entry.
     */
    public void setInstance(Fragment instance) {
        this.instance = instance;
    }

    public boolean isSyncVisible() {
        return syncVisible;
    }

    public String getSoName() {
        return soName;
    }
}
