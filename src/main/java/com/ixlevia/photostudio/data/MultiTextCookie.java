/*
 * Holds an ordered list of TextCookie entries plus the index of the selected one. It can be sent
 * through a Parcel and exported as a JSON array. A history vector of earlier states can be
 * attached with setHistory, but it is neither parcelled nor serialized. Equality compares the
 * cookie lists element by element.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class MultiTextCookie implements Parcelable, Serializable {
    private static final long serialVersionUID = 1230931110877123577L;

    private final List<TextCookie> mTextCookieList;
    private int selectedIndex = 0;

    /**
     * Because the field is transient, it is lost on Java serialization, and writeToParcel does not
     * write it either.
     */
    private transient Vector<MultiTextCookie> history;

    public MultiTextCookie(List<TextCookie> mTextCookieList, int selectedIndex) {
        // Stores the caller's list itself, not a copy, so later changes by the caller show up
        // here.
        this.mTextCookieList = mTextCookieList;
        this.selectedIndex = selectedIndex;
    }

    public MultiTextCookie(TextCookie textCookie) {
        mTextCookieList = new ArrayList<>();
        mTextCookieList.add(textCookie);
        selectedIndex = 0;
    }

    public List<TextCookie> getTextCookies() {
        return mTextCookieList;
    }

    public void setHistory(Vector<MultiTextCookie> history) {
        this.history = history;
    }

    public TextCookie getSelected() {
        // Throws IndexOutOfBoundsException when selectedIndex is outside the list, for example
        // when the list is empty.
        return mTextCookieList.get(selectedIndex);
    }

    public boolean isEmptyText() {
        for (TextCookie textCookie : mTextCookieList) {
            // An empty list counts as empty text. Each cookie's text must be non-null.
            if (!textCookie.getText().isEmpty())
                return false;
        }
        return true;
    }

    public Vector<MultiTextCookie> getHistory() {
        if (history == null) {
            // Starts the field as an empty vector and returns a separate empty vector.
            history = new Vector<>();
            return new Vector<>();
        }
        if (!history.isEmpty()) {
            // Returns a copy of every entry except the last, so a history of three states gives
            // the first two. Changing the returned vector does not change the stored history.
            return new Vector<>(history.subList(0, history.size()-1));
        }
        return new Vector<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mTextCookieList);
        // The write order (list, then index) must match the reads in the Parcel constructor.
        dest.writeInt(selectedIndex);
    }

    protected MultiTextCookie(Parcel in) {
        this.mTextCookieList = in.createTypedArrayList(TextCookie.CREATOR);
        this.selectedIndex = in.readInt();
    }

    public static final Creator<MultiTextCookie> CREATOR = new Creator<MultiTextCookie>() {
        @Override
        public MultiTextCookie createFromParcel(Parcel in) {
            return new MultiTextCookie(in);
        }

        @Override
        public MultiTextCookie[] newArray(int size) {
            return new MultiTextCookie[size];
        }
    };

    public JSONArray toJSON() {
        JSONArray array = new JSONArray();
        for (TextCookie cookie : mTextCookieList) {
            // Produces one JSON element per cookie, in list order.
            array.put(cookie.makeJSON());
        }
        return array;
    }

    @Override
    public boolean equals(Object obj) {
        // selectedIndex and history play no part in equality.
        if (obj instanceof MultiTextCookie) {
            if (mTextCookieList.size() != ((MultiTextCookie) obj).mTextCookieList.size()) {
                return false;
            }
            for (int i = 0; i < mTextCookieList.size(); i++) {
                if (!mTextCookieList.get(i).equals(((MultiTextCookie) obj).mTextCookieList.get(i))) {
                    return false;
                }
            }
            return true;

        }
        return false;
    }
}
