/*
 * Describes one field of a registration form: its label, whether it is required, the kind of
 * widget by type code, choice lists, a validation pattern with its error message, and keyboard
 * settings. Instances are built from an id, copied from another field, or restored from a Parcel,
 * and are then filled in through setters. Every constructor first sets preferenceEnabled to true
 * and imeOption to IME_ACTION_NEXT. writeToParcel and the Parcel constructor move fifteen values
 * and must list them in the same order.
 */
package com.drarivio.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.inputmethod.EditorInfo;

import com.drarivio.preferences.DrarivioDialogPreferences;

public class RegistrationField implements Parcelable {
	
	/**
	 * Values for type; codes 1 to 4 have no constant here.
	 */
	public final static int TYPE_TEXTBOX = 0;
	public final static int TYPE_MULTICHOICE = 5;
	public final static int TYPE_SPINNER = 6;
	public final static int TYPE_PASSWORD = 7;
	public final static int TYPE_TEXTBOX_ZIP = 8;
	public final static int TYPE_DOB = 9;
	public final static int TYPE_CUSTOM = 10;

	private int id;
	private boolean isRequired;
	private String fieldName;
	private String fieldSummary;
	private int type;
	/**
	 * humanReadableChoices and computerReadableChoices are replaced together by setChoices, while
	 * selectedChoices is set on its own.
	 */
	private String[] humanReadableChoices;
	private String[] computerReadableChoices;
	private boolean[] selectedChoices;
	private String regEx;
	private String invalidMessage;
	private String key;
	private int inputType;
	private boolean preferenceEnabled;
	private int imeOption;
	private int customWidget;
	
	public RegistrationField(int id){
		preferenceEnabled = true;
		imeOption = EditorInfo.IME_ACTION_NEXT;
		this.id = id;
	}
	
	/**
	 * Arrays are copied by reference, so the copy and the original share the same choice and
	 * selection arrays; changing an element in one shows in the other.
	 */
	public RegistrationField(RegistrationField field){
		preferenceEnabled = true;
		imeOption = EditorInfo.IME_ACTION_NEXT;
		
		this.isRequired = field.isRequired;
		this.fieldName = field.fieldName;
		this.fieldSummary = field.fieldSummary;
		this.type = field.type;
		this.humanReadableChoices = field.humanReadableChoices;
		this.computerReadableChoices = field.computerReadableChoices;
		this.selectedChoices = field.selectedChoices;
		this.regEx = field.regEx;
		this.key = field.key;
		this.id = field.id;
		this.invalidMessage = field.invalidMessage;
		this.preferenceEnabled = field.preferenceEnabled;
		this.inputType = field.inputType;
		this.imeOption = field.imeOption;
		this.customWidget = field.customWidget;
	}

	public static final Parcelable.Creator<RegistrationField> CREATOR = new Parcelable.Creator<RegistrationField>(){

		@Override
		public RegistrationField[] newArray(int size) {
			return new RegistrationField[size];
		}

		@Override
		public RegistrationField createFromParcel(Parcel in) {
			return new RegistrationField(in);
		}
		
	};
	
	/**
	 * The two defaults are set first, but both are overwritten by the values read below.
	 */
	private RegistrationField(Parcel in){
		preferenceEnabled = true;
		imeOption = EditorInfo.IME_ACTION_NEXT;
		// Booleans travel as ints: 1 reads as true and any other value as false.
		isRequired = in.readInt() == 1;
		fieldName = in.readString();
		type = in.readInt();
		humanReadableChoices = in.createStringArray();
		regEx = in.readString();
		id = in.readInt();
		invalidMessage = in.readString();
		computerReadableChoices = in.createStringArray();
		key = in.readString();
		inputType = in.readInt();
		imeOption = in.readInt();
		preferenceEnabled = in.readInt() == 1;
		selectedChoices = in.createBooleanArray();
		fieldSummary = in.readString();
		customWidget = in.readInt();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each write here must pair with the read at the same position in the Parcel constructor;
	 * inserting or moving one shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isRequired ? 1 : 0);
		dest.writeString(fieldName);
		dest.writeInt(type);
		dest.writeStringArray(humanReadableChoices);
		dest.writeString(regEx);
		dest.writeInt(id);
		dest.writeString(invalidMessage);
		dest.writeStringArray(computerReadableChoices);
		dest.writeString(key);
		dest.writeInt(inputType);
		dest.writeInt(imeOption);
		dest.writeInt(preferenceEnabled ? 1 : 0);
		dest.writeBooleanArray(selectedChoices);
		dest.writeString(fieldSummary);
		dest.writeInt(customWidget);
	}

	public void setRequired(boolean isRequired){
		this.isRequired = isRequired;
	}
	
	public boolean isRequired(){
		return isRequired;
	}

	public void setFieldName(String fieldName){
		this.fieldName = fieldName;
	}
	
	public String getFieldName(){
		// Required fields get a trailing asterisk, so "Email" shows as "Email*"; a null name shows
		// as "null" or "null*".
		return fieldName + (isRequired ? "*" : "");
	}
	
	public String getFieldSummary(){
		return fieldSummary;
	}
	
	public void setFieldSummary(String summary){
		fieldSummary = summary;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	public void setChoices(String[] humanChoices, String[] computerChoices){
		this.humanReadableChoices = humanChoices;
		this.computerReadableChoices = computerChoices;
	}

	public String[] getHumanChoices(){
		return this.humanReadableChoices;
	}

	public String[] getComputerChoices(){
		return this.computerReadableChoices;
	}
	
	public void setSelectedChoices(boolean[] selectedChoices){
		this.selectedChoices = selectedChoices;
	}

	public boolean[] getSelectedChoices(){
		return this.selectedChoices;
	}
	
	public void setRegEx(String regEx){
		this.regEx = regEx;
	}
	
	public String getRegEx(){
		return regEx;
	}
	
	public void setInvalidMessage(String message){
		invalidMessage = message;
	}
	
	public String getInvalidMessage(){
		return invalidMessage;
	}
	
	public int getId(){
		return this.id;
	}
	
	public void setId(int id){
		this.id=id;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public int getInputType(){
		return inputType;
	}
	
	public void setImeOption(int imeOption) {
		this.imeOption = imeOption;
	}

	public int getImeOption(){
		return imeOption;
	}
	
	public void setPreferenceEnabled(boolean enabled) {
		this.preferenceEnabled = enabled;
	}

	public boolean isPreferenceEnabled(){
		return this.preferenceEnabled;
	}

	/**
	 * Returns the first field with the given id, or null when none matches; the array itself must
	 * not be null.
	 */
	public static RegistrationField findFieldById(RegistrationField[] registrationFields, int id) {
		for(RegistrationField regField : registrationFields){
			if(regField.getId() == id){
				return regField;
			}
		}
		return null;
	}

	public void setCustomWidget(int id) {
		customWidget = id;
	}
	
	public int getCustomWidget(){
		return customWidget;
	}

	public DrarivioDialogPreferences getCustomPreference(Context context) {
		return null;
	}

}
