package com.zaltenor.jamalert.service;

/**
 * Posted task that stores the activity's action bar in its field.
 */
final class ActionBarInitRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;

    ActionBarInitRunnable(JamalertServiceMainActivity jamalertservicemainactivity)
    {
        owner = jamalertservicemainactivity;
    }

    @Override
    public final void run()
    {
        owner.actionBar = owner.getActionBar();
    }
}
