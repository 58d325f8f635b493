package com.lannolor;

import java.util.ArrayList;

/**
 * Stops scanning on the UI thread and passes the collected peripherals to the delegate. The report
 * is skipped when there is no delegate.
 */
public class DCICaranLib$2$1 implements java.lang.Runnable
{
    public final DCICaranLib$2 task;

    public DCICaranLib$2$1(DCICaranLib$2 task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        DCICaranLib lib = task.lib;
        lib.cbCentral.stopScan();
        if (lib.delegate != null)
            lib.delegate.didReceiveListOfVisibleDevices((ArrayList) lib.foundPeripherals.array);
    }
}
