/*
 * Builds an alert dialog on the given context, sets the given title and shows it at once; a
 * listener interface for selected choices is declared alongside.
 */
package com.weltenex.modules.signup.paged;

import android.app.AlertDialog;
import android.content.Context;

public class MultipleChoicePresenter {
    public interface MultipleChoiceSelectedListener {
        void choicesSelected();
    }

    public static void presentMultipleChoice(Context context, String title, String[] options) {
        android.app.AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
