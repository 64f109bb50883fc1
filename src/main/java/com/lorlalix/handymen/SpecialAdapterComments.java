/*
 * Fills row_comments rows from strings that hold a date and a comment separated by ";". It reuses
 * a recycled row when the list passes one. The date is the text before the first ";", and the
 * comment is the rest.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the reviews on the person view. Each item is "date;content".
 */
public class SpecialAdapterComments extends ArrayAdapter<String>{

	Context mContext;
	ArrayList<String> menuData;

	public SpecialAdapterComments(Context context, int layoutResourceId, ArrayList<String> menuData) {
		super(context, layoutResourceId, menuData);
		this.mContext = context;
		this.menuData = menuData;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast requires the adapter to be built with an Activity as its context, not an
		// application context.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View row;
		if (convertView == null){
			row = inflater.inflate(R.layout.row_comments, parent, false);
		}else{
			row = convertView;
		}

		TextView txtDate = (TextView)row.findViewById(R.id.txtDate);
		TextView txtComment = (TextView)row.findViewById(R.id.txtComment);

		txtDate.setText(getDate(menuData.get(position)));
		txtComment.setText(getComment(menuData.get(position)));

		return row;
	}

	private String getDate(String fullString){
		// With no ";" the whole string is the date. indexOf then returns -1, so getComment also
		// returns the whole string.
		return fullString.split(";")[0];
	}

	/**
	 * Everything after the first ";", so a comment that itself holds a ";" stays whole.
	 */
	private String getComment(String fullString){
		return fullString.substring(fullString.indexOf(";") + 1);
	}

}
