package com.calvarix.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A membership feature from member/getProducts. Stored with Gson in the pref "featuresArrayList".
 */
public class Features {
    private String id;
    private String name;
    private String description;
    /**
     * The member levels that include the feature, as level id strings.
     */
    private List<String> memberLevels;
    private String membershipsString;
    private String exceptionStr;
    private String exceptionMemberLevel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getMemberLevels() {
        return memberLevels;
    }

    /**
     * Takes the member_levels JSON array text, e.g. "[2,46,49]", and keeps each level as a
     * string ("2", "46", "49"). Text that is not a JSON array leaves no levels.
     */
    public void setMemberLevels(String memberLevelsJson) {
        List<String> levels = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(memberLevelsJson);
            for (int i = 0; i < array.length(); i++) {
                levels.add(array.getString(i));
            }
        } catch (JSONException | NullPointerException e) {
            levels.clear();
        }
        this.memberLevels = levels;
    }

    public String getMembershipString() {
        return membershipsString;
    }

    public void setMembershipsString(String membershipsString) {
        this.membershipsString = membershipsString;
    }

    public String getExceptionStr() {
        return exceptionStr;
    }

    public void setExceptionStr(String exceptionStr) {
        this.exceptionStr = exceptionStr;
    }

    public String getExceptionMemberLevel() {
        return exceptionMemberLevel;
    }

    public void setExceptionMemberLevel(String exceptionMemberLevel) {
        this.exceptionMemberLevel = exceptionMemberLevel;
    }
}
