/*
 * Shows an edit history where each record is "time;date;editor;dateFlag;timeFlag". Each row shows
 * the editor, an HTML summary of what changed, and the time and date. When a flag is exactly "1",
 * the matching box gets the grey rounded background and light text. Rows are recycled through
 * convertView, so every styling branch sets both the background and the text colour.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SpecialAdapterEdits extends ArrayAdapter<String>{
	
	Context mContext;
	ArrayList<String> menuData;

	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	
	public SpecialAdapterEdits(Context context, int layoutResourceId, ArrayList<String> menuData) {
		super(context, layoutResourceId, menuData);
		this.mContext = context;
		this.menuData = menuData;		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View row;
        // Reusing convertView means the views may still carry styling from another position, which
        // the if/else blocks below overwrite.
        if (convertView == null){
        	row = inflater.inflate(R.layout.row_edits, parent, false);
        }else{
        	row = convertView;
        }

        TextView txtEditor = (TextView)row.findViewById(R.id.txtEditor);
        TextView txtEditSummary = (TextView)row.findViewById(R.id.txtEditSummary);
        TextView txtTime = (TextView)row.findViewById(R.id.txtTime);
        TextView txtDate = (TextView)row.findViewById(R.id.txtDate);
        RelativeLayout relTimeBox = (RelativeLayout)row.findViewById(R.id.relativeLayout1);
        RelativeLayout relDateBox = (RelativeLayout)row.findViewById(R.id.relativeLayout2);
        
        String wasDateEdited = getWasDateChanged(menuData.get(position));
        String wasTimeEdited = getWasTimeChanged(menuData.get(position));
        
        txtEditor.setText(getEditor(menuData.get(position)));
        // Html.fromHtml renders the <b> tags built by makeEditSummary as bold text.
        txtEditSummary.setText(Html.fromHtml(makeEditSummary(wasDateEdited, wasTimeEdited)));
        txtTime.setText(getTime(menuData.get(position)));
        txtDate.setText(getDate(menuData.get(position)));

        
        // Both branches set the background and the text colour, so a recycled, highlighted row
        // loses its highlight when this record's flag is not "1".
        if(wasDateEdited.equals("1")) {
        	relDateBox.setBackgroundResource(R.drawable.greyroundedshape);
        	txtDate.setTextColor(mContext.getResources().getColor(R.color.editsLiteGrey));
        } else {
        	relDateBox.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        	txtDate.setTextColor(mContext.getResources().getColor(R.color.editsDarkGrey));
        }
        
        if(wasTimeEdited.equals("1")) {
        	relTimeBox.setBackgroundResource(R.drawable.greyroundedshape);
        	txtTime.setTextColor(mContext.getResources().getColor(R.color.editsLiteGrey));
        } else {
        	relTimeBox.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        	txtTime.setTextColor(mContext.getResources().getColor(R.color.editsDarkGrey));
        }
        
        return row;
	}
	
	/**
	 * With both flags "1" this returns "Made changes to the <b>date</b> and the <b>time</b>". With
	 * only the time flag it returns "Made changes to the <b>time</b>", and with neither it returns
	 * just "Made changes to the ".
	 */
	private String makeEditSummary(String wasDateEdited, String wasTimeEdited) {
		String summary = "Made changes to the ";
		
		if(wasDateEdited.equals("1")) {
			summary = summary + "<b>date</b>";
		}
		if(wasDateEdited.equals("1") && wasTimeEdited.equals("1")) {
			summary = summary + " and the ";
		}
		if(wasTimeEdited.equals("1")) {
			summary = summary + "<b>time</b>";
		}
		
		return summary;
    }
	
	/**
	 * All getters split on ";" and index directly, so a record with fewer than five non-empty
	 * trailing fields throws ArrayIndexOutOfBoundsException.
	 */
	private String getTime(String fullString){
		String[] parts = fullString.split(";");
		return parts[0];
	} 
	
	private String getDate(String fullString){
		String[] parts = fullString.split(";");
		return parts[1];
	}
	
	private String getEditor(String fullString){
		String[] parts = fullString.split(";");
		return parts[2];
	}
	
	/**
	 * The flag is compared untrimmed, so "1 " does not count as changed.
	 */
	private String getWasDateChanged(String fullString){
		String[] parts = fullString.split(";");
		return parts[3];
	}
	private String getWasTimeChanged(String fullString){
		String[] parts = fullString.split(";");
		return parts[4];
	}
}
