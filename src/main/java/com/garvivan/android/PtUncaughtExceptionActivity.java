/*
 * Shows an error screen with two buttons: back just closes it, and send report starts the
 * unhandled-exception report through FeedbackSender before closing. When launched with the
 * WebviewNotFound extra set, the text is switched to the missing-WebView message and the back
 * button is labelled OK.
 */
package com.garvivan.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.FeedbackSender;
import support.R;

public class PtUncaughtExceptionActivity extends AppCompatActivity
{

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pt_uncaught_exception_activity);

    TextView tvExceptionFeedback = this.findViewById(R.id.exception_feedback);
    Button btnBack = this.findViewById(R.id.back_button);
    Button btnSendReport = this.findViewById(R.id.send_report_button);

    Intent intent = getIntent();
    // The extra defaults to false, so the layout's own text is kept unless the caller sets it.
    Boolean webviewNotFound = intent.getBooleanExtra("WebviewNotFound", false);

    if(webviewNotFound)
    {
      // Reads resources through PtApplication.instance, which is set in the application's
      // onCreate.
      tvExceptionFeedback.setText(PtApplication.instance.getResources().getString(R.string.webview_not_found));
      btnBack.setText(PtApplication.instance.getResources().getString(android.R.string.ok));
    }

    btnBack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        finish();
      }
    });

    btnSendReport.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The report is started with this activity as context before finish closes it.
        FeedbackSender.startUnhandledExceptionReport(PtUncaughtExceptionActivity.this);

        finish();
      }
    });

  }
}
