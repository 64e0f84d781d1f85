/*
 * Wraps one JSON configuration object and, once in the constructor, reads its description, detail,
 * up to two buttons (label and icon), allowed command names and background image into fields that
 * the getters then return as stored. Icons and the background are looked up by name in the shared
 * ImageCache singleton. Each loader catches its own exceptions, logs them and falls back to null
 * (or zero buttons), so a malformed or null configuration yields a partly empty object instead of
 * a failed construction.
 */
package de.zendero.office.views;

import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import de.zendero.office.util.ImageCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains details about a mapping.
 */
public class SecuredObject {

	private static final String TAG = "SecuredObject";
	/** Configuration */
	private JSONObject so = null;

	/** Mapping Description */
	private String description;
	/** Mapping Detail */
	private String detail;

	/** Button 1 Label */
	private String btn1Label;

	/** Button 2 Label */
	private String btn2Label;

	/** Button 1 Icon */
	private PictureDrawable btn1Icon;
	/** Button 2 Icon */
	private PictureDrawable btn2Icon;

	/** Commands */
	private ArrayList<String> commands;

	/** Background */
	private PictureDrawable background;

	/**
	 * All values are read eagerly here, so later changes to the passed JSON object do not reach
	 * the fields.
	 */
	public SecuredObject(JSONObject so) {
		this.so = so;
		this.description = this.loadDescription();
		this.detail = this.loadDetail();

		// With a "btns" array of one entry only the first button is filled, and the button 2 label
		// and icon stay null. Entries after the second are never read.
		if (this.buttonCount() > 0) {
			this.btn1Label = this.loadButtonLabel(0);
			this.btn1Icon = this.loadButtonDrawable(0);
		}

		if (this.buttonCount() > 1) {
			this.btn2Label = this.loadButtonLabel(1);
			this.btn2Icon = this.loadButtonDrawable(1);
		}
		this.commands = this.getCommandNames();
		this.background = this.loadBackgroundDrawable();
	}

	/**
	 * getJSONArray throws when "btns" is absent or not an array, and a null configuration throws
	 * on access as well. Both cases are caught and count as zero buttons, which skips both button
	 * blocks in the constructor.
	 */
	private int buttonCount() {
		try {
			return this.so.getJSONArray("btns").length();
		} catch (Exception e) {
			Log.e(TAG, "failed to get button count for mapped SO with id ", e);
			return 0;
		}
	}

	public String getDescription() {
		return this.description;
	}

	public String getDetail() {
		return this.detail;
	}

	public String getBtn1Label() {
		return this.btn1Label;
	}

	public String getBtn2Label() {
		return this.btn2Label;
	}

	public PictureDrawable getBtn1Icon() {
		return this.btn1Icon;
	}

	public PictureDrawable getBtn2Icon() {
		return this.btn2Icon;
	}

	public ArrayList<String> getCommands() {
		return this.commands;
	}

	public PictureDrawable getBackground() {
		return this.background;
	}

	/**
	 * Gets the description of a mapping. <br>
	 * May return an empty string if no description is available.
	 * 
	 * @return The description
	 */
	private String loadDescription() {
		String s = null;
		if (this.so != null) {
			try {
				s = this.so.optString("description");
				Log.d(TAG, "description " + s + " found");
				return s;
			} catch (Exception e) {
				Log.e(TAG, "failed to get description for mapped SO with id ", e);
			}
		}
		return s;
	}

	private String loadDetail() {
		String s = null;
		if (this.so != null) {
			try {
				s = this.so.optString("detail");
				Log.d(TAG, "detail " + s + " found");
				return s;
			} catch (Exception e) {
				Log.e(TAG, "failed to get description for mapped SO with id ", e);
			}
		}
		return s;
	}

	private String loadButtonLabel(int index) {
		String s = null;
		if (this.so != null) {
			try {
				s = this.so.optJSONArray("btns").getJSONObject(index).optString("text");
				Log.d(TAG, "button text " + s + " found");
				return s;
			} catch (Exception e) {
				Log.e(TAG, "failed to get text for button for mapped SO with name ", e);
			}
		}
		return s;
	}

	private ArrayList<String> getCommandNames() {
		if (this.so != null) {
			try {
				// optJSONArray returns null when "allowedCommands" is missing, so length() throws,
				// the catch logs it and the method returns null rather than an empty list.
				JSONArray jsonCommands = this.so.optJSONArray("allowedCommands");
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < jsonCommands.length(); i++) {
					// A failure on any single entry discards the whole list, because the exception
					// leaves the loop and the method returns null.
					list.add(jsonCommands.getString(i));
				}
				return list;
			} catch (Exception e) {
				Log.e(TAG, "failed to get commands for mapped SO with name ", e);
			}
		}
		return null;
	}

	/**
	 * Loads the button drawable.
	 * 
	 * @param index
	 *                Index of the button to get drawable for
	 * @return Button drawable
	 */
	private PictureDrawable loadButtonDrawable(int index) {
		String iconName = null;
		if (this.so != null) {
			try {
				// The icon is read from the same "btns" element as the label for that index, so
				// the label and icon of one button always come from one entry.
				iconName = this.so.optJSONArray("btns").getJSONObject(index).optString("icon");
				Log.d(TAG, "button icon " + iconName + " found");
				return ImageCache.getInstance().get(iconName);
			} catch (Exception e) {
				Log.e(TAG, "failed to get icon for button for mapped SO with name ", e);
			}
		}
		return null;
	}

	/**
	 * Loads the background drawable.
	 * 
	 * @return Background drawable
	 */
	private PictureDrawable loadBackgroundDrawable() {
		String bgName = null;
		if (this.so != null) {
			try {
				bgName = this.so.optString("bgName");
				Log.d(TAG, "background image name " + bgName + " found");
				// Whatever the shared cache returns for this name becomes the background, with no
				// further check in this method.
				return ImageCache.getInstance().get(bgName);
			} catch (Exception e) {
				Log.e(TAG, "failed to get background image name for mapped SO with name ", e);
			}
		}
		return null;
	}
}
