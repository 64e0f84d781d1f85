/*
 * Two-button screen for one secured object. Its texts, icons and background come from a
 * SecuredObject built from the lock JSON. Both buttons are enabled only when the business view
 * holds tickets for the object. Each button sends one of the object's commands: the first for
 * btn1, the second for btn2. The runnable disables both buttons while the command runs and
 * re-enables them in the business view's callback, and the lower field gets the shared blur.
 */
package de.zendero.office.views;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zendero.office.R;

public class FragmentViewTwoButton extends AbstractBizFragment {

    private SecuredObject securedObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_two_buttons, container, false);
        // Built from jsonLock, which must be injected before the view is created.
        securedObject = new SecuredObject(jsonLock);
        // buttons are enabled only if tickets exist for this secured object
        View btn1 = view.findViewById(R.id.btn1);
        View btn2 = view.findViewById(R.id.btn2);
        btn1.setEnabled(businessView.hasTicketsForSecuredObjectWithName(soName));
        btn2.setEnabled(businessView.hasTicketsForSecuredObjectWithName(soName));
        ((TextView) view.findViewById(R.id.fragment_description)).setText(securedObject.getDescription());
        ((TextView) view.findViewById(R.id.fragment_detail)).setText(securedObject.getDetail());
        ((TextView) btn1.findViewById(R.id.btn1_text_view)).setText(securedObject.getBtn1Label());
        ((TextView) btn2.findViewById(R.id.btn2_text_view)).setText(securedObject.getBtn2Label());
        ((ImageView) btn1.findViewById(R.id.btn1_icon)).setImageDrawable(securedObject.getBtn1Icon());
        ((ImageView) btn2.findViewById(R.id.btn2_icon)).setImageDrawable(securedObject.getBtn2Icon());
        ((ImageView) view.findViewById(R.id.background_image)).setImageDrawable(securedObject.getBackground());
        return activateBlurOnLowerField(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        changeActionBar();
        businessView.fragmentViewCreated();
    }

    /**
     * Left empty, so the button states are set only when the view is created.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void itemClicked(View view) {
        if (view != null && view.getId() == R.id.btn1) {
            // Needs the object's command list to hold at least two entries: index 0 belongs to
            // btn1 and index 1 to btn2.
            executeCommand(securedObject.getCommands().get(0));
        } else if (view != null && view.getId() == R.id.btn2) {
            executeCommand(securedObject.getCommands().get(1));
        }
    }

    @Override
    public CommandRunnable getCommandRunnable(final String command) {
        return new CommandRunnable(businessView) {
            @Override
            public void run() {
                // A null command names no button, so it is only logged and both buttons stay as
                // they are.
                if (command == null) {
                    Log.i(soName, "automatic command execution for Acme Demo Car not allowed");
                } else {
                    final View buttonViewOpen = getActivity().findViewById(R.id.btn1);
                    // Both buttons are disabled, whichever was tapped, so no second command can
                    // start before the callback.
                    buttonViewOpen.setEnabled(false);
                    final View buttonViewClose = getActivity().findViewById(R.id.btn2);
                    buttonViewClose.setEnabled(false);
                    execute(soName, command, new Runnable() {
                        @Override
                        public void run() {
                            buttonViewOpen.setEnabled(true);
                            buttonViewClose.setEnabled(true);
                        }
                    });
                }
            }
        };
    }

    @Override
    public String getFragmentName() {
        // The fragment is named by the secured object name.
        return soName;
    }
}
