package com.drasalin.elock.main.activity;

import com.base.main.activity.BaseFragment;

/**
 * Base of the app's fragments.
 */
public abstract class MyBaseFragment extends BaseFragment {
}
