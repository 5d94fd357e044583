/*
 * Shows the last guide page. Tapping its start text opens the main activity, finishes the hosting
 * activity and slides between the two with a custom transition.
 */
package com.melnoza.dream.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.MainActivity;

public class GuideFourFragment extends Fragment {
	
	private View rootView;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// to container itself.
		rootView = inflater.inflate(R.layout.guid_four_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lookup runs here and not in onCreateView, so it depends on rootView already being
		// inflated; the start field is declared at the bottom of the class.
		start = (TextView) rootView.findViewById(R.id.guide_four_start);
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				startActivity(intent);
				getActivity().finish(); //进入主页面后此页面销毁
				//设置页面切换动画
				getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
	}
	
	public void anim(){
		
	}
	private TextView start;

}
