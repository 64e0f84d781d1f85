/*
 * List adapter for drawer entries that also answers position queries. It finds an entry by secured
 * object name or by fragment instance, and it computes wrapping next and previous positions.
 */
package de.zendero.office.views;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.zendero.office.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends BaseAdapter {

    private List<FragmentListItem> items = new ArrayList<>();
    private LayoutInflater layoutInflater;

    public FragmentListAdapter(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(FragmentListItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FragmentListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FragmentListItem item = items.get(position);
        // A new row is inflated on every call. A label string, when set, takes precedence over the
        // resource id.
        TextView textView = (TextView) layoutInflater.inflate(R.layout.drawer_list_item, null);
        if (item.getLabelResString() != null) {
            textView.setText(item.getLabelResString());
        } else {
            textView.setText(item.getLabelResId());
        }
        return textView;
    }

    /**
     * Wraps modulo size minus one, which leaves the last entry out of the cycle: with five
     * entries, position 3 gives 0. Returns -1 when the name is not found.
     */
    public int getNextItemPos(String currentSoName) {
        int next = -1;
        int current = getCurrentItemPos(currentSoName);
        if (current >= 0) {
            next = (current + 1) % (items.size() - 1);
        }
        return next;
    }

    public int getPreviousItemPos(String currentSoName) {
        int previous = -1;
        int current = getCurrentItemPos(currentSoName);
        if (current >= 0) {
            // Mirrors getNextItemPos: from position 0 it jumps to size minus two, for example 3
            // with five entries, which skips the last entry.
            previous = current - 1 < 0 ? items.size() - 2 : current - 1;
        }
        return previous;
    }

    /**
     * Entries without a secured object name never match, and the first matching entry wins.
     */
    private int getCurrentItemPos(String currentSoName) {
        int current = -1;
        for (FragmentListItem item : items) {
            if (currentSoName.equals(item.getSoName())) {
                current = items.indexOf(item);
                break;
            }
        }
        return current;
    }

    /**
     * Matches the stored instance by reference and returns null when no entry holds this fragment.
     */
    public FragmentListItem getItemForFragment(Fragment fragment) {
        for (FragmentListItem item : items) {
            if (item.getInstance() == fragment) {
                return item;
            }
        }
        return null;
    }
}
