/*
 * Builds one feedback_row per question, showing a text field for type 1 and a rating bar for any
 * other type. Typing or rating stores a new Answer for that question in currAnswers, indexed by
 * position, and getAnswers returns that array. When previous answers are passed in, their text and
 * rating are shown and the inputs are locked.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

public class SeldalioSharedFeedbackAdapter extends BaseAdapter {
	Context context;
	Question[] questions;
	Answer[] prevAnswers;
	/**
	 * Same length as questions; an entry stays null until the user types in or rates that row.
	 */
	Answer[] currAnswers;
	LayoutInflater inflater;

	public SeldalioSharedFeedbackAdapter(Context context, Question[] questions, Answer[] answers) {
		super();
		this.context = context;
		this.questions = questions;
		this.prevAnswers=answers;
		// questions must not be null, because its length sizes the answer array.
		currAnswers=new Answer[this.questions.length];
		LOG.i("BOOKER", "FEEDBACK ADAPTER: QUESTIONS: " + questions.length + ", CURRANSWERS: " + currAnswers.length);
	}

	@Override
	public int getCount() {
		return questions.length;
	}

	@Override
	public Object getItem(int position) {
		// Unanswered questions give null.
		return (currAnswers[position]!=null) ? currAnswers[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating against parent without attaching lets the row's root layout parameters apply
		// inside the list.
		View itemView = inflater.inflate(R.layout.feedback_row, parent, false);

		final TextView tvQuestion = (TextView) itemView.findViewById(R.id.tvQuestionName);
		tvQuestion.setText(questions[position].qOrder+". "+questions[position].qText);
		final EditText answerField = (EditText) itemView.findViewById(R.id.etAnswerField);
		final RatingBar ratingBar=(RatingBar) itemView.findViewById(R.id.ratingBar);
		
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Each change replaces the whole Answer for this question, so only the most recent
				// rating or text is kept.
				currAnswers[position]=new Answer();
				currAnswers[position].qID=questions[position].qID;
				currAnswers[position].aRate=ratingBar.getRating();
			}
		});
		
		// Each lookup sits in its own try, so a shorter prevAnswers array or a null entry leaves
		// that input editable.
		if(prevAnswers!=null && prevAnswers.length>0) {
			try {
				// The text is set before the TextWatcher is added below, so showing an earlier
				// answer does not create a current one.
				answerField.setText(prevAnswers[position].aText);
				answerField.setEnabled(false);
				} catch(Exception e) {}		
			try {
				// The rating listener is already attached here, so restoring a previous rating
				// also stores an Answer in currAnswers.
				ratingBar.setRating(prevAnswers[position].aRate);
				ratingBar.setIsIndicator(true);
				} catch(Exception e) {}
		}

		answerField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke stores the full current text as a new Answer.
				currAnswers[position]=new Answer();
				currAnswers[position].qID=questions[position].qID;
				currAnswers[position].aText=s.toString();
			}

		});

		// question type 1 shows only the text field, any other type only the rating bar
		if (questions[position].qType==1)
		itemView.findViewById(R.id.ratingLinLayout).setVisibility(View.GONE);
		else answerField.setVisibility(View.GONE);

		return itemView;
	}
	
	public Answer[] getAnswers() {
		// Returns the adapter's own array, which later edits keep changing.
		return currAnswers;
	}

}
