/*
 * A header bar built by inflating the savecancel layout into this LinearLayout. It offers a back
 * ImageButton whose icon can switch between menu, chevron, info and exit images, and a subtitle
 * TextView whose text size depends on the subtitle's length.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SeldalioSharedSaveCancelView extends LinearLayout {
	String _subtitle = "";
	TextView _subtitleTV = null;
    ImageButton imageButtonBack;
	
	View.OnClickListener _listener = null;
	/**
	 * Subtitles longer than this many characters use the smaller text style.
	 */
	final int MAX_LEN = 15; 
	
	public SeldalioSharedSaveCancelView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// When no inflater is found, both view fields stay null; only some methods below check for
		// that.
		if (inflator!=null) {

			View v = inflator.inflate(R.layout.savecancel, this);
			_subtitleTV = (TextView) v.findViewById(R.id.textViewSubTitle);
            imageButtonBack = (ImageButton) v.findViewById(R.id.imageButtonBack);
        }
		
	}

    /**
     * true shows the menu icon and false shows the left chevron.
     */
    public void DisplayBackWithHomeIcon(boolean displayCancel) {
        if(imageButtonBack != null) {
            if(displayCancel) {
                imageButtonBack.setImageResource(R.drawable.ic_menu_white);
            } else {
                imageButtonBack.setImageResource(R.drawable.chevronleftwhite);
            }
        }
    }

    public void DisplayBackWithInfoIcon() {
        if(imageButtonBack != null) {
            imageButtonBack.setImageResource(R.drawable.info);
        }
    }

    public void DisplayBackWithExitIcon() {
        imageButtonBack.setImageResource(R.drawable.ic_exit_white);
    }
    public void HideBack() {
        imageButtonBack.setVisibility(View.GONE);
    }


	/**
	 * A null listener leaves any listener already set on the button in place.
	 */
	public void SetClickListener(View.OnClickListener listener) {
		_listener = listener;
		
		if (_listener!=null) {
            imageButtonBack.setOnClickListener(_listener);
		}
		
	}
	
	public void SetSubTitle(String subtitle) {
		_subtitle = subtitle;
		if (_subtitleTV!=null) {
			// For example, a 16-character subtitle gets TextAppearance_Medium, while one of 15
			// characters or fewer gets TextAppearance_Large.
			_subtitleTV.setTextAppearance(this.getContext(), (_subtitle.length() > MAX_LEN)? android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Large);
			_subtitleTV.setText(_subtitle);
			// Set after the appearance, because applying a text appearance can also reset the text
			// colour.
			_subtitleTV.setTextColor(getResources().getColor(R.color.actionbar_text_color));
		}
	}
}
