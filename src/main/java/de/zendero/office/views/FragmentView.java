/*
 * Single-button screen for one secured object. It builds a SecuredObject from the injected lock
 * JSON to fill the texts, icons and background. The main button is enabled only when the business
 * view holds tickets for the object. Two maintenance buttons, 'time' and 'mstr', are shown only
 * when matching maintenance tickets exist. A click becomes a command name, and executeCommand
 * passes the matching CommandRunnable to the business view. That runnable disables the button
 * until the business view calls back.
 */
package de.zendero.office.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zendero.office.R;

public class FragmentView extends AbstractBizFragment {

    private SecuredObject securedObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // jsonLock and soName must be injected before the view is created.
        securedObject = new SecuredObject(jsonLock);
        View view = inflater.inflate(R.layout.fragment_view, container, false);
        View btn1 = view.findViewById(R.id.btn1);
        btn1.setEnabled(businessView.hasTicketsForSecuredObjectWithName(soName));
        ((TextView) view.findViewById(R.id.fragment_description)).setText(securedObject.getDescription());
        ((TextView) view.findViewById(R.id.fragment_detail)).setText(securedObject.getDetail());
        ((TextView) btn1.findViewById(R.id.btn1_text_view)).setText(securedObject.getBtn1Label());
        ((ImageView) btn1.findViewById(R.id.btn1_icon)).setImageDrawable(securedObject.getBtn1Icon());
        ((ImageView) view.findViewById(R.id.background_image)).setImageDrawable(securedObject.getBackground());
        checkMaintenanceButtons(view);
        // Registers the blur listener for the lower field and returns the same view.
        return activateBlurOnLowerField(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        changeActionBar();
        businessView.fragmentViewCreated();
    }

    @Override
    public void updateView() {
        // Finds the button through the activity, so the fragment must be attached, and checks the
        // tickets again.
        getActivity().findViewById(R.id.btn1).setEnabled(businessView.hasTicketsForSecuredObjectWithName(soName));
    }

    /**
     * INVISIBLE keeps each button's layout space, so the screen does not shift when ticket
     * availability changes.
     */
    private void checkMaintenanceButtons(View view) {
        if (businessView.hasTicketsForMaintenance(soName, "time")) {
            view.findViewById(R.id.time).setEnabled(true);
            view.findViewById(R.id.time).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.time).setEnabled(false);
            view.findViewById(R.id.time).setVisibility(View.INVISIBLE);
        }
        if (businessView.hasTicketsForMaintenance(soName, "mstr")) {
            view.findViewById(R.id.mstr).setEnabled(true);
            view.findViewById(R.id.mstr).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.mstr).setEnabled(false);
            view.findViewById(R.id.mstr).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same checks as the overload that takes a View, but it finds the buttons through the
     * activity's view tree.
     */
    private void checkMaintenanceButtons(Activity activity) {
        if (businessView.hasTicketsForMaintenance(soName, "time")) {
            activity.findViewById(R.id.time).setEnabled(true);
            activity.findViewById(R.id.time).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.time).setEnabled(false);
            activity.findViewById(R.id.time).setVisibility(View.INVISIBLE);
        }
        if (businessView.hasTicketsForMaintenance(soName, "mstr")) {
            activity.findViewById(R.id.mstr).setEnabled(true);
            activity.findViewById(R.id.mstr).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.mstr).setEnabled(false);
            activity.findViewById(R.id.mstr).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void itemClicked(View view) {
        if (view != null && view.getId() == R.id.btn1) {
            // The main button sends a null command. getCommandRunnable treats null, like any
            // unknown name, as the main button.
            executeCommand(null);
        } else if (view != null && view.getId() == R.id.time) {
            executeCommand("time");
        } else if (view != null && view.getId() == R.id.mstr) {
            executeCommand("mstr");
        }
    }

    @Override
    public CommandRunnable getCommandRunnable(final String command) {
        return new CommandRunnable(businessView) {
            @Override
            public void run() {
                // Picks the button that started the command: 'mstr' maps to R.id.mstr and null to
                // R.id.btn1.
                int buttonResId;
                if ("time".equals(command)) {
                    buttonResId = R.id.time;
                } else if ("mstr".equals(command)) {
                    buttonResId = R.id.mstr;
                } else {
                    buttonResId = R.id.btn1;
                }
                final View buttonView = getActivity().findViewById(buttonResId);
                // Disabled while the command runs, so it cannot be tapped again until the callback
                // below re-enables it.
                buttonView.setEnabled(false);
                execute(soName, command, new Runnable() {
                    @Override
                    public void run() {
                        buttonView.setEnabled(true);
                    }
                });
            }
        };
    }

    @Override
    public String getFragmentName() {
        // Uses the secured object name, so each object's fragment has its own name.
        return soName;
    }
}
