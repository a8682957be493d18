/*
 * A two-state check indicator that inflates its layout into this frame: the text view shows in the
 * off state and the image view in the on state. setCheckedType stores the state and swaps the two
 * views' visibility. The constructor applies CHECK_OFF, so the box starts with the text showing.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.syncdroid.R;

public class GroupCheckBox extends FrameLayout {
	private TextView textCheck;
	private ImageView imageCheck;
	
	CheckedType checkedType = CheckedType.CHECK_OFF;
	
	public GroupCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	
	private final void initView(Context context) {
		View rootView = View.inflate(context, R.layout.widget_group_check_box, this);
		textCheck = (TextView) rootView.findViewById(R.id.text_check);
		imageCheck = (ImageView) rootView.findViewById(R.id.image_check);
		// Overridden at once by the setCheckedType call that follows.
		imageCheck.setVisibility(View.VISIBLE);
		setCheckedType(checkedType);
	}
	
	public CheckedType getCheckedType() {
		return checkedType;
	}
	
	/**
	 * Exactly one of the two views is visible after each call. Any value other than CHECK_ON, null
	 * included, shows the text.
	 */
	public final void setCheckedType(CheckedType checkedType) {
		this.checkedType = checkedType;
		if (CheckedType.CHECK_ON == checkedType) {
			textCheck.setVisibility(View.GONE);
			imageCheck.setVisibility(View.VISIBLE);
		} else {
			textCheck.setVisibility(View.VISIBLE);
			imageCheck.setVisibility(View.GONE);
		}
	}

	public static enum CheckedType {
		CHECK_OFF,
		CHECK_ON,
	}
	
}
