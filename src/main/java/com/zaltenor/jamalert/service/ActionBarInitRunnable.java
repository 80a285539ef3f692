/*
 * Runnable that looks up the activity's action bar and stores it in the owner's shared actionBar
 * field, so other code can read it after this task has run.
 */
package com.zaltenor.jamalert.service;

final class ActionBarInitRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    ActionBarInitRunnable(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.actionBar = owner.getActionBar();
    }
}
