package de.zendero.office.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.exceptions.ClientAlreadyInitializedException;
import de.zendero.blueid.sdk.api.exceptions.ConnectException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionIOException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionTimeoutException;
import de.zendero.blueid.sdk.api.exceptions.LicenseException;
import de.zendero.blueid.sdk.api.exceptions.MarshalException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;
import de.zendero.blueid.sdk.api.exceptions.TimeDriftException;
import de.zendero.office.OfficeActivity;
import de.zendero.office.OfficeApplication;
import de.zendero.office.R;
import de.zendero.office.exceptions.BindUserException;
import de.zendero.office.util.InBackgroundTask;
import de.zendero.office.util.StreamUtils;
import de.zendero.office.util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Login view
 */
public class LoginView extends AbstractView {

	/** Logging identifier */
	private static final String TAG = "LoginView";
	/** Login timeout in ms */
	private static final int LOGIN_TIMEOUT = 30000;
	/** BlueID SDK */
	private BlueIDMobileDevice sdk = null;

	/**
	 * Login view
	 * 
	 * @param context
	 *                Context of activity calling this view
	 */
	public LoginView(final OfficeActivity context) {
		super(context);
		this.sdk = context.getSdk();
	}

	@Override
	public void activate() {
		// activate view
		super.activate();

		// get content to be displayed
		final View view = this.activity.getLayoutInflater().inflate(R.layout.login, null);

		// set content
		this.activity.setContentView(view);

		// destroy sdk if still initialized
		if (this.sdk.isInitialized()) {
			// Clears an earlier initialization so that a new sdk.initialize() can run from this
			// view.
			this.sdk.destroy();
		}
	}

	@Override
	public void itemClicked(final View view) {
		// hide virtual keyboard
		this.activity.hideKeyboard();

		if (view.getId() == R.id.login) {

			String username;
			// The emptiness check runs on the untrimmed text. Trimming happens only when the
			// values are passed to sdkInitialize, and a null result means a dialog is already
			// showing and login stops.
			if ((username = this.checkInput(R.id.userName, R.string.login_username_missing)) == null) {
				return;
			}
			String tan;
			if ((tan = this.checkInput(R.id.tan, R.string.login_tan_missing)) == null) {
				return;
			}

			// start sdk initialization
			this.sdkInitialize(username.trim(), tan.trim());
		}
	}

