/*
 * Runnable that holds an owner and a message and, when run, shows the message as a long toast;
 * post it to a thread that may show UI.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class ShowToastTask
  implements Runnable
{
  final OpenExtensionFile_jamalert_ota owner;
  
  private final String message;
  
  ShowToastTask(OpenExtensionFile_jamalert_ota owner, String message)
  {
    this.owner = owner;
    this.message = message;
  }
  
  @Override
  public final void run()
  {
    // The toast uses the shared static context, not owner.
    Toast.makeText(OpenExtensionFile_jamalert_ota.appContext, this.message, Toast.LENGTH_LONG).show();
  }
}
