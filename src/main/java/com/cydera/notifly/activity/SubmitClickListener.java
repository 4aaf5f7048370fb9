package com.cydera.notifly.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.cydera.notifly.R;

/**
 * Hands Help's request to the user's e-mail app: the chosen subject and app and the typed message
 * go into an ACTION_SEND intent; the user picks the recipient there.
 */
class SubmitClickListener implements View.OnClickListener {

    private final Help help;

    SubmitClickListener(Help help) {
        this.help = help;
    }

    @Override
    public void onClick(View view) {
        final String subject = String.valueOf(help.subjectSpinner.getSelectedItem());
        final String application = String.valueOf(help.applicationSpinner.getSelectedItem());

        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, help.getString(R.string.app) + ": " + subject)
                .putExtra(Intent.EXTRA_TEXT, help.getString(R.string.help_application) + ": " + application
                        + "\n\n" + help.messageInput.getText());

        try {
            help.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // No e-mail app is installed; the request stays in the form.
        }
    }
}
