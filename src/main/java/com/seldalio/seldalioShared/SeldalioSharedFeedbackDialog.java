/*
 * Dialog that loads a job's feedback questions from the server, shows them in a list and submits
 * the user's answers. onCreate sends a Feedback request carrying only the user and job, and
 * onTaskComplete handles both that reply and the reply to sendAnswers. A reply with questions
 * fills the list; if it also carries answers, feedback was already given and the OK button only
 * closes the dialog. A reply with thanks marks the job and closes. setCurrentJob must be called
 * before a reply arrives, since both of those cases write job.feedbackLeft.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.adapters.SeldalioSharedFeedbackAdapter;
import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Feedback;
import com.seldalio.verbs.Verb;

public class SeldalioSharedFeedbackDialog extends Dialog implements View.OnClickListener, AsyncTaskCompleteListener {

    Context context = null;
    TextView feedbackOk;
    TextView feedbackRateApp;
    ListView mFeedbackList;
    SeldalioSharedFeedbackAdapter feedbackAdapter;
    JsonReqRespHandler jsonFeedbackReqHandler;
    /**
     * Set once the server returns existing answers; from then on OK dismisses instead of
     * submitting.
     */
    boolean submitted = false;

    Answer[] answers;
    Question[] questions;
    private Job job;

    /**
     * The questions and answers passed here are replaced by whatever the server returns before the
     * list is first filled.
     */
    public SeldalioSharedFeedbackDialog(Context context, int theme, Question[] qn, Answer[] ans, int jobId) {
        super(context, theme);
        this.answers = ans;
        this.questions = qn;
        this.jobId = jobId;
        init(context);
    }
    
    private void init(Context context) {
        this.context = context;
        // The owner activity is set only when the context is an Activity.
        if (this.context instanceof Activity)
            setOwnerActivity((Activity) context);
    }

    public void setCurrentJob(Job j){
        this.job = j;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        setCancelable(true);
        // Full screen width, height fitting the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mFeedbackList = (ListView) findViewById(R.id.lvQuestions);

        feedbackOk = (TextView) findViewById(R.id.feedbackOkButton);
        feedbackOk.setOnClickListener(this);
        getFeedback();

    }

    /**
     * Called only after a reply with questions, so the list stays empty until then.
     */
    public void initAdapter() {
        mFeedbackList = (ListView) findViewById(R.id.lvQuestions);
        feedbackAdapter = new SeldalioSharedFeedbackAdapter(context, questions, answers);
        mFeedbackList.setAdapter(feedbackAdapter);
    }
    
    int jobId = -1;

    /**
     * With no answers set, this request asks the server for the questions.
     */
    public void getFeedback() {

        Feedback feedback = new Feedback();
        feedback.req.userID = UserInfo.getInstance().getUser().userID;
        feedback.req.job = jobId;

        jsonFeedbackReqHandler = new JsonReqRespHandler( this);
        jsonFeedbackReqHandler.sendJSON(context, feedback, context.getString(R.string.please_wait_message));
    }

    /**
     * Every question with qType 0 is required and must have an answer rated at least 1; a null
     * answer or a rating of 0.5 counts as missing and only shows a toast. Answers are matched to
     * questions by array index.
     */
    public void sendAnswers() {
        Feedback feedback = new Feedback();
        feedback.req.userID = UserInfo.getInstance().getUser().userID;
        feedback.req.job = jobId;
        feedback.req.answers = feedbackAdapter.getAnswers();

        boolean emptyAnswer = false;

        for (int i = 0; i < questions.length; i++) {
            if (questions[i].qType == 0) {
                if (feedbackAdapter.getAnswers()[i] == null) {

                    emptyAnswer = true;
                } else if (feedbackAdapter.getAnswers()[i].aRate < 1.0f) {

                    emptyAnswer = true;
                }
            }
        }
        if (emptyAnswer) {

            Toast.makeText(context, context.getString(R.string.required_field), Toast.LENGTH_LONG).show();
        } else {
            jsonFeedbackReqHandler = new JsonReqRespHandler(  this);
            jsonFeedbackReqHandler.sendJSON(context, feedback, context.getString(R.string.please_wait_message));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.feedbackOkButton) {
            if (!submitted) {

                sendAnswers();
            } else {
                dismiss();
            }

        } else if (id == R.id.rateButton) {

        }

    }

    /**
     * Shared reply handler: a null parse result, an error object, a thanks message or an empty
     * reply each close the dialog, with a toast for the error, thanks and empty cases; only a
     * reply with questions keeps it open.
     */
    @Override
    public void onTaskComplete(String json) {
        LOG.i("BOOKER", "FEEDBACK: " + json);
        Feedback feedback = new Feedback();
        Object o = feedback.response(json);
        if (o == null) {
            LOG.i("BOOKER", "FEEDBACK_RESP_NULL");
            dismiss();
        } else {

            if (feedback.isErrorObj(o)) {
                Verb.Error e = (Verb.Error) o;
                // An empty or null error text falls back to the generic feedback message.
                Toast.makeText( context, (e.error == null || e.error.length() == 0) ? context.getString(R.string.feedback_null):e.error,Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                feedback.resp = (Feedback.feedbackResponse) o;
                if (feedback.resp.thanks != null) {

                    LOG.i("BOOKER", "FEEDBACK THANKS:" + feedback.resp.thanks);
                    job.feedbackLeft = true;
                    Toast.makeText(context, feedback.resp.thanks, Toast.LENGTH_LONG).show();
                    dismiss();
                }

                else if (feedback.resp.questions != null) {
                    questions = feedback.resp.questions;
                    answers = feedback.resp.answers;
                    initAdapter();
                    // Returned answers mean feedback was already left, so the job is marked and OK
                    // becomes a close button.
                    if (answers != null && answers.length > 0) {
                        submitted = true;
                        job.feedbackLeft = true;

                        feedbackOk.setText(context.getResources().getString(R.string.ok));

                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.feedback_null), Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
        }

    }
}
