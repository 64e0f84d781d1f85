/*
 * Runs the main screen shown after setup: a navigation drawer lists one screen per mapped secured
 * object for which the SDK holds a ticket, plus an about screen, and the chosen screen replaces
 * the content frame. The shared `mappings` JSON, keyed by secured-object name, drives everything.
 * It builds the drawer entries, resolves command and channel ids for execution, defines beacon
 * regions, and names the images to download. Commands and synchronization run as background tasks
 * that pause beacon scanning first. Screen changes go through `activateFragment`, which records
 * the screen in preferences and blocks later automatic, beacon-driven changes once the user has
 * navigated.
 */
package de.zendero.office.views;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.Channel;
import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.CommandExecutionResponse;
import de.zendero.blueid.sdk.api.SecuredObject;
import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.ChannelNotAllowedException;
import de.zendero.blueid.sdk.api.exceptions.ChannelNotAvailableException;
import de.zendero.blueid.sdk.api.exceptions.ChannelNotSupportedException;
import de.zendero.blueid.sdk.api.exceptions.ConnectException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionIOException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionTimeoutException;
import de.zendero.blueid.sdk.api.exceptions.DeviceNotFoundException;
import de.zendero.blueid.sdk.api.exceptions.MarshalException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;
import de.zendero.blueid.sdk.api.exceptions.TimeDriftException;
import de.zendero.blueid.sdk.api.response.AuthorizationStatus;
import de.zendero.office.OfficeActivity;
import de.zendero.office.OfficeApplication;
import de.zendero.office.R;
import de.zendero.office.exceptions.LoadMappingsException;
import de.zendero.office.exceptions.MappingNotFoundException;
import de.zendero.office.exceptions.TicketNotFoundException;
import de.zendero.office.util.InBackgroundTask;
import de.zendero.office.util.OfficeShortcuts;
import de.zendero.office.util.PermissionUtils;
import de.zendero.office.util.StreamUtils;
import de.zendero.office.util.StringUtils;
import de.zendero.office.util.SwipeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessView extends AbstractView {

	private static final String TAG = "BusinessView";
	/**
	 * Response code from a successful command execution that `getSuccessMessage` turns into a
	 * battery warning.
	 */
	private static final int LOW_BATTERY_LEVEL_RESPONSE_CODE = 54;
	/**
	 * Images are fetched from this base with the resource name appended, for example a button icon
	 * named in a mapping's `btns` entry.
	 */
	protected static final String BACKEND_RESOURCE_URL = BACKEND_URL + "/images/";

	/**
	 * 30000 ms, applied separately to connect and to read, so one request can wait about a minute
	 * in total.
	 */
	private static final int REST_TIMEOUT = 1000 * 30;

	private OfficeActivity activity;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Keys are secured-object names; each value may carry id, description, allowedCommands,
	 * allowedChannels, beacon, btns, bgName and showInSidebar. It stays null until read from
	 * preferences or set by `synchronize`, and most readers check for null first.
	 */
	private JSONObject mappings; 
	/**
	 * Assigned only in `activateFragment(int)`; null until the first screen has been activated.
	 */
	private AbstractBizFragment currentBizFragment;
	private FragmentListAdapter fragmentListAdapter;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private BlueIDMobileDevice sdk;
	/**
	 * Cleared by every `activateFragment(int)` and set to true again by `activityResumed`; while
	 * false, `activateFragment(name, false)` ignores the request.
	 */
	private boolean allowAutomaticScreenChange = true;
	/**
	 * Holds the last command deferred for missing BLE requirements; a newer deferral replaces it,
	 * and running it does not clear it.
	 */
	private CommandRunnable postponedCommandRunnable;

	public BusinessView(OfficeActivity activity) {
		super(activity);
		Log.d(TAG, "new BusinessView instance created");
		this.activity = activity;
		sdk = activity.getSdk();
		// This runs before `mappings` is read below, so this first adapter holds only the about
		// entry; `showDrawer` in `activate` rebuilds it once `mappings` is set.
		refreshFragmentListAdapter();
		try {
			String preference = activity.getStringPreference(OfficeApplication.PREF_MAPPINGS);
			if (!StringUtils.isEmpty(preference)) {
				mappings = new JSONObject(preference);
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to load secured object mapping");
		}
	}

	@Override
	public void activate() {
		super.activate();
		// Must come before `activityResumed`, because `activateFragment` needs `drawerList` and
		// the adapter that `showDrawer` creates.
		showDrawer();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// check if there is the flag that indicates that the activity is resumed by an entered region from a background scan
		activityResumed();
	}

	/**
	 * A region entered during a background scan takes precedence over the last saved screen. Both
	 * paths pass force=true to get past `allowAutomaticScreenChange`. Because
	 * `activateFragment(int)` clears that flag, it is set back to true afterwards so later beacon
	 * events may still switch screens. Only the saved-screen path registers beacon regions again.
	 */
	public void activityResumed() {
		Region lastEnteredRegion = getApplication().getLastEnteredRegionAndCancelNotification();
		if (lastEnteredRegion != null) {
			// The fresh exception is passed only so the log records the call stack.
			Log.d(TAG, "showing screen for last entered region " + lastEnteredRegion, new Exception());
			// Region unique ids are secured-object names (see `setBeaconRegions`), which are also
			// the fragment names matched here.
			activateFragment(lastEnteredRegion.getUniqueId(), true);
			allowAutomaticScreenChange = true;
		} else {
			activateFragment(activity.getStringPreference(OfficeApplication.PREF_SCREEN), true);
			allowAutomaticScreenChange = true;
			setBeaconRegions();
		}
	}

	/**
	 * Runs the current screen's command with a null argument; does nothing before any screen is
	 * active.
	 */
	public void executeCommand() {
		if (currentBizFragment != null) {
			currentBizFragment.executeCommand(null);
		}
	}

	public void executeCommandRunnable(CommandRunnable runnable) {

		// When the BLE requirements are not met, the runnable is kept for
		// `executePostponedCommandRunnable` instead of being run now.
		if (!new PermissionUtils(activity).requirementsForBleFulfilled()) {
			this.postponedCommandRunnable = runnable;
		} else {
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	public void executePostponedCommandRunnable() {
		if (this.postponedCommandRunnable != null) {
			this.postponedCommandRunnable.run();
		}
	}

	/**
	 * Resolves a mapped name to SDK secured object, command and channel, then executes in a
	 * background task. `afterExecutionHandler` runs only after the user confirms the success or
	 * error outcome, not from `doOnFinish`.
	 */
	protected void executeCommandForSO(final String soName, final String commandName, final Runnable afterExecutionHandler) {
		new InBackgroundTask(activity, activity.getUiHandler(), 0) {

			// Defaults to the name so error texts have a label even when failure happens before
			// the mapping is read.
			String description = soName;
			String chnId = null;
			CommandExecutionResponse commandExecutionResponse = null;

			@Override
			public void doInBackground() throws Exception {

				// Passes true so the 500 ms pause happens on this background thread before the
				// radio is used.
				suspendBeaconScan(true);

				String cmdId;

				if (mappings == null) {
					// Code 0 is the case `exceptionToMessage` shows as "no mapping available".
					throw new LoadMappingsException(0); // no mappings available
				}
				JSONObject obj = mappings.optJSONObject(soName);
				if (obj == null) {
					throw new MappingNotFoundException(soName);
				}

				String soId = obj.optString("id");
				description = obj.optString("description", soName);

				// With no command name the first allowed command is used; for example
				// allowedCommands ["a","b"] picks "a". The channel is always the first allowed
				// channel.
				if (StringUtils.isEmpty(commandName)) {
					cmdId = obj.optJSONArray("allowedCommands").optString(0);
				} else {
					cmdId = commandName;
				}
				chnId = obj.optJSONArray("allowedChannels").optString(0);
				SecuredObject so = sdk.getSecuredObjectById(soId);
				if (so == null) {
					// Each of the three lookups throws with a label naming the missing part, for
					// example "Door (CMD: x)", but `getExceptionMessage` shows only `description`
					// for this type.
					throw new TicketNotFoundException(description + " (SO: " + soId+")");
				}
				Command command = so.getCommandById(cmdId);
				if (command == null) {
					throw new TicketNotFoundException(description + " (CMD: " + cmdId+")" );
				}
				Channel channel = so.getChannelForCommand(chnId, command);
				if (channel == null) {
					throw new TicketNotFoundException(description + " (CHN: " + chnId+")");
				}
				commandExecutionResponse = sdk.executeCommand(so, channel, command);

				// update the app shortcuts
				OfficeShortcuts.update(activity, mappings, so.getId(), description, soName);
			}

			@Override
			public String getExceptionMessage(Exception e) {
				Resources resources = activity.getResources();
				String message;
				if (e instanceof MappingNotFoundException) {
					message = resources.getString(R.string.exec_error_noMapping, soName);
				} else if (e instanceof ChannelNotAllowedException) {
					message = resources.getString(R.string.exec_error_channelNotAllowed);
				} else if (e instanceof ChannelNotAvailableException) {
					message = resources.getString(R.string.exec_error_channelNotAvailable, "Bluetooth");
				} else if (e instanceof ChannelNotSupportedException) {
					String type = "";
					// `chnId` is set in `doInBackground`; an unknown or still-null id leaves the
					// type text empty.
					if ("btlespp".equals(chnId)) {
						type = "Bluetooth Smart";
					} else if ("btspp".equals(chnId)) {
						type = "Bluetooth Classic";
					}
					message = resources.getString(R.string.exec_error_channelNotSupported, type);
				} else if (e instanceof AuthorizationException) {
					AuthorizationStatus status = ((AuthorizationException) e).getStatus();
					// Each listed authorization status has its own text; any other status gets the
					// generic authorization error.
					switch (status) {
					case TICKET_NOT_VALID_YET:
						message = resources.getString(R.string.exec_error_ticketNotValidYet);
						break;
					case TICKET_NOT_VALID_ANYMORE:
						message = resources.getString(R.string.exec_error_ticketNotValidAnymore);
						break;
					case TICKET_REVOKED:
						message = resources.getString(R.string.exec_error_ticketRevoked);
						break;
					case CHANNEL_NOT_ALLOWED:
						message = resources.getString(R.string.exec_error_channelNotAllowed);
						break;
					case NO_TICKET_ON_LOCKSERVER:
						message = resources.getString(R.string.exec_error_noTicketOnLockserver);
						break;
					case NO_TICKET_ON_DEVICE:
						message = resources.getString(R.string.exec_error_noTicket, description);
						break;
					case COMMAND_NOT_ALLOWED:
						message = resources.getString(R.string.exec_error_commandNotAllowed);
						break;
					case TICKET_INVALID:
						message = resources.getString(R.string.exec_error_ticketInvalid);
						break;
					case TICKET_FOR_OTHER_DEVICE:
						message = resources.getString(R.string.exec_error_ticketForOtherDevice);
						break;
					case INTERNAL_ERROR:
						message = resources.getString(R.string.exec_error_internalError);
						break;
					case MOBILE_NOT_TRUSTED:
						message = resources.getString(R.string.exec_error_mobileNotTrusted);
						break;
					default:
						message = resources.getString(R.string.exec_error_unknownAuthorizationError);

					}
				} else if (e instanceof TicketNotFoundException) {
					message = resources.getString(R.string.exec_error_noTicket, description);
				} else if (e instanceof ConnectException) {
					message = resources.getString(R.string.exec_error_connect, description);
				} else if (e instanceof DeviceNotFoundException) {
					message = resources.getString(R.string.exec_error_deviceNotFound, description);
				} else {
					message = exceptionToMessage(e, false);
				}
				return message;
			}

			@Override
			public String getSuccessMessage() {
				String successMessage = null;
				// Only the low-battery code produces text; every other response, or a missing one,
				// returns null.
				if (commandExecutionResponse != null && commandExecutionResponse.getResponseCode() == LOW_BATTERY_LEVEL_RESPONSE_CODE) {
					successMessage = "Low battery level, please change battery soon!";
				}
				return successMessage;
			}

			@Override
			public void doOnFinish() {

			}

			@Override
			public void doOnErrorConfirmation() {
				afterExecutionHandler.run();
			}

			@Override
			public void doOnSuccessConfirmation() {
				Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrates for 200 ms before the caller's handler runs.
				v.vibrate(200);
				afterExecutionHandler.run();
			}
		}.execute();
	}

	public OfficeApplication getApplication() {
		return (OfficeApplication) activity.getApplication();
	}

	/**
	 * Builds one beacon region per mapping that has both an SDK secured object and `beacon`
	 * settings, using the name as the region id. Missing major or minor values become 0 through
	 * `optInt`. Any exception, such as an unparsable uuid, skips `setRegions`, leaving the
	 * previous regions in place.
	 */
	private void setBeaconRegions() {
		if (mappings != null) {
			try {
				Iterator<String> keys = mappings.keys();
				List<Region> regions = new ArrayList<Region>();
				while (keys.hasNext()) {
					String soName = keys.next();
					JSONObject beaconSettings = mappings.optJSONObject(soName).optJSONObject("beacon");
					if (!hasTicketsForSecuredObjectWithName(soName) || beaconSettings == null) {
						Log.d(TAG, "no tickets or no beacon for " + soName + ", so no region checking");
					} else {
						regions.add(new Region(soName, Identifier.parse(beaconSettings.optString("uuid")), Identifier.fromInt(beaconSettings.optInt("major")), Identifier.fromInt(beaconSettings.optInt("minor"))));
					}
				}
				getApplication().setRegions(regions);
			} catch (Exception e) {
				Log.e(TAG, "failed to start scanning", e);
			}
		}
	}

	public void synchronize() {
		// Order matters. The SDK is synchronized first so ticket lookups see new tickets, then
		// mappings are reloaded, images fetched, mappings persisted, and finally the drawer
		// rebuilt in `doOnFinish`.
		new InBackgroundTask(activity, activity.getUiHandler(), R.string.sync_running) {

			@Override
			public void doInBackground() throws Exception {

				suspendBeaconScan(true);

				Log.d(TAG, "synchronize SDK");
				sdk.synchronize();
				String deviceId = activity.getStringPreference(OfficeApplication.PREF_DEVICE_ID);
				// If loading throws, the assignment never happens and the previous mappings stay
				// in the field.
				mappings = loadMappings(deviceId);
				// now, load the resources (graphics) for the different mapped Sos
				List<String> blacklist = new ArrayList<String>();

				if (mappings != null) {
					Iterator<String> keys = mappings.keys();
					while (keys.hasNext()) {
						String soName = keys.next();
						JSONObject jsonLock = mappings.optJSONObject(soName);
						if (jsonLock == null) {
							Log.d(TAG, "no mapping for name " + soName + " found");
						} else {
							// background
							String bgName = jsonLock.optString("bgName");
							if (bgName != null) {
								// try to load the file
								File bgFile = new File(activity.getFilesDir() + "/" + bgName);
								// An image file that already exists is never downloaded again,
								// even if the backend version changed.
								if (!bgFile.exists() && !blacklist.contains(bgName)) {
									if (!downloadResource(bgName)) {
										// Download was not successful
										blacklist.add(bgName);
									}
								}
							}

							// btns

							JSONArray btns = jsonLock.optJSONArray("btns");
							// The null check in the condition lets mappings without `btns` skip
							// the loop.
							for (int i = 0; btns != null && i < btns.length(); i++) {
								// `getJSONObject` throws when an entry is not an object, which
								// aborts the whole synchronization into `getExceptionMessage`.
								JSONObject btnJson = btns.getJSONObject(i);
								// icon
								String iconName = btnJson.optString("icon");
								File imageFile = new File(activity.getFilesDir() + "/" + iconName);
								if (!imageFile.exists() && !blacklist.contains(iconName)) {
									if (!downloadResource(iconName)) {
										blacklist.add(iconName);
									}
								}
							}
						}
					}
				}

				// save the current mappings to be aware of them after the activity restart
				activity.setStringPreference(OfficeApplication.PREF_MAPPINGS, mappings.toString());

				// The view refresh is posted through the UI handler instead of being called from
				// `doInBackground`; it updates whichever fragment is current when the post runs.
				activity.getUiHandler().post(new Runnable() {

					@Override
					public void run() {
						currentBizFragment.updateView();

					}
				});
			}

			@Override
			public String getExceptionMessage(Exception e) {
				return exceptionToMessage(e, true);
			}

			@Override
			public String getSuccessMessage() {
				return null;
			}

			@Override
			public void doOnFinish() {
				Log.d(TAG, "sync finish");
				// Rebuilds the adapter with fresh fragment instances from the new mappings and
				// attaches it to the drawer.
				refreshFragmentListAdapter();
				drawerList.setAdapter(fragmentListAdapter);
				// update the app shortcuts
				OfficeShortcuts.update(activity, mappings);
			}
		}.execute();
	}

	/**
	 * Starts from the unknown-error text, which remains for any type or subtype not matched below.
	 * For mapping failures, code 0 means none available, codes of 300 or more are shown (for
	 * example 404), and any other code gets the generic loading text.
	 */
	private String exceptionToMessage(Exception e, boolean forSynchronization) {
		Resources resources = activity.getResources();
		String message = resources.getString(R.string.error_unknown);
		if (e instanceof LoadMappingsException) {
			int code = ((LoadMappingsException) e).getCode();
			if (code == 0) {
				message = resources.getString(R.string.error_mapping_noMappingAvailable);
			} else {
				if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
					message = resources.getString(R.string.error_mapping_loadingFailedWithResponseCode, code);
				} else {
					message = resources.getString(R.string.error_mapping_loadingFailed);
				}
			}
		} else if (e instanceof RemoteException) {
			if (e instanceof ConnectException) {
				message = resources.getString(R.string.error_connect);
			} else if (e instanceof ConnectionIOException) {
				// Synchronization uses the network-worded I/O text; command execution uses the
				// plain one.
				if (forSynchronization) {
					message = resources.getString(R.string.error_connectionIO_network);
				} else {
					message = resources.getString(R.string.error_connectionIO);
				}
			} else if (e instanceof ConnectionTimeoutException) {
				message = resources.getString(R.string.error_connectionTimeout);
			} else if (e instanceof MarshalException) {
				message = resources.getString(R.string.error_marshal);
			} else if (e instanceof TimeDriftException) {
				message = resources.getString(R.string.error_timeDrift);
			}
		}
		return message;
	}

	/**
	 * Performs a plain GET and reads the whole body into memory. A status of 300 or more throws
	 * with that code, and the separate catch rethrows it unchanged so the code is kept. Other
	 * failures are wrapped. The connection is disconnected in every case.
	 */
	private byte[] getBackendResource(URL url) throws LoadMappingsException {
		HttpURLConnection conn = null;
		byte[] buf = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setConnectTimeout(REST_TIMEOUT);
			conn.setReadTimeout(REST_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Close");
			int responseCode = conn.getResponseCode();
			Log.i(TAG, "response code = " + responseCode);
			if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new LoadMappingsException(responseCode);
			}
			InputStream inputStream = conn.getInputStream();
			buf = StreamUtils.readAll(inputStream);
		} catch (LoadMappingsException lme) {
			throw lme;
		} catch (Exception e) {
			throw new LoadMappingsException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return buf;
	}

	/**
	 * Asks for the stored user's bookings without expired or revoked entries and parses the UTF-8
	 * body as JSON. With a single catch, even a `LoadMappingsException` carrying a response code
	 * is wrapped into a new one.
	 */
	private JSONObject loadBookings() throws LoadMappingsException {
		String user = activity.getStringPreference(OfficeApplication.PREF_USER);
		try {
			URL url = new URL(BACKEND_REST_URL + "/bookings?user=" + user + "&includeExpired=false&includeRevoked=false");
			Log.d(TAG, "load bookings: " + url.toString());
			byte[] buf = getBackendResource(url);
			// create a string from the byte stream
			return new JSONObject(new String(buf, "UTF-8"));
		} catch (Exception e) {
			throw new LoadMappingsException(e);
		}

	}

	/**
	 * Fetches the mappings for the given device id and parses the UTF-8 body as one JSON object;
	 * invalid JSON is wrapped into `LoadMappingsException`.
	 */
	private JSONObject loadMappings(String deviceId) throws LoadMappingsException {
		try {
			URL url = new URL(BACKEND_REST_URL + "/mappings/securedObjects?mdId=" + deviceId);
			Log.d(TAG, "load mappings: " + url.toString());
			byte[] buf = getBackendResource(url);
			// create a string from the byte stream
			return new JSONObject(new String(buf, "UTF-8"));
		} catch (LoadMappingsException lme) {
			// keeps the response code of a refused request
			throw lme;
		} catch (Exception e) {
			throw new LoadMappingsException(e);
		}
	}

	public ActionBar getActionBar() {
		return activity.getSupportActionBar();
	}

	public Resources getResources() {
		return this.activity.getResources();
	}

	/**
	 * Header row showing the stored user name; inflated without a parent.
	 */
	private View getDrawerHeader() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View header = inflater.inflate(R.layout.drawer_list_header, null);
		TextView drawerHeaderText = (TextView) header.findViewById(R.id.subtitle);
		drawerHeaderText.setText(activity.getStringPreference(OfficeApplication.PREF_USER));
		return header;
	}

	private void showDrawer() {
		// Replaces the whole content view on every activation, so `drawerLayout` and `drawerList`
		// are looked up again each time.
		activity.setContentView(R.layout.drawer_main);

		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		// Added as not selectable, so it cannot be clicked as an entry.
		drawerList.addHeaderView(getDrawerHeader(), "Header", false);

		refreshFragmentListAdapter();

		drawerList.setAdapter(fragmentListAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// `position` counts the header row while `activateFragment(int)` takes an adapter
			// index, so the row id is passed instead, after a 200 ms delay.
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				Log.d(TAG, "item clicked: " + position+", "+id);
				drawerLayout.closeDrawer(drawerList);
				activity.getUiHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						activateFragment((int) id);
					}
				}, 200);
			}
		});

		actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		Log.d(TAG, System.currentTimeMillis() + " finished showDrawer");
	}

	/**
	 * True only when a mapping exists for the name and the SDK knows a secured object with its id;
	 * any exception yields false.
	 */
	public boolean hasTicketsForSecuredObjectWithName(String soName) {
		boolean result = false;
		if (mappings != null) {
			try {
				JSONObject mappingWithName = mappings.optJSONObject(soName);
				if (mappingWithName == null) {
					Log.d(TAG, "no mapping for name " + soName + " found");
				} else {
					String soId = mappingWithName.optString("id");
					SecuredObject so = sdk.getSecuredObjectById(soId);
					if (so != null) {
						result = true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to check tickets for mapped SO with name " + soName, e);
			}
		}
		return result;
	}

	/**
	 * Like `hasTicketsForSecuredObjectWithName`, but additionally requires the secured object to
	 * have the given command.
	 */
	public boolean hasTicketsForMaintenance(String soName, String cmd) {
		boolean result = false;
		if (mappings != null) {
			try {
				JSONObject mappingWithName = mappings.optJSONObject(soName);
				if (mappingWithName == null) {
					Log.d(TAG, "no mapping for name " + soName + " found");
				} else {
					String soId = mappingWithName.optString("id");
					SecuredObject so = sdk.getSecuredObjectById(soId);
					if (so != null) {
						Command command = so.getCommandById(cmd);
						if (command != null) {
							result = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to check tickets for mapped SO with name " + soName, e);
			}
		}
		return result;
	}

	public String getPreference(String pref) {
		return activity.getStringPreference(pref);
	}

	/**
	 * Needs `currentBizFragment` and its view to exist. Swipe left opens the next drawer entry and
	 * swipe right the previous one; a negative position means there is no neighbour, so nothing
	 * happens.
	 */
	public void fragmentViewCreated() {
		if (actionBarDrawerToggle != null) {
			actionBarDrawerToggle.syncState();
		}
		activity.findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
		currentBizFragment.getView().setOnTouchListener(new SwipeListener(this.activity) {
			@Override
			public void onSwipeLeft() {
				int pos = fragmentListAdapter.getNextItemPos(currentBizFragment.getFragmentName());
				if (pos >= 0) {
					activateFragment(pos);
				}
			}

			@Override
			public void onSwipeRight() {
				int pos = fragmentListAdapter.getPreviousItemPos(currentBizFragment.getFragmentName());
				if (pos >= 0) {
					activateFragment(pos);
				}
			}
		});
	}

	public void activateFragment(String screenName, boolean force) {
		Log.d(TAG, "activate fragment with name " + screenName);
		// A request for the screen already shown is ignored even with force; for example, being on
		// "Door" and asking for "Door" does nothing.
		if (currentBizFragment != null && screenName != null && screenName.equals(currentBizFragment.getFragmentName())) {
			Log.d(TAG, "fragment already activated");
		} else if (!allowAutomaticScreenChange && !force) {
			Log.d(TAG, "no automatic screen changing allowed anymore");
		} else {
			if (screenName != null) {
				// find suitable pos for the screen name
				int posFound = -1;
				// Linear search through the adapter's fragment instances by fragment name; an
				// unknown or null name falls back to position 0.
				for (int i = 0; i < fragmentListAdapter.getCount(); i++) {
					FragmentListItem listItem = fragmentListAdapter.getItem(i);
					AbstractBizFragment selectedFragment = (AbstractBizFragment) listItem.getInstance();
					Log.d(TAG, "checking fragment " + i + ": " + selectedFragment.getFragmentName());
					if (screenName.equals(selectedFragment.getFragmentName())) {
						Log.d(TAG, "found!");
						posFound = i;
						break;
					}
				}
				if (posFound == -1) {
					Log.w(TAG, "no fragment with name " + screenName + " found! defaulting to 0");
					posFound = 0;
				}
				activateFragment(posFound);

			} else {
				Log.w(TAG, "name is null, defaulting to 0");
				activateFragment(0);
			}
		}
	}

	/**
	 * Acts only while scanning, by clearing the regions. The optional 500 ms sleep is used by the
	 * background tasks; `activateFragment` passes false so screen changes do not wait.
	 */
	private void suspendBeaconScan(boolean sleep) {
		// suspend BLE scanning if it is in scan mode
		if (getApplication().isScanning()) {
			getApplication().setRegions(null);
			if (sleep) {
				try {
					Thread.sleep(500);// sleep a bit to give the framework a bit of time for it
				}catch (InterruptedException e) {
					Log.e(TAG, "sleep interrupted", e);
				}
			}
		}
	}

	private void activateFragment(int position) {
		Log.d(TAG, "activating fragment #" + position);

		// Outside the try block, so an invalid position throws to the caller.
		FragmentListItem listItem = fragmentListAdapter.getItem(position);
		try {
			// update the current fragment reference
			AbstractBizFragment selectedFragment = (AbstractBizFragment) listItem.getInstance();
			selectedFragment.setBusinessView(this);

			// return from an automatically launched fragment, do not allow automatic screen changes anymore
			allowAutomaticScreenChange = false;

			suspendBeaconScan(false);

			// save the current screen to preferences (to be ready on next app restart)
			Log.d(TAG, "save screen name " + selectedFragment.getFragmentName());
			// Read back by `activityResumed` to restore this screen next time.
			activity.setStringPreference(OfficeApplication.PREF_SCREEN, selectedFragment.getFragmentName());

			currentBizFragment = selectedFragment;
			FragmentManager fragmentManager = activity.getFragmentManager();
			Log.d(TAG, System.currentTimeMillis() + " activate fragment");
			fragmentManager.beginTransaction().replace(R.id.content_frame, currentBizFragment).commit();
			// update the sync item depending on the selected list item
			Log.d(TAG, System.currentTimeMillis() + " fragment activated");
			if (activity.getSyncItem() != null) {
				if (listItem.isSyncVisible()) {
					activity.getSyncItem().setIcon(R.drawable.actionbar_synchronize);
					activity.getSyncItem().setEnabled(true);
				} else {
					activity.getSyncItem().setIcon(R.drawable.logo_transparent);
					activity.getSyncItem().setEnabled(false);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to create instance of class " + listItem.getFragmentClass(), e);
		}
		// Still runs after a caught failure; the header rows are added to the index, so with one
		// header, position 2 checks list row 3.
		drawerList.setItemChecked(drawerList.getHeaderViewsCount() + position, true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// False while no toggle exists, leaving the item to other handlers.
		return actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item);
	}

	@Override
	public void itemClicked(View v) {
		Log.d(TAG, "currentBizFragment = " + currentBizFragment);
		if (currentBizFragment != null) {
			currentBizFragment.itemClicked(v);
		}
	}

	/**
	 * Applies the same icon and enabled rules as `activateFragment` to the current screen's entry.
	 */
	public void refreshSyncItem() {
		if (activity.getSyncItem() != null && currentBizFragment != null) {
			FragmentListItem listItem = fragmentListAdapter.getItemForFragment(currentBizFragment);
			if (listItem.isSyncVisible()) {
				activity.getSyncItem().setIcon(R.drawable.actionbar_synchronize);
				activity.getSyncItem().setEnabled(true);
			} else {
				activity.getSyncItem().setIcon(R.drawable.logo_transparent);
				activity.getSyncItem().setEnabled(false);
			}
		}
	}

	/**
	 * Always builds a new adapter. A mapping gets an entry only when the SDK knows its secured
	 * object and `showInSidebar` is true. Two buttons choose the two-button screen and one button
	 * the single screen; any other count adds no entry.
	 */
	private void refreshFragmentListAdapter() {
		// create the fragment list adapter from the current mappings
		fragmentListAdapter = new FragmentListAdapter(activity);
		if (mappings != null) {
			Iterator<String> keys = mappings.keys();
			while (keys.hasNext()) {
				String soName = keys.next();
				JSONObject mappingWithName = mappings.optJSONObject(soName);
				if (mappingWithName == null) {
					Log.d(TAG, "no mapping for name " + soName + " found");
				} else {
					String soId = mappingWithName.optString("id");
					SecuredObject so = sdk.getSecuredObjectById(soId);
					if (so != null) {
						if (mappingWithName.optBoolean("showInSidebar", false)) {
							// found the so and the user has to get a button for the secured object on the sidebar)
							// count buttons for so
							int buttonCount = buttonCount(mappingWithName);
							if (buttonCount == 2) {
								fragmentListAdapter.add(new FragmentListItem(mappingWithName.optString("description"), FragmentViewTwoButton.class, soName));
							} else if (buttonCount == 1) {
								fragmentListAdapter.add(new FragmentListItem(mappingWithName.optString("description"), FragmentView.class, soName));
							}
						}
					}
				}
			}
		}
		// add the "about" fragment
		if (fragmentListAdapter.getCount() > 0) {
			fragmentListAdapter.add(new FragmentListItem(R.string.drawer_label_about, AboutFragment.class, false));
		} else {
			fragmentListAdapter.add(new FragmentListItem(R.string.drawer_label_about, AboutFragment.class, true));
		}
		// create instances for each fragment
		for (int i = 0; i < fragmentListAdapter.getCount(); i++) {
			FragmentListItem itemAt = fragmentListAdapter.getItem(i);
			try {
				// A failed creation is logged and leaves that item without an instance; mapped
				// items also receive their name and mapping JSON.
				AbstractBizFragment selectedFragment = (AbstractBizFragment) itemAt.getFragmentClass().newInstance();
				if (itemAt.getSoName() != null) {
					selectedFragment.setSoName(itemAt.getSoName());
					selectedFragment.setJsonLock(mappings.optJSONObject(itemAt.getSoName()));
				}
				itemAt.setInstance(selectedFragment);
			} catch (Exception e) {
				Log.e(TAG, "failed to create fragment", e);
			}
		}
	}

	/**
	 * Returns 0 when `btns` is missing or not an array, because `getJSONArray` throws and the
	 * exception is caught.
	 */
	private int buttonCount(JSONObject so) {

		int buttonCount = 0;
		try {
			JSONArray jsonArray = so.getJSONArray("btns");
			buttonCount = jsonArray.length();
		} catch (Exception e) {
			Log.e(TAG, "failed to get button count for mapped SO with id ", e);
		}
		return buttonCount;
	}

	public String getLastSyncDateAsString() {
		Date lastSynchronizationDate = sdk.getLastSynchronizationDate();
		// Returns an empty string when the SDK reports no synchronization yet.
		return lastSynchronizationDate != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastSynchronizationDate) : "";
	}

	/**
	 * Writes into app-private storage under the resource name, the same directory `synchronize`
	 * checks through `getFilesDir`. Returns false on any failure. The logged duration is whole
	 * seconds, so 1999 ms prints as 1.
	 */
	private boolean downloadResource(String resourceName) {
		FileOutputStream fos = null;
		try {
			URL url = new URL(BACKEND_RESOURCE_URL + resourceName);
			long startTime = System.currentTimeMillis();
			Log.d(TAG, "beginning download for file " + resourceName + " and url " + url);
			byte[] buf = getBackendResource(url);
			fos = activity.openFileOutput(resourceName, Context.MODE_PRIVATE);
			fos.write(buf);
			fos.flush();
			fos.close();
			Log.d(TAG, "download finished in " + (System.currentTimeMillis() - startTime) / 1000 + " sec");
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Failed to download resource " + resourceName, e);
		}
		return false;
	}

}
