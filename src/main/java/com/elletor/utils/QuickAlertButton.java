/*
 * Holds one dialog button's label, its slot type and an optional click listener, all used by
 * QuickAlert.
 */
package com.elletor.utils;

public class QuickAlertButton {
	
	private TypeButton type;
	private OnQuickAlertButtonSelected onQuickAlertButtonSelected;
	private String name;
	
	public QuickAlertButton(TypeButton type, String name, OnQuickAlertButtonSelected listener) {
		this.type = type;
		this.onQuickAlertButtonSelected = listener;
		this.name = name;
	}
	
	/**
	 * The constructors that take no type use NEUTRAL, and the one-argument form also has no
	 * listener.
	 */
	public QuickAlertButton(String name, OnQuickAlertButtonSelected listener) {
		this.type = TypeButton.NEUTRAL;
		this.onQuickAlertButtonSelected = listener;
		this.name = name;
	}
	
	public QuickAlertButton(String name) {
		this.type = TypeButton.NEUTRAL;
		this.onQuickAlertButtonSelected = null;
		this.name = name;
	}

	public TypeButton getType() {
		return type;
	}

	public void setType(TypeButton type) {
		this.type = type;
	}

	public OnQuickAlertButtonSelected getOnQuickAlertButtonSelected() {
		return onQuickAlertButtonSelected;
	}

	public void setOnQuickAlertButtonSelected(OnQuickAlertButtonSelected onQuickAlertButtonSelected) {
		this.onQuickAlertButtonSelected = onQuickAlertButtonSelected;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Does nothing when no listener is set, so callers need not check first.
	 */
	public void executeListener() {
		if(onQuickAlertButtonSelected != null)
			onQuickAlertButtonSelected.buttonSelected();
	}

	/**
	 * When used through QuickAlert, this runs after the dialog has been dismissed.
	 */
	public interface OnQuickAlertButtonSelected {
		void buttonSelected();
	}
	
	/**
	 * Picks which of the dialog builder's three button slots the button fills.
	 */
	public enum TypeButton {
		NEUTRAL,
		NEGATIVE,
		POSITIVE
	}
}
