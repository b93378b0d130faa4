/*
 * Carries no values yet. writeToParcel writes nothing, and the CREATOR reads nothing back,
 * returning a fresh empty instance.
 */
package com.norlavik.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of the evaluation mode, sent with {@link Indoors#enableEvaluationMode(EvaluationParameters)}.
 */
public class EvaluationParameters implements Parcelable {

    public static final Parcelable.Creator<EvaluationParameters> CREATOR = new Parcelable.Creator<EvaluationParameters>() {
        @Override
        public EvaluationParameters createFromParcel(Parcel in) {
            // Any field added later must be read here in the order writeToParcel writes it.
            return new EvaluationParameters();
        }

        @Override
        public EvaluationParameters[] newArray(int size) {
            return new EvaluationParameters[size];
        }
    };

    public EvaluationParameters() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
