package com.lannolor;

/**
 * Runs on the UI thread, posted by DCICaranLib$3, to close the link and report the disconnection.
 */
public class DCICaranLib$1 implements java.lang.Runnable
{
    public final DCICaranLib lib;

    public DCICaranLib$1(DCICaranLib lib)
    {
        this.lib = lib;
    }

    @Override
    public void run()
    {
        lib.self.sendDisconnectEventAndCloseTheConnection();
    }
}
