/*
 * Carries the banner styling that BannerAdView reads: two switch values and five resource ids,
 * which showAd() resolves as color resources and a background drawable. A zero color or background
 * field counts as unset and is filled with a packaged default at display time. Implementing
 * Parcelable lets it travel in an Intent or Bundle, written and read as a flat sequence of seven
 * ints.
 */
package com.bralavo.ad.banner.api;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerConfig implements Parcelable {

    /**
     * Compared with AdConstants.SWITCH_OFF to hide the ad-choice icon; it is not defaulted when
     * the caller supplies a config.
     */
    int adChoiceSwitch;
    /**
     * Color resource id, not an ARGB value; zero means unset.
     */
    int appNameColor;
    int appDescColor;
    int buttonBgColor;
    int buttonTextColor;
    /**
     * Compared with AdConstants.SWITCH_OFF to hide the close button.
     */
    int closeButtonSwitch;
    /**
     * Drawable resource id for the banner background; zero means unset.
     */
    int mainBackgroundRes;

    public int getAdChoiceSwitch() {
        return adChoiceSwitch;
    }

    public void setAdChoiceSwitch(int adChoiceSwitch) {
        this.adChoiceSwitch = adChoiceSwitch;
    }

    public int getAppNameColor() {
        return appNameColor;
    }

    public void setAppNameColor(int appNameColor) {
        this.appNameColor = appNameColor;
    }

    public int getAppDescColor() {
        return appDescColor;
    }

    public void setAppDescColor(int appDescColor) {
        this.appDescColor = appDescColor;
    }

    public int getButtonBgColor() {
        return buttonBgColor;
    }

    public void setButtonBgColor(int buttonBgColor) {
        this.buttonBgColor = buttonBgColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public int getCloseButtonSwitch() {
        return closeButtonSwitch;
    }

    public void setCloseButtonSwitch(int closeButtonSwitch) {
        this.closeButtonSwitch = closeButtonSwitch;
    }

    public int getMainBackgroundRes() {
        return mainBackgroundRes;
    }

    public void setMainBackgroundRes(int mainBackgroundRes) {
        this.mainBackgroundRes = mainBackgroundRes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR, so a new field has to go in at the
        // same position in both.
        dest.writeInt(this.adChoiceSwitch);
        dest.writeInt(this.appNameColor);
        dest.writeInt(this.appDescColor);
        dest.writeInt(this.buttonBgColor);
        dest.writeInt(this.buttonTextColor);
        dest.writeInt(this.closeButtonSwitch);
        dest.writeInt(this.mainBackgroundRes);
    }

    public static final Creator<BannerConfig> CREATOR = new Creator<BannerConfig>() {
        @Override
        public BannerConfig createFromParcel(final Parcel source) {
            // Reads the fields in exactly the order writeToParcel wrote them.
            BannerConfig config = new BannerConfig();
            config.adChoiceSwitch = source.readInt();
            config.appNameColor = source.readInt();
            config.appDescColor = source.readInt();
            config.buttonBgColor = source.readInt();
            config.buttonTextColor = source.readInt();
            config.closeButtonSwitch = source.readInt();
            config.mainBackgroundRes = source.readInt();
            return config;
        }

        @Override
        public BannerConfig[] newArray(final int size) {
            // Parcel uses this to build typed arrays, whose elements start out null.
            return new BannerConfig[size];
        }
    };
}
