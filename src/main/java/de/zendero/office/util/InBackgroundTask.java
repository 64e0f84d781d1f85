/*
 * AsyncTask base that runs subclass work off the UI thread while an optional progress dialog
 * shows, then reports the outcome in a dialog. Subclasses implement doInBackground(),
 * getSuccessMessage and getExceptionMessage; any exception thrown by the work becomes the task's
 * result instead of propagating. onPostExecute closes the progress dialog and shows a success or
 * failure alert if the matching message is non-null. It calls the matching confirmation hook when
 * OK is pressed, or at once if there is no alert, and then calls doOnFinish.
 */
package de.zendero.office.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import de.zendero.office.R;

public abstract class InBackgroundTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "InBackgroundTask";

    private Context context;

    private Handler uiHandler;

    /**
     * Zero means no progress dialog is shown.
     */
    private int dialogTextResource;

    private ProgressDialog currentDialog;

    private long progressStart;

    /**
     * Zero disables padding; set it with withMinimumDuration before execute.
     */
    private long minimumDuration = 0;

    public InBackgroundTask(Context context, Handler uiHandler, int dialogTextResource) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.dialogTextResource = dialogTextResource;
    }

    @Override
    protected void onPreExecute() {
        progressStart = System.currentTimeMillis();
        if(dialogTextResource != 0) {
            // The dialog is created inside a posted Runnable, so currentDialog is set only once
            // the handler runs it.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentDialog = ProgressDialog.show(context, "", context.getResources().getString(dialogTextResource), true, false);
                }
            });
        }
    }

    /**
     * Empty hooks for subclasses; each runs after the user confirms the result alert, or directly
     * when no alert is shown.
     */
    public void doOnSuccessConfirmation() {

    }

    public void doOnErrorConfirmation() {

    }

    public void doOnFinish() {

    }

    /**
     * Overridable title for the success alert; defaults to the info title string.
     */
    public String getSuccessDialogTitle() {
        return context.getResources().getString(R.string.dialog_title_info);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception result = null;
        try {
            doInBackground();
            // Measured from onPreExecute, so the task lasts at least minimumDuration; e.g. a 1000
            // ms minimum and 300 ms of work sleep for 700 ms.
            long duration = System.currentTimeMillis() - progressStart;
            if(duration < minimumDuration) {
                Thread.sleep(minimumDuration - duration);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to execute task in background", e);
            result = e;
        }
        return result;
    }

    /**
     * Subclass work; it runs on the background thread, so it must not touch views.
     */
    public abstract void doInBackground() throws Exception;

    /**
     * Returns this so it can be chained before execute.
     */
    public InBackgroundTask withMinimumDuration(long duration) {
        minimumDuration = duration;
        return this;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if(currentDialog != null) {
            currentDialog.cancel();
        }
        if(exception == null) {
            final String successMessage = getSuccessMessage();
            String successTitle = getSuccessDialogTitle();

            // A null message skips the alert and confirms at once.
            if(successMessage != null) {
                new AlertDialog.Builder(context)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doOnSuccessConfirmation();
                            }
                        })
                        .setCancelable(false)
                        .setTitle(successTitle)
                        .setMessage(successMessage).create().show();
            } else {
                doOnSuccessConfirmation();
            }
        } else {
            final String errorMessage = getExceptionMessage(exception);
            if(errorMessage != null) {
                new AlertDialog.Builder(context).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doOnErrorConfirmation();
                    }
                })
                        .setCancelable(false)
                        .setTitle(context.getResources().getString(R.string.dialog_title_failure))
                        .setMessage(errorMessage).create().show();
            } else {
                doOnErrorConfirmation();
            }
        }
        // Runs without waiting for the alert's OK, so when an alert is shown it precedes the
        // confirmation hook.
        doOnFinish();
    }

    public abstract String getSuccessMessage();

    public abstract String getExceptionMessage(Exception exception);

}
