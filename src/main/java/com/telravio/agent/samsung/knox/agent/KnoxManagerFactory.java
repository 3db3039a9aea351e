/*
 * Lazily creates one process-wide Knox manager, picking the Knox 3, Knox 2 or Knox 1
 * implementation by the first version check that passes; synchronized so concurrent first calls
 * share one instance.
 */
package com.telravio.agent.samsung.knox.agent;

import com.telravio.agent.samsung.KnoxVersionUtil;

public class KnoxManagerFactory  
{
    private static final String TAG = "KnoxManagerFactory";

	private static AbstractKnoxManager mKnoxManager;
	
	public static synchronized AbstractKnoxManager getKnoxInstance()
	{
		if(mKnoxManager == null)
		{
			if(KnoxVersionUtil.isKnox30OrPlus())
			{
				mKnoxManager = new Knox3Manager();
			}
			else if (KnoxVersionUtil.isKnox20OrPlus())
			{
				mKnoxManager = new Knox2Manager();
			}
			else
			{
				mKnoxManager = new Knox1Manager();
			}
		}		
		
		return mKnoxManager;
	}
}
