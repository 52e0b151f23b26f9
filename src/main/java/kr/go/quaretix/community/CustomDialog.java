/*
 * A translucent full-screen dialog showing a title, a message and one or two text buttons, with
 * labels and click listeners passed to the constructor. The constructors only store these values,
 * and onCreate later picks a layout by buttonType and binds the views. The seven-argument
 * constructor leaves buttonType at 2, which gives two buttons.
 */
package kr.go.quaretix.community;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class CustomDialog extends Dialog
{
	private String title;
	private String message;
	private String leftLabel;
	private String rightLabel;
	
	private View.OnClickListener leftListener;
	private View.OnClickListener rightListener;
	
	/**
	 * 2 selects the two-button layout, 3 makes onCreate skip all layout work, and any other value
	 * selects the one-button layout.
	 */
	private int buttonType = 2;
	
	public CustomDialog(Context context, String title, String message,String rightLabel,View.OnClickListener rightListener, int buttonType)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.title = title;
		this.message = message;
		this.rightLabel = rightLabel;
		this.rightListener = rightListener;
		this.buttonType = buttonType;
	}
	
	public CustomDialog(Context context, String title, String message,String leftLabel,View.OnClickListener leftListener,String rightLabel,View.OnClickListener rightListener)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.message = message;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.leftListener = leftListener;
		this.rightListener = rightListener;
	}
	
	private TextView titleView;
	private TextView messageView;
	private TextView leftButton;
	private TextView rightButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Type 3 returns before the dim settings and setContentView, so this class gives that
		// dialog no content.
		if(buttonType == 3)return;
		
        WindowManager.LayoutParams lp =new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Together with FLAG_DIM_BEHIND, this darkens whatever lies behind the dialog by a dim
        // amount of 0.6.
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);
        
		if(buttonType == 2)setContentView(R.layout.custom_dialog);
		else setContentView(R.layout.custom_dialog_one_button);
		
		titleView = (TextView)findViewById(R.id.dialog_title);
		messageView = (TextView)findViewById(R.id.dialog_text);
		
		// Only the two-button layout has a left button, so the lookup and binding happen only for
		// type 2.
		if(buttonType == 2)
		{
			leftButton = (TextView)findViewById(R.id.dialog_left_btn);
			leftButton.setText(leftLabel);
			leftButton.setOnClickListener(leftListener);
		}		
		rightButton = (TextView)findViewById(R.id.dialog_right_btn);
		
		titleView.setText(title);
		messageView.setText(message);
		
		rightButton.setText(rightLabel);
		rightButton.setOnClickListener(rightListener);
	}
	
	/**
	 * The back key is swallowed, so the dialog closes only through what the button listeners do.
	 */
	@Override
	public void onBackPressed(){ }
}
