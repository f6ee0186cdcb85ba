/*
 * Shows a modal popup with a certificate message and three buttons, and reports the user's choice
 * as a local broadcast instead of an activity result. The launching intent may carry TITLE and
 * MESSAGE extras. Each button sends an intent with action CERTIFICATE_ALLOW_INTENT_FILTER and an
 * ANSWER extra of YES, YES_TO_ALL or NO, then finishes the activity, so the answer reaches
 * whichever receiver is registered for that action.
 */
package com.torberex.gma.client.ssl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;

public class AllowCertificatePopupActivity extends AbstractPopupActivity {

  /**
   * Action of the local broadcast that carries the answer; a receiver hears the buttons only if it
   * registers an IntentFilter with this exact string.
   */
  public static final String CERTIFICATE_ALLOW_INTENT_FILTER = "com.torberex.gma.client.ssl.CERTIFICATE_ALLOW_INTENT_FILTER";

  /**
   * Extra key of the answer broadcast; its value is always one of YES, YES_TO_ALL or NO.
   */
  public static final String ANSWER = "ANSWER";

  public static final String YES = "YES";

  public static final String YES_TO_ALL = "YES_TO_ALL";

  public static final String NO = "NO";

  /**
   * TITLE and MESSAGE are optional keys read from the launching intent; MESSAGE fills the popup's
   * text view.
   */
  public static final String TITLE = "TITLE";

  public static final String MESSAGE = "MESSAGE";

  /**
   * [Android] Called when the activity is starting.
   *
   * @param savedInstanceState
   * @see AbstractPopupActivity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

    setContentView(R.layout.gma_activity_allow_certificate_popup);

    // Keeps a stray touch outside the window from closing the popup without any answer being
    // broadcast.
    setFinishOnTouchOutside(false);

    final Button yesButton = (Button) findViewById(R.id.gmaAllowCertificatePopupYes);
    yesButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        Log.v("public void onClick(v='", v, "')");

        // The broadcast carries only the ANSWER extra and goes through LocalBroadcastManager, so
        // it stays inside this process.
        Intent certificateTrustIntent = new Intent(CERTIFICATE_ALLOW_INTENT_FILTER);
        certificateTrustIntent.putExtra(ANSWER, YES);
        LocalBroadcastManager.getInstance(AllowCertificatePopupActivity.this)
                .sendBroadcast(certificateTrustIntent);

        // Closes the popup once the answer has been sent; the same pattern repeats for the other
        // two buttons.
        finish();
      }

    });
    final Button yesToAllButton = (Button) findViewById(R.id.gmaAllowCertificatePopupYesToAll);
    yesToAllButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        Log.v("public void onClick(v='", v, "')");

        Intent certificateTrustIntent = new Intent(CERTIFICATE_ALLOW_INTENT_FILTER);
        certificateTrustIntent.putExtra(ANSWER, YES_TO_ALL);
        LocalBroadcastManager.getInstance(AllowCertificatePopupActivity.this)
                .sendBroadcast(certificateTrustIntent);

        finish();
      }

    });
    final Button noButton = (Button) findViewById(R.id.gmaAllowCertificatePopupNo);
    noButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        Log.v("public void onClick(v='", v, "')");

        Intent certificateTrustIntent = new Intent(CERTIFICATE_ALLOW_INTENT_FILTER);
        certificateTrustIntent.putExtra(ANSWER, NO);
        LocalBroadcastManager.getInstance(AllowCertificatePopupActivity.this)
                .sendBroadcast(certificateTrustIntent);

        finish();
      }

    });

    final Intent intent = getIntent();
    // With no extras at all, the default title and layout text stay in place; each extra present
    // is applied on its own.
    if (intent.getExtras() != null) {
      if (intent.hasExtra(TITLE)) {
        setTitle(intent.getStringExtra(TITLE));
      }
      if (intent.hasExtra(MESSAGE)) {
        final String message = intent.getStringExtra(MESSAGE);
        final TextView textView = (TextView) findViewById(R.id.gmaAllowCertificatePopupMessage);
        textView.setText(message);
        // Long-pressing the message copies its whole text to the clipboard and shows a long toast
        // confirming it.
        textView.setOnLongClickListener(new View.OnLongClickListener() {

          public boolean onLongClick(final View v) {
            Log.v("public boolean onLongClick(v='", v, "')");

            if (textView.getText() != null) {
              final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
              final ClipData clip = ClipData.newPlainText("messageContent", textView.getText().toString());
              clipboard.setPrimaryClip(clip);

              Boast.showText(
                      AllowCertificatePopupActivity.this, //
                      R.string.message_copied, //
                      Toast.LENGTH_LONG);
            }
            // Returning false leaves the long-click unconsumed, so any other long-press handling
            // of the view still runs.
            return false;
          }

        });
      }
    }

  }
}
