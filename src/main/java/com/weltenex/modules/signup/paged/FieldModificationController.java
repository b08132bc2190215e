/*
 * Disables a signup row by turning off its text field, which also gets a fixed text color, and its
 * tap target; a null field or button is skipped.
 */
package com.weltenex.modules.signup.paged;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Controller to perform additional customizations to signup fields.
 */
public class FieldModificationController {
	public static void disableSignupField(ImageView arrow, TextView field,
			View button) {
		if (field != null) {
			field.setEnabled(false);
			String color = "#333333";

			field.setTextColor(Color.parseColor(color));
		}
		if (button != null) {
			button.setEnabled(false);
		}
	}
}
