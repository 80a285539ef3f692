/*
 * Dialog handler that stores the name typed in the EditText and makes the edited slot the current
 * user with its state set to 0. It then rebuilds the user list and shows it.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Saves the typed name, selects the user and returns to the user list.
 */
final class ConfirmNameClickListener implements DialogInterface.OnClickListener
{
	final CameraCustomScanner scanner;
	private final EditText nameField;

	ConfirmNameClickListener(CameraCustomScanner scanner , EditText text)
	{
		this.scanner = scanner;
		this.nameField = text;
	}

	@Override
	public final void onClick(DialogInterface dialog , int which)
	{
		scanner.saveUserName(this.nameField);
		scanner.selectUser(scanner.selectedUser);
		CameraCustomScanner.userStates[scanner.selectedUser] = 0;
		// An empty name falls back to a numbered label, so slot index 2 becomes "User3".
		if (CameraCustomScanner.userNames[scanner.selectedUser].equals(""))
		CameraCustomScanner.userNames[scanner.selectedUser] = "User" + (scanner.selectedUser + 1);
		scanner.refreshUsers(true);
		scanner.showPage(CameraCustomScanner.PAGE_LIST);
	}
}
