package com.mimelor.xiaoyustory.activity;

/**
 * Runnable that asks the player service for its state through the activity.
 */
public final class MainActivity$9 implements Runnable
{
    final MainActivity activity;

    public MainActivity$9(final MainActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.sendStateRequest();
    }

}
