/*
 * Holds one member's account and ad settings as a plain mutable bean. Each private field has a
 * getter and setter with no checks, so nulls and any int are stored as given. The two request
 * tasks in this document each build a fresh instance from the "wf_user" JSON object and pass it to
 * WFHelper.setUser. The class is Serializable, so a whole instance can be written out and read
 * back.
 */
package com.braravio.library.data;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Fixed at 1 so the runtime does not derive an ID from the class shape. Serialized copies stay
	 * readable after a field is added, and the new field loads as 0, false or null. Changing a
	 * field's type makes reading an old copy fail.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept as text, but the requests fill it with String.valueOf of an int. A response without a
	 * member id therefore yields "0" rather than null.
	 */
	private String memberId;
	/**
	 * Int fields start at 0 if never set. The requests also store 0 for a missing key, so 0 does
	 * not show whether the server sent a value.
	 */
	private int accessLevel;
	private int defaultAdsToggleState;
	private int memberLevel;
	private int nonTrialMemberLevel;
	/**
	 * Boolean flags default to false. The requests set most of them from strings, which become
	 * true only when they read "true" in any case.
	 */
	private boolean canAdsToggle;
	private boolean isApplePurchase;
	private boolean isComp;
	private boolean isOffline;
	private boolean showAds;
	private boolean showAdsToggle;
	private String username;
	private String memberLevelName;
	private String nonTrialMemberLevelName;
	private String activeProfileId;
	private String email;
	private boolean isAmbassador;
	private String ambassadorLink;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getDefaultAdsToggleState() {
		return defaultAdsToggleState;
	}

	public void setDefaultAdsToggleState(int defaultAdsToggleState) {
		this.defaultAdsToggleState = defaultAdsToggleState;
	}

	public int getMemberLevel() {
		return memberLevel;
	}

	public void setMemberLevel(int memberLevel) {
		this.memberLevel = memberLevel;
	}

	public int getNonTrialMemberLevel() {
		return nonTrialMemberLevel;
	}

	public void setNonTrialMemberLevel(int nonTrialMemberLevel) {
		this.nonTrialMemberLevel = nonTrialMemberLevel;
	}

	public boolean isCanAdsToggle() {
		return canAdsToggle;
	}

	public void setCanAdsToggle(boolean canAdsToggle) {
		this.canAdsToggle = canAdsToggle;
	}

	public boolean isApplePurchase() {
		return isApplePurchase;
	}

	public void setApplePurchase(boolean isApplePurchase) {
		this.isApplePurchase = isApplePurchase;
	}

	public boolean isComp() {
		return isComp;
	}

	public void setComp(boolean isComp) {
		this.isComp = isComp;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public boolean isShowAds() {
		return showAds;
	}

	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}

	public boolean isShowAdsToggle() {
		return showAdsToggle;
	}

	public void setShowAdsToggle(boolean showAdsToggle) {
		this.showAdsToggle = showAdsToggle;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMemberLevelName() {
		return memberLevelName;
	}

	public void setMemberLevelName(String memberLevelName) {
		this.memberLevelName = memberLevelName;
	}

	public String getNonTrialMemberLevelName() {
		return nonTrialMemberLevelName;
	}

	public void setNonTrialMemberLevelName(String nonTrialMemberLevelName) {
		this.nonTrialMemberLevelName = nonTrialMemberLevelName;
	}

	public String getActiveProfileId() {
		return activeProfileId;
	}

	public void setActiveProfileId(String activeProfileId) {
		this.activeProfileId = activeProfileId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isAmbassador() {
		return isAmbassador;
	}

	public void setAmbassador(boolean isAmbassador) {
		this.isAmbassador = isAmbassador;
	}

	public String getAmbassadorLink() {
		return ambassadorLink;
	}

	public void setAmbassadorLink(String ambassadorLink) {
		this.ambassadorLink = ambassadorLink;
	}

	
}