	/**
	 * Checks that the input of a sub view is not empty and shows an info dialog otherwise.
	 * 
	 * @param subViewId
	 *                Id of sub view to be checked
	 * @param messageResId
	 *                String resource id of the message shown if the input is empty
	 * @return Content of sub view or <code>null</code> if input content is not valid
	 */
	private String checkInput(final int subViewId, final int messageResId) {
		EditText subView = (EditText) this.activity.findViewById(subViewId);
		String text = subView.getText().toString();
		if (StringUtils.isEmpty(text)) {
			// The dialog is not cancelable, so only OK dismisses it. The listener has nothing else
			// to do.
			new AlertDialog.Builder(this.activity).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			}).setCancelable(false).setTitle(R.string.dialog_title_info).setMessage(messageResId).create().show();
			text = null;
		}
		return text;
	}

	/**
	 * Initializes the SDK
	 * 
	 * @param givenUsername
	 *                The name of the user to initialize the device with
	 * @param tan
	 *                TAN for initializing the user
	 */
	private void sdkInitialize(final String givenUsername, final String tan) {
		// initialization of SDK takes too long to run it directly on the UI thread
		InBackgroundTask task = new InBackgroundTask(this.activity, this.activity.getUiHandler(),
						R.string.init_running) {

			/** Device id returned by the SDK initialization */
			private String deviceId = null;
			/** Exception during initialization */
			private Exception initException = null;

			// This runs off the UI thread. If "apikey", "hostname" or "username" is missing from
			// the init info, getString throws a JSONException, which is not one of the mapped
			// types and ends as error_unknown.
			@Override
			public void doInBackground() throws Exception {
				// get server url and api key
				JSONObject initInfo = getInitInfo(givenUsername, tan);

				// initialize Blue iD client
				this.deviceId = sdk.initialize().withApiKey(initInfo.getString("apikey"))
								.onTrustCenter(initInfo.getString("hostname")).now();

				// bind user and store settings
				onSdkInitializationSucceeded(initInfo.getString("username"), tan, this.deviceId);
			}

			@Override
			public String getExceptionMessage(final Exception e) {
				this.initException = e;
				return getInitializationErrorMessage(e);
			}

			@Override
			public String getSuccessMessage() {
				return null;
			}

			@Override
			public String getSuccessDialogTitle() {
				// --> see #doOnSuccessConfirmation()
				return null;
			}

			@Override
			public void doOnSuccessConfirmation() {
				onInitializationSuccessConfirmed();
			}

			// Resets to the logged-out state by removing the two keys written on success plus the
			// mappings key.
			@Override
			public void doOnErrorConfirmation() {
				// destroy sdk if still initialized
				sdk.destroy();
				// remove stored mappings, username and device id
				activity.removePreference(OfficeApplication.PREF_MAPPINGS);
				activity.removePreference(OfficeApplication.PREF_USER);
				activity.removePreference(OfficeApplication.PREF_DEVICE_ID);
			}
		};
		task.execute();
	}

	/**
	 * Initialize settings and user once SDK initialization has succeeded.
	 * 
	 * @param username
	 *                Name of user
	 * @param tan
	 *                TAN for pairing device
	 * @param deviceId
	 *                Device id
	 */
	private void onSdkInitializationSucceeded(final String username, final String tan, final String deviceId)
					throws Exception {
		// bind user to device on the server
		Log.d(TAG, "bind user");
		bindUser(username, tan, deviceId);

		// assume that device id is valid (else binding user would have failed with an error code)
		Log.d(TAG, "save settings");
		// The preferences are written only after bindUser returns without throwing, so a failed
		// binding leaves no device id or user stored.
		this.activity.setStringPreference(OfficeApplication.PREF_DEVICE_ID, deviceId);
		this.activity.setStringPreference(OfficeApplication.PREF_USER, username);

		Log.d(TAG, "finished login procedure");
	}

	/**
	 * Gets initialization information for a certain username by querying the server.
	 * 
	 * @param username
	 *                User name
	 * @param tan
	 *                TAN for pairing device
	 * @return JSON object with api key, trust center host name and user name
	 * @throws BindUserException
	 *                 If initialization failed for some reason.
	 */
	private JSONObject getInitInfo(final String username, final String tan) throws BindUserException {
		HttpURLConnection conn = null;
		// Every failure leaves this method as a BindUserException. An HTTP error keeps its status
		// code, and anything else (bad URL, I/O, JSON parse) is wrapped so the caller sees one
		// exception type.
		try {
			// prepare url string
			URL url = new URL("https://portal.example/rest/users/" + URLEncoder.encode(username, "UTF-8")
							+ "/initInfo" + "?tan=" + URLEncoder.encode(tan, "UTF-8"));
			// Only host and path are logged. URL.getPath() leaves out the query, so the TAN is not
			// written to the log.
			Log.d(TAG, "get init info: " + url.getHost() + url.getPath());
			conn = (HttpURLConnection) url.openConnection();

			// prepare connection and send request
			conn.setDoInput(true);
			conn.setDoOutput(false);
			// Connect and read each get up to 30000 ms. A stalled request can therefore take about
			// 30 s + 30 s = 60 s before it fails.
			conn.setConnectTimeout(LOGIN_TIMEOUT);
			conn.setReadTimeout(LOGIN_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Close");
			conn.setRequestProperty("Content-Type", "application/json");

			// check response code
			int responseCode = conn.getResponseCode();
			Log.i(TAG, "response code = " + responseCode);
			// Any status of 300 or more counts as failure, redirects included. The code travels in
			// the exception so getInitializationErrorMessage can choose between "invalid username"
			// (4xx and up) and a message showing the 3xx code.
			if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new BindUserException(responseCode);
			}

			// read response body
			InputStream is = conn.getInputStream();
			byte[] buffer = StreamUtils.readAll(is);
			// The body is decoded as UTF-8 whatever charset the response declares.
			String string = new String(buffer, "UTF-8");
			Log.i(TAG, "read data: " + string.length() + " characters");
			return new JSONObject(string);
		} catch (BindUserException e) {
			// let BindUserExceptions pass
			throw e;
		} catch (Exception e) {
			// wrap all other exceptions in a bind exception
			throw new BindUserException(e);
		} finally {
			if (conn != null) {
				// clean up
				conn.disconnect();
			}
		}
	}

	/**
	 * Activates device by binding user and device to it.
	 * 
	 * @param username
	 *                User name
	 * @param tan
	 *                TAN
	 * @param deviceId
	 *                The device id
	 * @throws BindUserException
	 *                 If binding process failed for some reason.
	 */
	private void bindUser(final String username, final String tan, final String deviceId)
					throws BindUserException {
		HttpURLConnection conn = null;
		try {
			// prepare url string
			URL url = new URL("https://portal.example/rest/users/" + URLEncoder.encode(username, "UTF-8")
							+ "/bind/" + deviceId + "?tan=" + URLEncoder.encode(tan, "UTF-8"));

			Log.d(TAG, "bind user: " + url.getHost() + url.getPath());
			conn = (HttpURLConnection) url.openConnection();

			// prepare connection and send request
			// getResponseCode reads the response, which the JVM's connection refuses without input
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setConnectTimeout(LOGIN_TIMEOUT);
			conn.setReadTimeout(LOGIN_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Close");
			conn.setRequestProperty("Content-Type", "application/json");

			// check response code
			int responseCode = conn.getResponseCode();
			Log.i(TAG, "response code = " + responseCode);
			if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new BindUserException(responseCode);
			}
		} catch (BindUserException e) {
			// let BindUserExceptions pass
			throw e;
		} catch (Exception e) {
			// wrap all other exceptions in a bind exception
			throw new BindUserException(e);
		} finally {
			if (conn != null) {
				// clean up
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns the error message for a given exception.
	 * 
	 * @param exception
	 *                The exception
	 * @return Error message
	 */
	private String getInitializationErrorMessage(final Exception exception) {
		String message;
		Resources resources = this.activity.getResources();
		// Default for exceptions not matched below, including RemoteException subtypes not listed.
		message = resources.getString(R.string.error_unknown);
		if (exception instanceof BindUserException) {
			Log.e(TAG, "failed to bind user", exception);
			// Codes below 300 cannot come from a response status, since those pass the checks in
			// getInitInfo and bindUser. They fall through to the generic binding-failed message.
			int code = ((BindUserException) exception).getCode();
			Log.d(TAG, "code = " + code);
			// The 4xx check must come first because every code of 400 or more is also at least
			// 300. 5xx codes land here as well.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				// bad request (=4xx)
				message = resources.getString(R.string.login_invalid_username);
			} else if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				// any other response code (=3xx)
				message = resources.getString(R.string.login_bindingFailedWithResponseCode, code);
			} else {
				// either no internet connection or some other exception
				message = resources.getString(R.string.login_bindingFailed);
			}
		} else if (exception instanceof LicenseException) {
			Log.e(TAG, "wrong api key", exception);
			message = resources.getString(R.string.login_invalid_apiKey);
		} else if (exception instanceof ClientAlreadyInitializedException) {
			Log.e(TAG, "client already initialized", exception);
			message = resources.getString(R.string.login_alreadyInitialized);
		} else if (exception instanceof RemoteException) {
			// more specific error message for remote exception
			Log.e(TAG, "remote exception", exception);
			if (exception instanceof ConnectException) {
				message = resources.getString(R.string.error_connect);
			} else if (exception instanceof ConnectionIOException) {
				message = resources.getString(R.string.error_connectionIO_network);
			} else if (exception instanceof ConnectionTimeoutException) {
				message = resources.getString(R.string.error_connectionTimeout);
			} else if (exception instanceof MarshalException) {
				message = resources.getString(R.string.error_marshal);
			} else if (exception instanceof TimeDriftException) {
				message = resources.getString(R.string.error_timeDrift);
			}
		}
		return message;
	}

	/**
	 * Handles successful confirmation of initialization success dialog.
	 */
	private void onInitializationSuccessConfirmed() {
		// notify activity that the sdk is initialized
		this.activity.initializedSdk();
	}

}
