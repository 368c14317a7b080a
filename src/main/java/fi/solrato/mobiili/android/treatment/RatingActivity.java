/*
 * Collects detailed feedback after a rating has been chosen. The numeric rating arrives as an
 * intent extra; it highlights one of eleven fixed labels and selects the question text from
 * ChatTaskModel's answers. A discrete seek bar maps its value onto seven choice labels, highlights
 * the current one and enables submit. Submitting sends the rating, summary, chosen label, research
 * flag and comment for the current conversation's feedback message, then closes. Going back sends
 * only the rating number.
 */
package fi.solrato.mobiili.android.treatment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.base.BaseActivity;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.requests.UpdateFeedback;
import fi.solrato.mobiili.android.util.CmdError;

import operation.ResultListener;

import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class RatingActivity extends BaseActivity {

  private DiscreteSeekBar ratingBar;
  private TextView[] ratingLabels;
  /**
   * Index into ratingLabels of the highlighted choice; submitRating reads its label text as the
   * chosen option.
   */
  private int selectedIndex;
  /**
   * Rating from the intent. It indexes labelIds, so it must be 0 to 10, and it also forms the
   * question key.
   */
  private int ratingValue;
  private Button submitButton;
  private EditText commentField;
  private EditText summaryInput;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rating);

    submitButton = findViewById(R.id.record_rating_button);
    summaryInput = findViewById(R.id.rating_summary);
    commentField = findViewById(R.id.rating_comment);

    ratingLabels = new TextView[7];
    ratingLabels[0] = findViewById(R.id.rating_label_0);
    ratingLabels[1] = findViewById(R.id.rating_label_1);
    ratingLabels[2] = findViewById(R.id.rating_label_2);
    ratingLabels[3] = findViewById(R.id.rating_label_3);
    ratingLabels[4] = findViewById(R.id.rating_label_4);
    ratingLabels[5] = findViewById(R.id.rating_label_5);
    ratingLabels[6] = findViewById(R.id.rating_label_6);

    ratingBar = findViewById(R.id.rating_bar);
    //noinspection IntegerDivision
    final int rangeMin = 0;
    final int rangeMax = ratingBar.getMax();
    final int lastIndex = ratingLabels.length-1;
    // The division is done on ints before widening. With a max of 100 and 7 labels, step is 14.0.
    final double step = rangeMax/ratingLabels.length;
    ratingBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
      @Override
      public int transform(int value) {
        // maps the seek bar value to a label index
        int index = (int)((value > rangeMin) ? value / step : 0);
        if (index>lastIndex) index = lastIndex;
        // On a change, the previous label returns to the inactive style and the new one is
        // highlighted.
        if (selectedIndex != index) {
          TextView tv;
          tv = ratingLabels[selectedIndex==-1 ? index : selectedIndex];
          tv.setTextColor(tv.getResources().getColor(R.color.textAccent));
          tv.setBackgroundResource(R.drawable.btn_bg_controls_inactive);

          tv = ratingLabels[index];
          tv.setTextColor(tv.getResources().getColor(R.color.textBadgeActive));
          tv.setBackgroundResource(R.drawable.btn_bg_controls_active);
        }
        // Submit is only ever enabled from here, so it stays disabled until the seek bar first
        // calls the transformer.
        if(selectedIndex>-1) {
          findViewById(R.id.record_rating_button).setEnabled(true);
          submitButton.setBackgroundResource(R.drawable.btn_blue_green);
        }
        selectedIndex = index;
        // The bar displays the 1-based choice number.
        return index+1;
      }
    });

    // Without extras or stored answers there is nothing to show, so the screen closes.
    if (getIntent().getExtras() == null || PoTeApp.getSingleton(ChatTaskModel.class).getAnswers() == null) {
      finish();
    } else {
      // getInt yields 0 when the key is absent.
      ratingValue = getIntent().getExtras().getInt("pt.ra.ratingValue");
      int[] labelIds = {
        R.id.rating_0, R.id.rating_1, R.id.rating_2,
        R.id.rating_3, R.id.rating_4, R.id.rating_5, R.id.rating_6,
        R.id.rating_7, R.id.rating_8, R.id.rating_9, R.id.rating_10
      };

      TextView textView = findViewById(labelIds[ratingValue]);
      textView.setTextColor(textView.getResources().getColor(R.color.textSelected));
      textView.setBackgroundResource(R.drawable.btn_bg_controls_accent);

      Map<String, String> answers = PoTeApp.getSingleton(ChatTaskModel.class).getAnswers();
      ((TextView)findViewById(R.id.rating_question)).setText(answers.get("question" + ratingValue));
      submitButton.setEnabled(false);
      submitButton.setBackgroundResource(R.drawable.btn_disabled);

      // Every choice starts unhighlighted; the transformer highlights one later.
      for (int i = 0; i < ratingLabels.length; i++) {
        TextView tv = ratingLabels[i];
        tv.setTextColor(tv.getResources().getColor(R.color.textAccent));
        tv.setBackgroundResource(R.drawable.btn_bg_controls_inactive);
      }

      submitButton.setOnClickListener(v-> submitRating(v));
    }
  }

  /**
   * The overlay is shown before the request and removed only in the result callback. With no
   * feedback message, the activity finishes without sending anything.
   */
  private void submitRating(View view) {
    ConversationList.Conversation conversation = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();

    showOverlayView();
    ConversationList.Message feedbackMsg = conversation.getFeedbackMessage();
    String choice = ratingLabels[selectedIndex].getText().toString();
    Switch allowResearch = findViewById(R.id.allowToUseForResearch);
    String flag = allowResearch.isChecked() ? "true":"false";
    String feedbackComment = commentField.getText().toString();
    if (feedbackMsg != null) PoTeApp.getSingleton(UpdateFeedback.class)
      .updateFeedback(conversation.getId(), feedbackMsg, ratingValue, summaryInput.getText().toString(),
          choice, flag, feedbackComment
      )
      .subscribe(new ResultListener() {
        // Errors are handled like success: the overlay is removed and the activity finishes either
        // way.
        @Override public void onError(CmdError error) { onSuccess(null); }
        @Override public void onSuccess(Object result) {
          removeOverlayView();
          finish();
        }
      });
    else finish();
  }

  @Override
  public void onBackPressed() {

    // Sends only the rating number with null text fields. It does not wait for a result before the
    // default back handling runs.
    if (ratingValue>-1) {
      ConversationList.Conversation conversation = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();
      
      // saving at least rating number if there is no comment yet

      ConversationList.Message feedbackMsg = conversation.getFeedbackMessage();
      if (feedbackMsg != null) PoTeApp.getSingleton(UpdateFeedback.class)
        .updateFeedback(conversation.getId(), feedbackMsg, ratingValue,
          null, null, null, null
        );
    }
    super.onBackPressed();
  }
}
