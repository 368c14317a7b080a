/*
 * Collects feedback on four questions, keyed ces, csat1, csat2 and nps, each answered with a
 * discrete seek bar over a row of labels plus an optional free-text field. Each bar's numeric
 * transformer turns the raw position into a label index, restyles the old and new labels and
 * passes the index to recordAnswer. recordAnswer stores the index in values and enables submit
 * once every mandatory question listed in ChatTaskModel's answers has one. submitFeedback converts
 * the answered questions into label and free texts, adds them to the conversation's feedback
 * message and sends it with UpdateFeedback, then closes. An index of -1 means unanswered
 * throughout.
 */
package fi.solrato.mobiili.android.treatment;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.requests.UpdateFeedback;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.HashMap;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import operation.ResultCallback;

import app.base.BaseActivity;

public class QuestionnaireActivity extends BaseActivity {
	private Button submitButton;
	
	private EditText cesEditText;
	private EditText csat1EditText;
	private EditText csat2EditText;
	private EditText npsEditText;
	private Map<String, EditText> editTexts;
	
	/**
	 * A label's position in its row is the answer index stored for that question.
	 */
	private TextView[] cesLabels;
	private TextView[] csat1Labels;
	private TextView[] csat2Labels;
	private TextView[] npsLabels;
	private Map<String, TextView[]> labels;
	
	
	private DiscreteSeekBar cesSeekBar;
	private DiscreteSeekBar csat1SeekBar;
	private DiscreteSeekBar csat2SeekBar;
	private DiscreteSeekBar npsSeekBar;
	
	/**
	 * Index of the highlighted label for each question, or -1 before any choice; each transformer
	 * uses it to restyle the label it replaces.
	 */
	private int cesSelected;
	private int csat1Selected;
	private int csat2Selected;
	private int npsSelected;
	
	// The answer values
	private Map<String, Integer> values;
	
