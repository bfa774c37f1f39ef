package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own profile editor. The profile lives in the prefs "FM_Profile": the static fields
 * under FM_First_Name, FM_Last_Name, FM_Email, FM_Job_Title, FM_Company, FM_Phone and FM_Twitter,
 * the show's custom fields (show record "profile_fields": [{name, caption, type, options}], type
 * "text", "multiline" or "multiselect") under "FM_Custom_" + name, a multiselect value as a JSON
 * array. Saving sets FM_Profile_Edited, so the next sync sends the profile to the server.
 */
public class MyProfile extends TimedDualPaneActivity implements View.OnClickListener {

	private static final String CAPTION_CONTEXT = "MyProfile";
	static final String CUSTOM_PREFIX = "FM_Custom_";
	/** The server's names of the static fields, and their prefs keys and captions in the same order. */
	private static final List<String> STATIC_FIELDS = Arrays.asList("first_name", "last_name", "email", "title", "company", "phone", "twitter");
	private static final String[] STATIC_KEYS = {"FM_First_Name", "FM_Last_Name", "FM_Email", "FM_Job_Title", "FM_Company", "FM_Phone", "FM_Twitter"};
	private static final String[] STATIC_CAPTIONS = {"First Name", "Last Name", "Email", "Title", "Company", "Phone", "Twitter"};

	private Map<String, EditText> edits = new HashMap<String, EditText>();
	private Map<String, List<CheckBox>> checks = new HashMap<String, List<CheckBox>>();

	/**
	 * First name, last name and email make a filled-out profile.
	 */
	public static boolean profileFilledOut(Context ctx) {
		HashMap<String, Boolean> required = new HashMap<String, Boolean>();
		for (String field : STATIC_FIELDS.subList(0, 3))
			required.put(field, true);
		return profileFilledOut(ctx, required);
	}

	/**
	 * True when every field marked true (server names, static or custom) has a value.
	 */
	public static boolean profileFilledOut(Context ctx, HashMap<String, Boolean> requiredFields) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		for (Map.Entry<String, Boolean> field : requiredFields.entrySet()) {
			if (Boolean.TRUE.equals(field.getValue()) && prefs.getString(prefsKey(field.getKey()), "").trim().length() == 0)
				return false;
		}
		return true;
	}

	public static List<String> getStaticFieldNames() {
		return STATIC_FIELDS;
	}

	/**
	 * The show's definition of a custom profile field, or null when it has none by that name.
	 */
	public static JSONObject getProfileField(Context ctx, String fieldName) {
		JSONArray fields = SyncEngine.getShowRecord(ctx).optJSONArray("profile_fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			if (field != null && field.optString("name").equals(fieldName))
				return field;
		}
		return null;
	}

	static String prefsKey(String fieldName) {
		int i = STATIC_FIELDS.indexOf(fieldName);
		return i >= 0 ? STATIC_KEYS[i] : CUSTOM_PREFIX + fieldName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		actionBar.setTitle(SyncEngine.localizeString(this, "MyProfile", "My Profile", CAPTION_CONTEXT));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(16, 16, 16, 16);
		for (int i = 0; i < STATIC_KEYS.length; i++)
			addEdit(form, STATIC_KEYS[i], STATIC_CAPTIONS[i], false, prefs);

		JSONArray fields = SyncEngine.getShowRecord(this).optJSONArray("profile_fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			String key = CUSTOM_PREFIX + field.optString("name");
			String caption = field.optString("caption", field.optString("name"));
			if ("multiselect".equals(field.optString("type"))) {
				label(form, caption);
				String chosen = prefs.getString(key, "[]");
				List<CheckBox> boxes = new ArrayList<CheckBox>();
				JSONArray options = field.optJSONArray("options");
				for (int j = 0; options != null && j < options.length(); j++) {
					CheckBox box = new CheckBox(this);
					box.setText(options.optString(j));
					box.setChecked(chosen.contains(JSONObject.quote(options.optString(j))));
					form.addView(box);
					boxes.add(box);
				}
				checks.put(key, boxes);
			} else {
				addEdit(form, key, caption, "multiline".equals(field.optString("type")), prefs);
			}
		}

		Button save = new Button(this);
		save.setText(SyncEngine.localizeString(this, "Save", "Save", CAPTION_CONTEXT));
		save.setOnClickListener(this);
		form.addView(save);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
	}

	private void label(LinearLayout form, String caption) {
		TextView label = new TextView(this);
		label.setText(SyncEngine.localizeString(this, caption, caption, CAPTION_CONTEXT));
		form.addView(label);
	}

	private void addEdit(LinearLayout form, String key, String caption, boolean multiline, SharedPreferences prefs) {
		label(form, caption);
		EditText edit = new EditText(this);
		edit.setText(prefs.getString(key, ""));
		edit.setInputType(multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
		form.addView(edit);
		edits.put(key, edit);
	}

	/**
	 * Stores the fields and marks the profile edited, then sends it in the background as Settings
	 * does after a language change.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE).edit();
		for (Map.Entry<String, EditText> edit : edits.entrySet())
			editor.putString(edit.getKey(), edit.getValue().getText().toString().trim());
		for (Map.Entry<String, List<CheckBox>> boxes : checks.entrySet()) {
			JSONArray chosen = new JSONArray();
			for (CheckBox box : boxes.getValue()) {
				if (box.isChecked())
					chosen.put(box.getText().toString());
			}
			editor.putString(boxes.getKey(), chosen.toString());
		}
		editor.putBoolean("FM_Profile_Edited", true);
		editor.commit();
		SyncEngine.backgroundUpdateUserInformation(this, null);

		Toast.makeText(this, SyncEngine.localizeString(this, "Profile saved", "Profile saved", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		finish();
	}
}
