/*
 * Handler tied to a ListShorcuts receiver; each message's object must be non-null, since its
 * string form is split on colons.
 */
package com.zaltenor.jamalert.service;

import android.os.Handler;
import android.os.Message;

final class ShortcutMessageHandler2
  extends Handler
{
  final ListShorcuts receiver;
  
  ShortcutMessageHandler2(ListShorcuts receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public final void handleMessage(Message message)
  {
    message.obj.toString().split(":");
  }
}