	// Don't record onChange callbacks before we're ready
	private boolean ready = false;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionnaire);
		
		submitButton = findViewById(R.id.submitButton);
		
		cesEditText = findViewById(R.id.freeTextCES);
		csat1EditText = findViewById(R.id.freeTextCSAT1);
		csat2EditText = findViewById(R.id.freeTextCSAT2);
		npsEditText = findViewById(R.id.freeTextNPS);
		// The same four keys index editTexts, labels and values, and recordAnswer and
		// submitFeedback depend on them matching.
		editTexts = new HashMap<>();
		editTexts.put("ces", cesEditText);
		editTexts.put("csat1", csat1EditText);
		editTexts.put("csat2", csat2EditText);
		editTexts.put("nps", npsEditText);
		
		// Find the labels
		cesLabels = new TextView[7];
		// Three rows hold seven labels and the nps row holds eleven, indexed from 0.
		cesLabels[0] = findViewById(R.id.cesLabel0_TextView);
		cesLabels[1] = findViewById(R.id.cesLabel1_TextView);
		cesLabels[2] = findViewById(R.id.cesLabel2_TextView);
		cesLabels[3] = findViewById(R.id.cesLabel3_TextView);
		cesLabels[4] = findViewById(R.id.cesLabel4_TextView);
		cesLabels[5] = findViewById(R.id.cesLabel5_TextView);
		cesLabels[6] = findViewById(R.id.cesLabel6_TextView);
		csat1Labels = new TextView[7];
		csat1Labels[0] = findViewById(R.id.csat1Label0_TextView);
		csat1Labels[1] = findViewById(R.id.csat1Label1_TextView);
		csat1Labels[2] = findViewById(R.id.csat1Label2_TextView);
		csat1Labels[3] = findViewById(R.id.csat1Label3_TextView);
		csat1Labels[4] = findViewById(R.id.csat1Label4_TextView);
		csat1Labels[5] = findViewById(R.id.csat1Label5_TextView);
		csat1Labels[6] = findViewById(R.id.csat1Label6_TextView);
		csat2Labels = new TextView[7];
		csat2Labels[0] = findViewById(R.id.csat2Label0_TextView);
		csat2Labels[1] = findViewById(R.id.csat2Label1_TextView);
		csat2Labels[2] = findViewById(R.id.csat2Label2_TextView);
		csat2Labels[3] = findViewById(R.id.csat2Label3_TextView);
		csat2Labels[4] = findViewById(R.id.csat2Label4_TextView);
		csat2Labels[5] = findViewById(R.id.csat2Label5_TextView);
		csat2Labels[6] = findViewById(R.id.csat2Label6_TextView);
		npsLabels = new TextView[11];
		npsLabels[0] = findViewById(R.id.npsLabel0_TextView);
		npsLabels[1] = findViewById(R.id.npsLabel1_TextView);
		npsLabels[2] = findViewById(R.id.npsLabel2_TextView);
		npsLabels[3] = findViewById(R.id.npsLabel3_TextView);
		npsLabels[4] = findViewById(R.id.npsLabel4_TextView);
		npsLabels[5] = findViewById(R.id.npsLabel5_TextView);
		npsLabels[6] = findViewById(R.id.npsLabel6_TextView);
		npsLabels[7] = findViewById(R.id.npsLabel7_TextView);
		npsLabels[8] = findViewById(R.id.npsLabel8_TextView);
		npsLabels[9] = findViewById(R.id.npsLabel9_TextView);
		npsLabels[10] = findViewById(R.id.npsLabel10_TextView);
		labels = new HashMap<>();
		labels.put("ces", cesLabels);
		labels.put("csat1", csat1Labels);
		labels.put("csat2", csat2Labels);
		labels.put("nps", npsLabels);
		
		cesSeekBar = findViewById(R.id.cesDiscreteSeekBar);
		csat1SeekBar = findViewById(R.id.csat1DiscreteSeekBar);
		csat2SeekBar = findViewById(R.id.csat2DiscreteSeekBar);
		npsSeekBar = findViewById(R.id.npsDiscreteSeekBar);
		
		// The three seven-label questions share this last index and step, both taken from the ces
		// bar and ces labels, so the csat bars map the same way only while their maximum equals
		// the ces bar's.
		final int lastIndex = cesLabels.length - 1;
		// Both operands are ints, so the quotient is truncated before it becomes a double; a
		// maximum of 70 gives a step of 10.
		final double step = cesSeekBar.getMax() / cesLabels.length;
		
		cesSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
			@Override
			public int transform(int value) {
				// With step 10, position 35 gives 35 / 10 = 3.5, truncated to index 3, so the
				// fourth label is highlighted and the bar shows 4. Negative positions become 0,
				// and indexes past the last label are clamped.
				value = value < 0 ? 0 : (int) (value > 0 ? value / step : 0); // starts from 0-> 1 -> 2 ...
				if (value > lastIndex)
					value = lastIndex;
				if (cesSelected != value) {
					// When nothing was chosen yet (-1), the new label is reset and then
					// highlighted, so -1 is never used as an array index.
					TextView textView = cesLabels[cesSelected == -1 ? value : cesSelected];
					textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
					textView.setBackgroundResource(R.drawable.bubble_circle);
					textView = cesLabels[value];
					textView.setTextColor(textView.getResources().getColor(R.color.white));
					textView.setBackgroundResource(R.drawable.bubble_circle_selected);
				}
				cesSelected = value;
				// Every transform call records the answer, even one for an unchanged position;
				// recordAnswer drops these calls until onCreate has finished.
				recordAnswer("ces", value);
				// The number displayed on the bar is one-based, while the stored answer is
				// zero-based.
				return value + 1;
			}
		});
		csat1SeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
			@Override
			public int transform(int value) {
				value = value < 0 ? 0 : (int) (value > 0 ? value / step : 0); // starts from 0-> 1 -> 2 ...
				if (value > lastIndex)
					value = lastIndex;
				if (csat1Selected != value) {
					TextView textView = csat1Labels[csat1Selected == -1 ? value : csat1Selected];
					textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
					textView.setBackgroundResource(R.drawable.bubble_circle);
					textView = csat1Labels[value];
					textView.setTextColor(textView.getResources().getColor(R.color.white));
					textView.setBackgroundResource(R.drawable.bubble_circle_selected);
				}
				csat1Selected = value;
				recordAnswer("csat1", value);
				return value + 1;
			}
		});
		csat2SeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
			@Override
			public int transform(int value) {
				value = value < 0 ? 0 : (int) (value > 0 ? value / step : 0); // starts from 0-> 1 -> 2 ...
				if (value > lastIndex)
					value = lastIndex;
				if (csat2Selected != value) {
					TextView textView = csat2Labels[csat2Selected == -1 ? value : csat2Selected];
					textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
					textView.setBackgroundResource(R.drawable.bubble_circle);
					textView = csat2Labels[value];
					textView.setTextColor(textView.getResources().getColor(R.color.white));
					textView.setBackgroundResource(R.drawable.bubble_circle_selected);
				}
				csat2Selected = value;
				recordAnswer("csat2", value);
				return value + 1;
			}
		});
		final int npsLastIndex = npsLabels.length - 1;
		// The nps bar gets its own step from its own maximum and eleven labels; with a maximum of
		// 110 the step is 10, and positions 100 through 110 all give index 10.
		final double npsStep = npsSeekBar.getMax() / npsLabels.length;
		npsSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
			@Override
			public int transform(int value) {
				value = value < 0 ? 0 : (int) (value > 0 ? value / npsStep : 0); // starts from 0-> 1 -> 2 ...
				if (value > npsLastIndex)
					value = npsLastIndex;
				if (npsSelected != value) {
					TextView textView = npsLabels[npsSelected == -1 ? value : npsSelected];
					textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
					textView.setBackgroundResource(R.drawable.bubble_circle);
					textView = npsLabels[value];
					textView.setTextColor(textView.getResources().getColor(R.color.white));
					textView.setBackgroundResource(R.drawable.bubble_circle_selected);
				}
				npsSelected = value;
				recordAnswer("nps", value);
				return value + 1;
			}
		});
		
		// Submit starts disabled, and only recordAnswer enables it once the mandatory answers
		// exist.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.button_disabled);
		
		// Reset all labels to the unselected look
		for (int i = 0; i < cesLabels.length; i++) {
			TextView textView = cesLabels[i];
			textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
			textView.setBackgroundResource(R.drawable.bubble_circle);
		}
		for (int i = 0; i < csat1Labels.length; i++) {
			TextView textView = csat1Labels[i];
			textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
			textView.setBackgroundResource(R.drawable.bubble_circle);
		}
		for (int i = 0; i < csat2Labels.length; i++) {
			TextView textView = csat2Labels[i];
			textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
			textView.setBackgroundResource(R.drawable.bubble_circle);
		}
		for (int i = 0; i < npsLabels.length; i++) {
			TextView textView = npsLabels[i];
			textView.setTextColor(textView.getResources().getColor(R.color.midGrey));
			textView.setBackgroundResource(R.drawable.bubble_circle);
		}
		
		submitButton.setOnClickListener(this::submitFeedback);
		
		// The -1 markers and the values map are set after the transformers are installed, and
		// ready is set last, so recordAnswer never runs before values exists.
		cesSelected = -1;
		csat1Selected = -1;
		csat2Selected = -1;
		npsSelected = -1;
		
		values = new HashMap<>();
		values.put("ces", -1);
		values.put("csat1", -1);
		values.put("csat2", -1);
		values.put("nps", -1);
		ready = true;
		
	}
	
	/**
	 * Stores the answer, reveals that question's result background view and works out again
	 * whether submit may be used.
	 */
	private void recordAnswer(String type, Integer value) {
		if (!ready) return;
		
		values.put(type, value);
		
		int id;
		if (type.equalsIgnoreCase("ces"))
			id = R.id.questionResultCESBackground;
		else if (type.equalsIgnoreCase("csat1"))
			id = R.id.questionResultCSAT1Background;
		else if (type.equalsIgnoreCase("csat2"))
			id = R.id.questionResultCSAT2Background;
		else if (type.equalsIgnoreCase("nps"))
			id = R.id.questionResultNPSBackground;
		else
			id = 0;
		
		// A key outside the four known ones maps to id 0, so no view is shown for it.
		if (id != 0)
			findViewById(id).setVisibility(View.VISIBLE);
		
		// The mandatory entry is a comma-separated list of question keys; "ces,nps" keeps submit
		// disabled until both have answers. When there are no answers at all, the list stays empty
		// and any recorded answer enables submit.
		Map<String, String> question = PoTeApp.getSingleton(ChatTaskModel.class).getAnswers();
		
		String[] mandatory = new String[0];
		if (question != null)
			mandatory = question.get("mandatory").split(",");
		
		boolean readyToSubmit = true;
		for (String key :
						mandatory) {
			// Each mandatory key must be one of the four keys in values, because any other key
			// returns null and unboxing that null throws.
			int val = values.get(key);
			if (val == -1) {
				readyToSubmit = false;
				break;
			}
		}
		submitButton.setEnabled(readyToSubmit);
		submitButton.setBackgroundResource(readyToSubmit ? R.drawable.button_selector : R.drawable.button_disabled);
	}
	
	private void submitFeedback(View view) {
		ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
		ConversationList.Conversation conversation = model.getConversation();
		// The overlay stays up until the update request reports back.
		showOverlayView();
		
		ConversationList.Message message = conversation.getFeedbackMessage();
		
		Map<String, String> store = new HashMap<>();
		for (Map.Entry<String, Integer> entry :
						values.entrySet()) {
			String type = entry.getKey();
			Integer value = entry.getValue();
			// Only answered questions are sent: the key maps to the chosen label's text, and type
			// + "Text" maps to the free text when the field is not empty. For example, nps at
			// index 8 with text "ok" yields nps -> the ninth label's text and npsText -> "ok".
			if (value > -1) {
				store.put(type, labels.get(type)[value].getText().toString());
				Editable editable = editTexts.get(type).getText();
				
				if (editable != null && editable.toString().length() > 0) {
					store.put(type + "Text", editable.toString());
				}
			}
			
		}
		
		// Without a feedback message, nothing is sent and the screen closes.
		if (message != null) {
			// The answers are written into the message's own event parameters, so the message
			// passed to the update carries them.
			message.getEvent().getParameters().putAll(store);
			// Only the nps index is passed as its own argument, and it is -1 when nps was left
			// unanswered.
			PoTeApp.getSingleton(UpdateFeedback.class).updateFeedback(conversation.getId(), message, values.get("nps"), null, null, null, null).subscribe(new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					removeOverlayView();
					finish();
				}
				
				@Override
				public void onError(CmdError cmdError) {
					// Errors are handled like success: the screen closes.
					onSuccess(null);
				}
			});
		} else
			finish();
	
	}
	
	
	
}
