/*
 * Carries a DYSetSecretResult completion handler, unchanged, to whichever handler takes the init
 * event.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;

public class DYInitEventMsg
{
    private final DYSetSecretResult mCompletionHandler;

    public DYInitEventMsg(DYSetSecretResult completionHandler)
    {
        mCompletionHandler = completionHandler;
    }

    public DYSetSecretResult getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
