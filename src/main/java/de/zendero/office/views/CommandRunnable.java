/*
 * A Runnable bound to a business view. Its execute helper passes a secured object name, a command
 * and a completion callback to executeCommandForSO.
 */
package de.zendero.office.views;

public abstract class CommandRunnable implements Runnable {

    public CommandRunnable(BusinessView businessView) {
        this.businessView = businessView;
    }

    protected BusinessView businessView;

    public void execute(String soName, String command, Runnable callback) {
        businessView.executeCommandForSO(soName, command, callback);
    }
}
