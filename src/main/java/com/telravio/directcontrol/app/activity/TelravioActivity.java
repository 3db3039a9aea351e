package com.telravio.directcontrol.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telravio.directcontrol.app.BehaviorSupportable;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain activity that forwards each lifecycle callback to the handlers for the behavior ids in
 * mBehaviors, after the framework's own handling.
 */
public class TelravioActivity extends Activity
		implements BehaviorSupportable {
	private List<Integer> mBehaviors = new ArrayList<Integer>();
	
	public TelravioActivity() {
		// Behavior ids handled by every TelravioActivity; subclasses add or remove ids in
		// their constructors.
		addBehavior(-1);
		addBehavior(-2);
		addBehavior(6);
		addBehavior(7);
		addBehavior(10);
	}
	
	@Override
	public List<Integer> getBehaviors() {
		return mBehaviors;
	}

	@Override
	public void addBehavior(int behaviorId) {
		// Keeps ids unique, so adding the same id twice registers it once.
		if (!mBehaviors.contains(behaviorId)) {
			mBehaviors.add(behaviorId);
		}
	}

	@Override
	public void removeBehavior(int behaviorId) {
		if (mBehaviors.contains(behaviorId)) {
			// Removes by value; remove(int) would treat the id as a list index.
			mBehaviors.remove(Integer.valueOf(behaviorId));
		}
	}
	
    private ActivityBehaviorManager mHandlerManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later callback dereferences mHandlerManager, so it must be set here, right after
        // the framework's onCreate.
        mHandlerManager = ActivityBehaviorManager.createManager(getBehaviors());
        mHandlerManager.getGroupProxy().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHandlerManager.getGroupProxy().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandlerManager.getGroupProxy().onStart(this);
        AppUtils.setActivityWindowSecureFlag(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mHandlerManager.getGroupProxy().onRestart(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mHandlerManager.getGroupProxy().onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mHandlerManager.getGroupProxy().onPause(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mHandlerManager.getGroupProxy().onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandlerManager.getGroupProxy().onDestroy(this);
    }
		
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHandlerManager.getGroupProxy().onNewIntent(this, intent);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mHandlerManager.getGroupProxy().onConfigurationChanged(this,newConfig);
	}
	
    @Override
    public void onBackPressed() {
        // Back navigation happens only when the pre-check returns true. The handlers'
        // onBackPressed then runs after the framework has handled the key.
        if (mHandlerManager.getGroupProxy().preOnBackPressed(this)) {
            super.onBackPressed();
            mHandlerManager.getGroupProxy().onBackPressed(this);
        } 
    }
}
