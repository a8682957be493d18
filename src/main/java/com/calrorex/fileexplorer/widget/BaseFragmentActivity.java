/*
 * Gives subclasses a fixed title-bar frame around a content area. onCreate installs the base
 * layout and routes the return and right buttons to the abstract onReturnClick and
 * onRightButtonClick. Later setContentView calls insert the subclass layout into that frame below
 * the title bar and hide the loading view. Subclasses must let onCreate run before calling
 * setContentView, because content_view is looked up there.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvador.syncdroid.R;

/**
 * 
 * 提供一个标准标题栏的Activity:返回按钮，标题，加一个右边的文字按钮
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
	private FrameLayout contentView;
	private FrameLayout titleBar;
	private TextView titleText;
	private Button returnButton;
	private Button rightButton;
	private FrameLayout rightButtonView;
	
	private View inflatedView = null;

	/*-----------------------
	|
	|	Unique BaseFragmentActivity Methods
	|
	------------------------*//*-----------------------
	|						|
	|	 Getters & Setters
	------------------------*/
	protected Button getRightButton() {
		return rightButton;
	}

	/*-----------------------
	|						|
	|	 Activity Callbacks  
	------------------------*/
	
	/**
	 * 
	 * onReturnClick callback
	 */

	protected abstract void onReturnClick();
	/**
	 * 
	 * onRightButtonClick callback
	 */

	protected abstract void onRightButtonClick();

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly because this class overrides setContentView(int), which would
		// otherwise try to add the base layout into contentView while it is still null.
		super.setContentView(R.layout.common_activity_base_title);
		contentView = (FrameLayout) this.findViewById(R.id.content_view);
		titleBar = (FrameLayout) this.findViewById(R.id.common_titlebar);
		titleText = (TextView) this.findViewById(R.id.title_text);
		returnButton = (Button) this.findViewById(R.id.return_view);
		rightButton = (Button) this.findViewById(R.id.right_button);
		rightButtonView = (FrameLayout) this.findViewById(R.id.right_button_view);
		
		
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReturnClick();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClick();
			}
		});
	}


	/**
	 * Skips the update when the layout has no title_text view.
	 */
	public void setTitleText(int titleResId) {
		if (titleText != null) {
			titleText.setText(titleResId);
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		// Each call detaches any earlier inflated view, then inflates and attaches the new layout.
		if (inflatedView != null) {
			// Detaches only the view inflated by the previous call to this method; views passed
			// straight to setContentView(View) are not tracked and stay attached.
			ViewGroup parent = (ViewGroup) inflatedView.getParent();
			parent.removeView(inflatedView);
		}
		inflatedView = View.inflate(this, layoutResId, null);
		setContentView(inflatedView);
	}

	@Override
	public void setContentView(View view) {
		// The content is inserted before the last two existing children of content_view, so those
		// two stay drawn above it. The top margin equal to common_title_height keeps it from
		// sitting under the title bar. The loading view is hidden once content is attached.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.TOP;
		lp.topMargin = (int) getResources().getDimension(R.dimen.common_title_height);
		contentView.addView(view, contentView.getChildCount() - 2, lp);
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

}
