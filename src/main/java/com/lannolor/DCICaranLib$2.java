package com.lannolor;

import java.util.TimerTask;

/**
 * Timer task that ends the scan. The work is posted to the UI thread instead of running on the
 * timer thread.
 */
public class DCICaranLib$2 extends TimerTask
{
    public final DCICaranLib lib;

    public DCICaranLib$2(DCICaranLib lib)
    {
        this.lib = lib;
    }

    @Override
    public void run()
    {
        DCIShared.runOnUiThread(new DCICaranLib$2$1(this));
    }
}
