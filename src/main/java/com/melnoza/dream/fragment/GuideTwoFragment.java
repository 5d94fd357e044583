/*
 * Guide page that only inflates guid_two_fragment. Passing false to inflate leaves attaching the
 * view to the container to the fragment manager.
 */
package com.melnoza.dream.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnoza.dream.R;

/**
 * 引导页
 */
public class GuideTwoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guid_two_fragment, container, false);
	}
}
