package com.xk.android.game;

import com.xk.android.base.ac.XKBaseActivity;

import vn.gmo.htcgame.R;

public abstract class BaseActivity extends XKBaseActivity {

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    protected int getRootViewId() {
        return R.id.rootview;
    }

    @Override
    protected void releaseReferences() {
    }

}
