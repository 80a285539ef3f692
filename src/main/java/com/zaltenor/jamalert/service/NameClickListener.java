/*
 * Dialog handler that stores the typed name for the selected user and numbers it as "User" plus
 * index plus one when left empty. It then rebuilds and shows the user list; unlike
 * ConfirmNameClickListener, it neither selects the user nor resets its state.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;
import android.widget.EditText;

final class NameClickListener implements DialogInterface.OnClickListener
{
	final CameraCustomScanner scanner;
	private final EditText nameField;

	NameClickListener(CameraCustomScanner scanner , EditText text)
	{
		this.scanner = scanner;
		this.nameField = text;
	}

	@Override
	public final void onClick(DialogInterface dialog , int which)
	{
		scanner.saveUserName(this.nameField);
		if (CameraCustomScanner.userNames[scanner.selectedUser].equals(""))
		CameraCustomScanner.userNames[scanner.selectedUser] = "User" + (scanner.selectedUser + 1);
		scanner.refreshUsers(true);
		scanner.showPage(CameraCustomScanner.PAGE_LIST);
	}
}
