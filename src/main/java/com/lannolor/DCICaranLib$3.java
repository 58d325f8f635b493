package com.lannolor;

import java.util.TimerTask;

/**
 * Timer task that posts the close-and-notify step to the UI thread.
 */
public class DCICaranLib$3 extends TimerTask
{
    public final DCICaranLib lib;

    public DCICaranLib$3(DCICaranLib lib)
    {
        this.lib = lib;
    }

    @Override
    public void run()
    {
        DCIShared.runOnUiThread(new DCICaranLib$1(lib));
    }
}
