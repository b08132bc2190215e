package com.weltenex.autotracker;

import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.movementautotracker.R;
import com.weltenex.ui.HorizontalSlideChooser;

import java.util.ArrayList;

public class SettingsSlidersManager{

    /**
     * Setup the step detection sensitivity slider
     */
    public void setupSensitivitySettings(final WelteNexApplication app, final TextView title, final TextView subText, final HorizontalSlideChooser slider) {
    	title.setText(R.string.indstil_f_lsomhed_for_skridtt_ller);
    	double currentSensitivity = 1.0;
		try{
			currentSensitivity = Double.parseDouble(app.content.getSetting("autotracker_steps_sensitivity_scaling_double", "1.0"));
		}catch(Exception e){}

    	final ArrayList<Double> sensitivites = new ArrayList<Double>();
    	sensitivites.add(0.2);
    	sensitivites.add(0.6);
    	sensitivites.add(1.0);
    	sensitivites.add(1.7);
    	sensitivites.add(3.5);

    	// Pick the option closest to the stored value
    	int currentSetting = 0;
    	double minDiff = Double.MAX_VALUE;
    	for( int i = 0; i<sensitivites.size(); i++ ){
    		if( Math.abs(sensitivites.get(i) - currentSensitivity ) <= minDiff ){
    			currentSetting = i;
    			minDiff = Math.abs(sensitivites.get(i) - currentSensitivity );
    		}
    	}
		
    	setSubtextText(subText, currentSetting);
    	
    	slider.initialize(sensitivites.size(), currentSetting, new HorizontalSlideChooser.SelectionMadeListener() {

		    	/**
			     * Sets the subtext of the slider
			     * @param indexOfSelection the chosen selection
			     */
				@Override
				public void selectionMade(int indexOfSelection) {
					setSubtextText(subText, indexOfSelection);
					app.content.putSetting("autotracker_steps_sensitivity_scaling_double", ""+sensitivites.get(indexOfSelection));
				}
		});
    }

    /**
     * Sets the subtext of the sensitivity slider
     * @param subText the textview to put the text in
     * @param currentSetting the current setting
     */
    private void setSubtextText(final TextView subText, int currentSetting) {
	    switch( currentSetting ){
		    case 0:
		    	subText.setText(R.string.meget_lav_sensitivitet);
		    	break;
		    case 1:
		    	subText.setText(R.string.lav_sensitivitet);
		    	break;
		    case 2:
		    	subText.setText(R.string.normal_sensitivitet);
		    	break;
		    case 3:
		    	subText.setText(R.string.h_j_sensitivitet);
		    	break;
		    case 4:
		    	subText.setText(R.string.meget_h_j_sensitivitet);
		    	break;
		    default:
		    	subText.setText(R.string.not_recognized);
				break;
	    }
    }
    
	/**
	 * Setup the accuracy slider
	 */
	public void setupAccuracySettings(final WelteNexApplication app, final TextView title, final TextView subText, final HorizontalSlideChooser slider) {
    	title.setText(R.string.gps_n_jagtighed);
    	int currentSetting = 0;
		try{
			currentSetting = app.content.getSettingInt("AUTOTRACKER_GPS_ACCURACY_SETTING_integer", 0);
		}catch(Exception e){}
    	
		setAccuracySubtextText(subText, currentSetting);
		slider.initialize(2, currentSetting, new HorizontalSlideChooser.SelectionMadeListener() {

		    	/**
			     * Sets the subtext of the slider
			     * @param indexOfSelection the chosen selection
			     */
				@Override
				public void selectionMade(int indexOfSelection) {
				    	setAccuracySubtextText(subText, indexOfSelection);
					app.content.putSettingInt("AUTOTRACKER_GPS_ACCURACY_SETTING_integer", indexOfSelection);
				}
		});
    }
    
    /**
     * Sets the subtext of the accuracy slider
     * @param subText the textview to put the text in
     * @param currentSetting the current setting
     */
    private void setAccuracySubtextText(final TextView subText, int currentSetting) {
		switch( currentSetting ){
		case 0:
			subText.setText(R.string.gps_accuracy_ballanced);
			break;
		case 1:
			subText.setText(R.string.gps_high_setting);
			break;
		default:
			subText.setText(R.string.not_recognized);
			break;
		}
    }
	
	/**
	 * Setup the speed slider
	 */
	public void setupSpeedSettings(final WelteNexApplication app, final TextView title, final TextView subText, final HorizontalSlideChooser slider) {
    	title.setText(R.string.hastighedsm_linger);
    	double currentSpeed = 1.0;
		try{
			currentSpeed = Double.parseDouble(app.content.getSetting("autotracker_steps_speed_scaling_double", "1.0"));
		}catch(Exception e){}

    	final ArrayList<Double> speeds = new ArrayList<Double>();
    	speeds.add(0.15);
    	speeds.add(1.0);
    	speeds.add(1.75);

    	// Pick the option closest to the stored value
    	int currentSetting = 0;
    	double minDiff = Double.MAX_VALUE;
    	for( int i = 0; i<speeds.size(); i++ ){
    		if( Math.abs(speeds.get(i) - currentSpeed ) <= minDiff ){
    			currentSetting = i;
    			minDiff = Math.abs(speeds.get(i) - currentSpeed );
    		}
    	}
		setSpeedSubtextText(subText, currentSetting);
		
		slider.initialize(speeds.size(), currentSetting, new HorizontalSlideChooser.SelectionMadeListener() {

		    	/**
			     * Sets the subtext of the slider
			     * @param indexOfSelection the chosen selection
			     */
				@Override
				public void selectionMade(int indexOfSelection) {
					setSpeedSubtextText(subText, indexOfSelection);
					app.content.putSetting("autotracker_steps_speed_scaling_double", ""+speeds.get(indexOfSelection));
				}
		});
    }

    /**
     * Sets the subtext of the speed slider
     * @param subText the textview to put the text in
     * @param currentSetting the current setting
     */
    private void setSpeedSubtextText(final TextView subText, int currentSetting) {
	    switch( currentSetting ){
		    case 0:
		    	subText.setText(R.string.low_sense);
		    	break;
		    case 1:
		    	subText.setText(R.string.low_medium_sense);
		    	break;
		    case 2:
		    	subText.setText(R.string.high_sense);
		    	break;
		    default:
		    	subText.setText(R.string.not_recognized);
				break;
	    }
    }
    
    public enum GpsSetting{
    	ACCURACY,
    	MEASUREMENT_TYPES,
    	STEP_SENSITIVITY
    }
}
