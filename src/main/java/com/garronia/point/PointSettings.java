/*
 * Holds point earning and spending settings read from a server JSON object, kept in private fields
 * with getters and passed between components as a Parcelable. fromJson fills the fields, and the
 * Parcel constructor and writeToParcel copy them in one fixed order. Every numeric setting falls
 * back to 0.
 */
package com.garronia.point;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PointSettings implements Parcelable {
    private int itemId;
    private String uuid;

    private int earningPlan;
    private int earningRatePerPoint;
    private int usingRatePerCurrency;
    private int usingLimitPercent;

    /**
     * uuid stays null here. Only fromJson sets it, to an empty string when the key is absent.
     */
    public PointSettings() {
        earningPlan = 0;
        earningRatePerPoint = 0;
        usingRatePerCurrency = 0;
        usingLimitPercent = 0;
    }

    /**
     * Reads in the order writeToParcel writes, so both must change together.
     */
    protected PointSettings(Parcel in) {
        itemId = in.readInt();
        uuid = in.readString();

        earningPlan = in.readInt();
        earningRatePerPoint = in.readInt();
        usingRatePerCurrency = in.readInt();
        usingLimitPercent = in.readInt();
    }

    public static PointSettings fromJson(JSONObject json) {
        // Returns zeroed default settings instead of null, unlike the other fromJson methods, so
        // callers can use the getters without a null check.
        if (json == null) return new PointSettings();

        PointSettings settings = new PointSettings();
        settings.itemId = json.optInt("id");
        settings.uuid = json.optString("uuid");

        // Each value becomes 0 when its key is missing or not numeric, the same as the defaults
        // from the constructor.
        settings.earningPlan = json.optInt("ecommerce_earning_plan", 0);
        settings.earningRatePerPoint = json.optInt("ecommerce_earning_rate_per_point", 0);
        settings.usingRatePerCurrency = json.optInt("ecommerce_using_rate_per_currency", 0);
        settings.usingLimitPercent = json.optInt("ecommerce_using_limit_percent", 0);

        return settings;
    }

    public static final Creator<PointSettings> CREATOR = new Creator<PointSettings>() {
        @Override
        public PointSettings createFromParcel(Parcel in) {
            return new PointSettings(in);
        }

        @Override
        public PointSettings[] newArray(int size) {
            return new PointSettings[size];
        }
    };

    public int getEarningPlan() {
        return earningPlan;
    }

    public int getUsingRatePerCurrency() {
        return usingRatePerCurrency;
    }

    public int getUsingLimitPercent() {
        return usingLimitPercent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(uuid);

        dest.writeInt(earningPlan);
        dest.writeInt(earningRatePerPoint);
        dest.writeInt(usingRatePerCurrency);
        dest.writeInt(usingLimitPercent);
    }

}
