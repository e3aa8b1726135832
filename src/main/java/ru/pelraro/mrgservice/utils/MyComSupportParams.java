/*
 * A Parcelable holder of string settings, two int themes and one boolean flag, filled through
 * setters and sent between Android components inside a Parcel. The public constructor starts every
 * field at null, zero or false, except the three error strings, which start at built-in English
 * defaults. writeToParcel writes the fields in a fixed order: ten strings, two ints, three error
 * strings, three more strings, then one byte. The private Parcel constructor reads them back in
 * that same order, so any new field must go at the same position in both methods, or every later
 * field is read from the wrong slot.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class MyComSupportParams implements Parcelable {

    /**
     * Android's Parcel unmarshalling looks up this public static field named CREATOR to rebuild
     * instances, so it must keep this exact name and signature.
     */
    public static final Parcelable.Creator<MyComSupportParams> CREATOR = new Parcelable.Creator<MyComSupportParams>() {

        @Override
        public MyComSupportParams createFromParcel(Parcel source) {
            return new MyComSupportParams(source);
        }

        @Override
        public MyComSupportParams[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null; the framework fills
            // it.
            return new MyComSupportParams[size];
        }
    };

    /**
     * These defaults only seed the fields for the public constructor; an instance read from a
     * Parcel takes whatever value was written, including null if a setter stored null.
     */
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";

    private String secret;
    private String requestRationalDialogText;
    private String requestRationalDialogHeader;
    private String requestSettingsDialogText;
    private String requestSettingsDialogHeader;
    private String requestSettingsPositiveButton;
    private String requestSettingsNegativeButton;
    private String requestSettingsToastMessage;
    private String requestRationalActivityClassName;
    private String requestSettingClassName;
    /**
     * Both theme ints stay 0 unless a setter is called, and they travel through the Parcel
     * unchanged.
     */
    private int requestRationalDialogTheme;
    private int requestSettingsDialogTheme;

    /**
     * The three error texts fall back to the defaults above until a setter replaces them.
     */
    private String errorMessage = ERROR_MESSAGE_DEFAULT;
    private String errorTitle = ERROR_TITLE_DEFAULT;
    private String errorButton = ERROR_BUTTON_DEFAULT;

    private String category;
    private String text;
    private String extraParam;
    /**
     * Carried through the Parcel as a single byte, not as a boolean.
     */
    private boolean fullscreen;

    public MyComSupportParams() {
    }

    /**
     * Each read must match the write at the same position in writeToParcel, because a Parcel
     * stores values by order and not by name.
     */
    private MyComSupportParams(Parcel source) {
        this.secret = source.readString();
        this.requestRationalDialogText = source.readString();
        this.requestRationalDialogHeader = source.readString();
        this.requestSettingsDialogText = source.readString();
        this.requestSettingsDialogHeader = source.readString();
        this.requestSettingsPositiveButton = source.readString();
        this.requestSettingsNegativeButton = source.readString();
        this.requestSettingsToastMessage = source.readString();
        this.requestRationalActivityClassName = source.readString();
        this.requestSettingClassName = source.readString();
        this.requestRationalDialogTheme = source.readInt();
        this.requestSettingsDialogTheme = source.readInt();

        this.errorMessage = source.readString();
        this.errorTitle = source.readString();
        this.errorButton = source.readString();

        this.category = source.readString();
        this.text = source.readString();
        this.extraParam = source.readString();
        // Only the byte value 1 becomes true; 0 or any other byte becomes false.
        this.fullscreen = source.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the written contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and the matching readString returns null, so unset
        // string fields survive the round trip as null.
        dest.writeString(this.secret);
        dest.writeString(this.requestRationalDialogText);
        dest.writeString(this.requestRationalDialogHeader);
        dest.writeString(this.requestSettingsDialogText);
        dest.writeString(this.requestSettingsDialogHeader);
        dest.writeString(this.requestSettingsPositiveButton);
        dest.writeString(this.requestSettingsNegativeButton);
        dest.writeString(this.requestSettingsToastMessage);
        dest.writeString(this.requestRationalActivityClassName);
        dest.writeString(this.requestSettingClassName);
        dest.writeInt(this.requestRationalDialogTheme);
        dest.writeInt(this.requestSettingsDialogTheme);

        dest.writeString(this.errorMessage);
        dest.writeString(this.errorTitle);
        dest.writeString(this.errorButton);

        dest.writeString(this.category);
        dest.writeString(this.text);
        dest.writeString(this.extraParam);
        // Written as 1 for true and 0 for false, matching the read in the Parcel constructor.
        dest.writeByte((byte) (this.fullscreen ? 1 : 0));
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestRationalDialogText(String requestRationalDialogText) {
        this.requestRationalDialogText = requestRationalDialogText;
    }

    public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
        this.requestRationalDialogHeader = requestRationalDialogHeader;
    }

    public void setRequestSettingsDialogText(String requestSettingsDialogText) {
        this.requestSettingsDialogText = requestSettingsDialogText;
    }

    public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
        this.requestSettingsDialogHeader = requestSettingsDialogHeader;
    }

    public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
        this.requestSettingsPositiveButton = requestSettingsPositiveButton;
    }

    public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
        this.requestSettingsNegativeButton = requestSettingsNegativeButton;
    }

    public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
        this.requestSettingsToastMessage = requestSettingsToastMessage;
    }

    /**
     * Passing null here replaces the default message, and that null is then parcelled and returned
     * by the getter.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        this.errorButton = errorButton;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Stores the class name only as text; nothing here checks that such a class exists.
     */
    public void setRequestRationalActivityClassName(String className) {
        this.requestRationalActivityClassName = className;
    }

    public void setRequestSettingClassName(String className) {
        this.requestSettingClassName = className;
    }

    /**
     * The value is stored as given, with no check; 0 means it was never set.
     */
    public void setRequestRationalDialogTheme(int theme) {
        this.requestRationalDialogTheme = theme;
    }

    public void setRequestSettingsDialogTheme(int theme) {
        this.requestSettingsDialogTheme = theme;
    }

    public String getSecret() {
        return secret;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public String getRequestRationalActivityClassName() {
        return this.requestRationalActivityClassName;
    }

    public String getRequestSettingClassName() {
        return this.requestSettingClassName;
    }

    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    /**
     * Returns the built-in default unless setErrorMessage or a Parcel supplied another value.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorButton() {
        return errorButton;
    }

    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
