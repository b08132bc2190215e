/*
 * Shows a guide screen: on creation the fragment reads a raw text resource, parses it as HTML, and
 * puts the result in a text view. readTxt joins the resource's lines with newline characters and
 * returns null when reading fails.
 */
package com.weltenex.autotracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.movementautotracker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AutoTrackerGuideFragment extends Fragment {
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_autotracker_guide, container, false);
		TextView autotrackerExpl = (TextView)rootView.findViewById(R.id.autotracker_expl);
		autotrackerExpl.setText(Html.fromHtml(readTxt(R.raw.autotracker_settings)));
		
		return rootView;
	}
	
	/**
	 * Decodes the resource as UTF-8 and falls back to the platform default charset if UTF-8 is
	 * unsupported. It returns null on an IOException, which Html.fromHtml then receives.
	 */
	private String readTxt(int res) {
		InputStream inputStream = getResources().openRawResource(res);
		
		InputStreamReader inputreader;
		try {
		 inputreader = new InputStreamReader(inputStream, "UTF-8");
		} catch(UnsupportedEncodingException ex) {
		 inputreader = new InputStreamReader(inputStream);
		}
		
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
		
		try {
		 // readLine strips line endings, so a newline is added back after each line, including the
		 // last one.
		 while (( line = buffreader.readLine()) != null) {
		     text.append(line);
		     text.append('\n');
		 }
		} catch (IOException e) {
		 return null;
		}
		return text.toString();
	}
}
