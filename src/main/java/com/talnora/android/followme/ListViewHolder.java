/*
 * Plain field holders that an adapter keeps in a row's tag, so recycled rows skip findViewById;
 * LocalBusinessAdapter fills only listTitle.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewHolder {
	
	ImageView listImage;
	ImageView listImage2;
	ProgressBar progressBar;
	TextView listTitle;
	TextView listCaption;
	TextView listTv3;
	ImageView adornmentNotes;
	ImageView adornmentVideo;
	ImageView adornmentPdf;
	
	public static class ListHeaderViewHolder {
		
		ImageView headerBackground;
		TextView headerView;
		
	}
}
